/*
 * Hosts a Unity player inside an Android activity, showing a splash image first and running
 * runtime permission checks through a PermissionsManager before startup work continues. On API 23
 * and above the player is created at once, and the static unityHandler lets other code run a task
 * after authBefore and the permission check. On older releases the player itself is only created
 * once the check hands back its runnable. A granted or ignored result goes to authAfter, and a
 * refused one to a blocking dialog. Lifecycle, focus, key and touch events are forwarded to
 * mUnityPlayer whenever it exists.
 */
package lyn.com.sdklib.unity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.zenmerel.game.communication.U3D;
import com.unity3d.player.UnityPlayer;

import java.util.Set;

import lyn.com.sdklib.DexUtil;
import lyn.com.sdklib.SM;
import lyn.com.sdklib.SdkInterface;
import lyn.com.sdklib.common.PermissionsManager;
import lyn.com.sdklib.common.Splash;

/**
 * 界面逻辑
 */
public abstract class UnityActivity extends Activity {
    /**
     * Static, so it is shared by all instances; it is only assigned in onCreate on API 23 and
     * above, and this class leaves it unset on older releases.
     */
    public static UnityHandler unityHandler;

    private PermissionsManager permissionsManager = null;
    /**
     * Filled from permissions() in onCreate in the set's iteration order; an empty set gives a
     * zero-length array.
     */
    private String[] permissionsArray = null;

    /**
     * Hook for subclasses; its result is passed to DexUtil.init when the U3D handler gets a
     * message.
     */
    protected boolean debug() {
        return false;
    }

    public abstract Set<String> permissions();

    /**
     * Runs the runnable at once with no null check, so callers must pass one; subclasses can
     * override it to defer or wrap the permission step.
     */
    protected void authBefore(Runnable runnable) {
        Log.i(DexUtil.TAG, "authBefore");
        runnable.run();
    }

    /**
     * End point of a granted, ignored or skipped permission check; unlike authBefore, a null
     * runnable is tolerated and does nothing.
     */
    protected void authAfter(Runnable runnable) {
        Log.i(DexUtil.TAG, "authAfter");
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * 显示缺失权限提示
     *
     * @param msg String
     */
    private void showMissDialog(String msg) {
        // msg is a string resource name, not text: it is resolved through getIdentifier, so a name
        // with no matching resource yields id 0 and getString throws.
        Resources resources = getResources();
        String packageName = this.getPackageName();
        Drawable appCompatDrawable = getApplicationInfo().loadIcon(getPackageManager());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button: cancel kills the whole process, while
        // the settings button hands off to PermissionsManager.startAppSettings.
        AlertDialog dialog = builder.setIcon(appCompatDrawable).setCancelable(false)
                .setTitle(resources.getIdentifier("SDK_LIB_DIALOG_MESSAGE", "string", packageName))
                .setMessage(" * " + resources.getString(resources.getIdentifier(msg, "string", packageName)))
                .setNegativeButton(resources.getIdentifier("SDK_LIB_DIALOG_BTN_CANCLE", "string", packageName),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).setPositiveButton(resources.getIdentifier("SDK_LIB_DIALOG_BTN_SET", "string", packageName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PermissionsManager.startAppSettings(UnityActivity.this);
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Empty hook, run from the U3D handler between DexUtil.init and Splash.hide.
     */
    protected void unZip() {
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Guards against results that arrive before onCreate has built the manager.
        if (permissionsManager != null)
            permissionsManager.recheckPermissions(requestCode, permissions, grantResults);
    }

    @Override
    @SuppressWarnings({"all"})
    protected void onCreate(final Bundle savedInstanceState) {
        // The handler is created on the main thread here, so handleMessage runs on the main
        // looper; any message it receives triggers dex init, unZip and splash removal in that
        // order.
        U3D.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //初始化dex
                DexUtil.init(debug());
                unZip();
                Splash.hide();
            }
        });
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        //加载启动界面
        Resources resources = getResources();
        ImageView bgView = new ImageView(this);
        // A missing splash drawable gives id 0, which leaves the view with no background rather
        // than failing.
        int bgId = resources.getIdentifier("splash", "drawable",
                getPackageName());
        bgView.setBackgroundResource(bgId);
        setContentView(bgView);
        Set<String> perSet = permissions();
        permissionsArray = new String[perSet.size()];
        perSet.toArray(permissionsArray);
        Log.w(DexUtil.TAG, "permissionsArray=" + permissionsArray.length);
        permissionsManager = new PermissionsManager() {
            @Override
            public void authorized(int requestCode, Runnable runnable) {
                Log.w(DexUtil.TAG, "authorized");
                authAfter(runnable);
            }

            @Override
            public void noAuthorization(int requestCode, String lacksPermissions) {
                Log.w(DexUtil.TAG, "noAuthorization");
                showMissDialog(lacksPermissions);
            }

            @Override
            public void ignore(int requestCode, Runnable runnable) {
                Log.w(DexUtil.TAG, "ignore");
                // An ignored result is treated exactly like a granted one and ends in authAfter.
                authorized(requestCode, runnable);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission check is deferred here: nothing runs it until a caller invokes
            // unityHandler.exec with the task to run afterwards.
            unityHandler = new UnityHandler() {
                @Override
                public void exec(final Runnable runnable) {
                    authBefore(new Runnable() {
                        @Override
                        public void run() {
                            checkPermissions(permissionsManager, permissionsArray, runnable);
                        }
                    });
                }
            };
            mUnityPlayer = new UnityPlayer(UnityActivity.this);
            setContentView(mUnityPlayer);
            Splash.show(mUnityPlayer);
            mUnityPlayer.requestFocus();
        } else {
            // Before API 23 the player is only built once the check calls back, so until then the
            // activity shows just the splash image.
            authBefore(new Runnable() {
                @Override
                public void run() {
                    checkPermissions(permissionsManager, permissionsArray, new Runnable() {
                        @Override
                        public void run() {
                            mUnityPlayer = new UnityPlayer(UnityActivity.this);
                            setContentView(mUnityPlayer);
                            Splash.show(mUnityPlayer);
                            // If the lifecycle onResume already ran while mUnityPlayer was null,
                            // the player was never resumed; calling it here resumes the new
                            // player.
                            onResume();
                        }
                    });
                }
            });
        }
    }

    private void checkPermissions(PermissionsManager permissionsManager, String[] permissionsArray, Runnable runnable) {
        // Fallback for a missing manager: it skips the check and goes straight to authAfter.
        if (permissionsManager == null) {
            authAfter(runnable);
        } else {
            permissionsManager.checkPermissions(runnable, permissionsArray);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity here; if the SDK manager or its
        // interface is missing, the press does nothing.
        SM sm = DexUtil.getSdkManagerInstance();
        if (sm != null) {
            SdkInterface sif = sm.getSdkInterface();
            if (sif != null) {
                sif.exitApp();
            }
        }
    }

    protected UnityPlayer mUnityPlayer;

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is quit before super.onDestroy tears the activity down.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
    }

    // This ensures the layout will be correct.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The change is forwarded only on devices whose model string contains SM-G95; on every
        // other model the player is not told of configuration changes.
        if (!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.contains("SM-G95")) {
            if (mUnityPlayer != null) {
                mUnityPlayer.configurationChanged(newConfig);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected here; single presses continue through normal
        // dispatch to onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Once the player exists, its result is returned and super is skipped, so the activity's
        // default key handling does not run.
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onTouchEvent(event);
    }

    /*API12*/
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Covers joystick and mouse motion, which onTouchEvent does not receive.
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onGenericMotionEvent(event);
    }
}
