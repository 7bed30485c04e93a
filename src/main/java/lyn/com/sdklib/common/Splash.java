/*
 * Shows and hides a full-screen image over a UnityPlayer view, using the drawable named "splash"
 * from the current activity's package. One static ImageView is shared: show reuses it while it
 * exists, and hide detaches it and drops it so the next show builds a new one.
 */
package lyn.com.sdklib.common;

import android.content.res.Resources;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class Splash {
    private static ImageView imageView = null;

    public static void show(UnityPlayer mUnityPlayer){
        if (imageView != null){
            // A view can have only one parent, so it is detached before it is added again; its
            // parent is assumed to be a UnityPlayer.
            UnityPlayer up = (UnityPlayer)imageView.getParent();
            if (up != null) {
                up.removeView(imageView);
            }

            Resources res = UnityPlayer.currentActivity.getResources();
            mUnityPlayer.addView(imageView, res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);
        } else {
            Resources res = UnityPlayer.currentActivity.getResources();
            imageView= new ImageView(UnityPlayer.currentActivity);
            // getIdentifier returns 0 when no such drawable exists, which leaves the view without
            // a background.
            int launchId = res.getIdentifier("splash", "drawable", UnityPlayer.currentActivity.getPackageName());
            imageView.setBackgroundResource(launchId);
            imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER);

            mUnityPlayer.addView(imageView, res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);
        }

    }

    public static void hide(){
        if (imageView != null){
            UnityPlayer up = (UnityPlayer) imageView.getParent();
            if (up != null) {
                up.removeView(imageView);
            }

            imageView = null;
        }
    }
}
