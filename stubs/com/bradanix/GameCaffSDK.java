/*
 * Stand-in for the sign-in, billing and review service (not part of this project). Sign-in makes a
 * guest with a new random sid, whose info a test may hold back once; payments always answer
 * unpaid; the store knows no products unless a test sets them; the review prompt is a plain
 * dialog; the rest only log.
 */
package com.bradanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.bradanix.billing.SkuDetails;

import java.util.List;
import java.util.UUID;

public class GameCaffSDK {
    private static final String TAG = "GameCaffSDK";
    private static GCUserInfo user;
    private static List<SkuDetails> products;
    private static boolean userInfoPending;

    public interface SignInDelegete {
        void didPassport();
    }

    public interface PaymentListener {
        void onPayment(SkuDetails skuDetails);

        void onCancel();
    }

    public interface ProductQueringListener {
        void onQuery(List<SkuDetails> detailsList);
    }

    public interface storeReviewListener {
        void onClickReview();

        void onClickWait();

        void onClickRefuse();
    }

    /**
     * For tests only: the products that the store answers.
     */
    public static void setProducts(List<SkuDetails> storeProducts) {
        products = storeProducts;
    }

    /**
     * For tests only: the next getUserInfo answers null, as when the user's info has not arrived yet.
     */
    public static void setUserInfoPending() {
        userInfoPending = true;
    }

    public static void setAppInfo(Activity activity, String appID, String appKey, String fuid) {
        Log.i(TAG, "setAppInfo " + appID + " " + fuid);
    }

    public static void signIn(Activity activity, SignInDelegete delegete) {
        user = new GCUserInfo(UUID.randomUUID().toString(), true);
        Log.i(TAG, "signIn " + user.sid);
        delegete.didPassport();
    }

    public static GCUserInfo getUserInfo(Activity activity) {
        if (userInfoPending) {
            userInfoPending = false;
            return null;
        }
        return user;
    }

    public static void signOut(Activity activity) {
        Log.i(TAG, "signOut");
        user = null;
    }

    public static void payWithProductID(Activity activity, String productId, String serverId, String mark, int level, PaymentListener listener) {
        Log.i(TAG, "payWithProductID " + productId + " " + serverId + " " + mark + " " + level);
        listener.onCancel();
    }

    public static void evtUnlockedAchievement(Activity activity) {
        Log.i(TAG, "evtUnlockedAchievement");
    }

    public static void trackAccount(Activity activity, String serverId, int level) {
        Log.i(TAG, "trackAccount " + serverId + " " + level);
    }

    public static void queryWithProducts(Activity activity, List<String> productIds, ProductQueringListener listener) {
        Log.i(TAG, "queryWithProducts " + productIds);
        listener.onQuery(products);
    }

    public static void storeReview(Activity activity, final storeReviewListener listener) {
        new AlertDialog.Builder(activity).setMessage("Rate this game?")
                .setPositiveButton("review", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickReview();
                    }
                }).setNeutralButton("later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickWait();
                    }
                }).setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickRefuse();
                    }
                }).show();
    }
}
