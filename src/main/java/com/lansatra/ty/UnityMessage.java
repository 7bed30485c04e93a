/*
 * Handles a game message by opening the store review prompt, and reports back to the game only
 * when the player chooses to review. The message text and executor are not used, and execute
 * always returns null, so any result arrives later through SdkToU3d.
 */
package com.lansatra.ty;

import android.util.Log;

import com.bradanix.GameCaffSDK;

import java.util.concurrent.ExecutorService;

import lyn.com.sdklib.DexUtil;
import lyn.com.sdklib.ExtInterface;

public class UnityMessage implements ExtInterface {
    /**
     * Sent as the payload to GradeActivty when the player taps review.
     */
    private static final String SUCCESS = "1";

    @Override
    public String execute(String message, ExecutorService executor) {

        GameCaffSDK.storeReview(DexUtil.getSdkManagerInstance().getActivity(), new GameCaffSDK.storeReviewListener() {
            @Override
            public void onClickReview() {
                DexUtil.getSdkManagerInstance().SdkToU3d(-99999, "GameCenter", "GradeActivty", SUCCESS);
                Log.d("UnityMessage", "用户点击了评分");
            }

            @Override
            public void onClickWait() {
                Log.d("UnityMessage", "用户点击了下次评分");
            }

            @Override
            public void onClickRefuse() {
                Log.d("UnityMessage", "用户点击拒绝评分");
            }
        });

        return null;
    }

}
