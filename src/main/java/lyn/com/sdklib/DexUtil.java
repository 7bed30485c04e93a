/*
 * Loads a jar kept in the app's assets through a DexClassLoader, creates from it a notifier stored
 * in U3D.ni and an SM manager kept in a static field, then tells Unity the SDK is ready. Callers
 * begin with init, which captures Unity's current activity and context, then runs load, loadPubSdk
 * and setDeviceNo in that order. showConfirmDialog, goHome and login all work through the stored
 * SM, so init must have succeeded first. The class names and the asset bytes come from the native
 * library DexUtil, which the static block loads.
 */
package lyn.com.sdklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.zenmerel.game.communication.U3D;
import com.unity3d.player.UnityPlayer;

import dalvik.system.DexClassLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lyn.com.sdklib.common.DeviceInfo;

public class DexUtil {
    /**
     * Assigned only after the loaded manager has been initialized, so null means init has not run
     * or loading failed.
     */
    private static SM sm = null;

    public static SM getSdkManagerInstance() {
        return sm;
    }

    public static boolean Debug = false;
    /**
     * Set by init before load runs, and load reads both context and activity.
     */
    public static Context context = null;
    public static Activity activity = null;

    private static synchronized void load() {
        Log.e(TAG, "loadLibrary(DexUtil)");
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without meta-data the whole load is skipped, so sm stays null and init later reports
            // that.
            if (applicationInfo == null || applicationInfo.metaData == null) {
                Log.e(TAG, "applicationInfo and meteData is null");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure while loading, attaching the activity or building the device number is logged
        // with one generic message, and the exception itself is not printed.
        try {
            loadPubSdk(context, applicationInfo, Debug);
            DexUtil.getSdkManagerInstance().setActivity(activity);
            setDeviceNo(context);
        } catch (Exception ex) {
            Log.e("DexUtil", "load dex fail");
        }

    }

    private static void loadPubSdk(final Context ctx, final ApplicationInfo applicationInfo, final boolean debug) throws IOException {
        // The jar is copied out of assets only when the cached file is missing. An existing copy
        // is reused as it is, so a copy that failed is deleted.
        File libFile = new File(ctx.getCacheDir() + File.separator + "lyn_emp.jar");
        if (!libFile.exists()) {
            byte[] jarBytes = readFromAssets(ctx.getAssets(), "sdk_clz.jar");
            Log.d(TAG, "!file.exists()");

            BufferedOutputStream bos = null;
            OutputStream fos = null;
            try {
                fos = new FileOutputStream(libFile);
                bos = new BufferedOutputStream(fos);
                bos.write(jarBytes);
                bos.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                libFile.delete();
            } finally {
                if (bos != null) bos.close();
                if (fos != null) fos.close();
            }
        }
        Log.d(TAG, libFile.getAbsolutePath());
        // The jar is optimized into the private "dex" directory. Its parent loader is the app's
        // loader, so the loaded classes share NotifyInterface and SM with this library and the
        // casts below succeed.
        File dexOutputDir = ctx.getDir("dex", Context.MODE_PRIVATE);
        DexClassLoader cl = new DexClassLoader(libFile.getAbsolutePath(), dexOutputDir.getAbsolutePath(), null, ctx.getClassLoader());
        try {
            // The class names come from native code, and each loaded class needs a public
            // no-argument constructor for newInstance to work.
            U3D.ni = ((NotifyInterface) cl.loadClass(getU3dNotifyName()).newInstance());
            if (U3D.ni == null) {
                throw new RuntimeException("U3D.ni==null");
            }
            SM sm = ((SM) cl.loadClass(getSDKCoreName()).newInstance());
            if (sm == null) {
                throw new RuntimeException("sm==null");
            } else {
                // The manager is initialized and reporting is switched off before it is stored in
                // the static field, so getSdkManagerInstance never returns a manager that has not
                // been initialized.
                sm.init(ctx, applicationInfo, debug);
                sm.setReportState(false);
                DexUtil.sm = sm;
                Log.d(TAG, "loader class success");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static native String getSDKCoreName();

    public static native String getU3dNotifyName();

    public static native byte[] readFromAssets(AssetManager am, String fileName);

    /**
     * Does nothing when no manager is loaded. Otherwise it shows an exit confirmation on the
     * manager's activity, with the app icon, and the cancel button only dismisses the dialog.
     */
    public static void showConfirmDialog(String ok, DialogInterface.OnClickListener yesCallBack, String cancel) {
        if (getSdkManagerInstance() != null) {
            new AlertDialog.Builder(getSdkManagerInstance().getActivity())
                    .setTitle("确认退出吗？")
                    .setPositiveButton(ok, yesCallBack)
                    .setIcon(getIcon(getSdkManagerInstance().getContext()))
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

        }
    }

    public static Drawable getIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getApplicationContext().getPackageManager());
    }

    /**
     * Sends the user to the launcher home screen without finishing the activity;
     * FLAG_ACTIVITY_NEW_TASK lets the home intent start in its own task.
     */
    public static void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        getSdkManagerInstance().getActivity().startActivity(intent);
    }

    /**
     * Ends the whole process at once with status 0.
     */
    public static void exit() {
        System.exit(0);
    }

    /**
     * Joins DeviceID, DeviceNo, accessId, openId, SourceID and token with commas in that order,
     * for example "d1,n1,a,o,s,t", and passes the result to the manager under code -99999. The
     * fields are told apart only by their position.
     */
    public static void login(String accessId, String openId, String token) {
        StringBuffer sb = new StringBuffer();
        sb.append(SDCard.getString("DeviceID"));
        sb.append(",");
        sb.append(SDCard.getString("DeviceNo"));
        sb.append(",");
        sb.append(accessId);
        sb.append(",");
        sb.append(openId);
        sb.append(",");
        sb.append(SDCard.getString("SourceID"));
        sb.append(",");
        sb.append(token);
        SM sm = DexUtil.getSdkManagerInstance();
        sm.SdkToU3d(-99999, sb.toString());
    }

    /**
     * A version saved in the preferences named by the APP_DATA_FILE meta-data wins. The package
     * versionCode is used only when the saved value is empty, and if the package lookup fails an
     * empty string is returned.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            SharedPreferences sharedPreferences = context.getSharedPreferences(applicationInfo.metaData.getString("APP_DATA_FILE"), Context.MODE_PRIVATE);
            versionCode = sharedPreferences.getString("VersionCode", "");
            if (!TextUtils.isEmpty(versionCode)) {
                return versionCode;
            }
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("getVersionCode", versionCode);
        return versionCode;
    }

    /**
     * Needs UnityPlayer.currentActivity to be set. Times the load, then sends Unity the
     * WaitSDK/OnSDKInited message through the manager. Any failure, including a null manager, is
     * only printed, so the caller gets no result.
     */
    public synchronized static void init(boolean debug) {
        try {
            context = UnityPlayer.currentActivity.getApplicationContext();
            activity = UnityPlayer.currentActivity;
            Debug = debug;
            long lastTime=System.currentTimeMillis();
            load();
            long stamp=System.currentTimeMillis()-lastTime;
            Log.w(TAG,stamp+"ms---SDK初始化");
            SM sm = DexUtil.getSdkManagerInstance();
            if (sm == null) {
                throw new RuntimeException("DexUtil.getSdkManagerInstance==null");
            }
            sm.SdkToU3d(-99999
                     , "WaitSDK", "OnSDKInited", "Authorized completion");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Builds a device number and saves it under DeviceNo in the store named by APP_DATA_FILE. If
     * meta-data is missing it returns silently.
     */
    private synchronized static void setDeviceNo(final Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) return;
            String appDataName = Metaes.getString(applicationInfo, "APP_DATA_FILE");
            String deviceNo = new DeviceInfo(context, appDataName).build();
            SDCard.putString("DeviceNo", deviceNo, context, appDataName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public static String TAG = DexUtil.class.getSimpleName();

    static {
        // The native library has to be loaded before any native method is called. If the library
        // is missing, class initialization fails and DexUtil can't be used.
        System.loadLibrary("DexUtil");
    }
}
