/*
 * Tests the launch path through AppHarness under Robolectric: the splash inside the Unity player,
 * the permission check in front of the game's work, and the unpacking of the game data that
 * command 24 starts. Each test launches a new BaseActivity and calls Android callbacks by hand,
 * such as permission results and dialog clicks. It then checks what the activity, dialogs, toasts
 * and Unity's log show.
 */
package lyn.com.sdklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmerel.ziplib.MainClz;
import com.zenmerel.ziplib.utils.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lyn.com.sdklib.unity.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Launch, permissions, unpack. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchShowsThePlayerWithTheSplashAndHandsItTheEvents() {
        AppHarness app = new AppHarness().launch();
        BaseActivity activity = app.activity;
        // The window has no title bar, and the splash is the player's first child with a drawable
        // background.
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ImageView splash = (ImageView) app.player().getChildAt(0);
        assertNotNull(splash.getBackground());
        // Activity's own onKeyDown answers true for Back; the player answers false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void grantedPermissionsRunTheGamesWork() {
        // The permissions are granted before the call, so exec runs the work right away on the
        // calling thread.
        new AppHarness().launch().grantStorage();
        AtomicInteger runs = new AtomicInteger();
        UnityActivity.unityHandler.exec(runs::incrementAndGet);
        assertEquals(1, runs.get());
    }

    @Test
    public void permissionsGrantedOnRequestRunTheGamesWork() {
        BaseActivity activity = new AppHarness().launch().activity;
        AtomicInteger runs = new AtomicInteger();
        UnityActivity.unityHandler.exec(runs::incrementAndGet);
        // Without the permissions nothing runs yet, and both storage permissions are requested.
        assertEquals(0, runs.get());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, runs.get());
    }

    @Test
    public void deniedPermissionShowsTheMissingPermissionDialog() {
        BaseActivity activity = new AppHarness().launch().activity;
        UnityActivity.unityHandler.exec(() -> fail("ran without permissions"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result arrays are built here rather than taken from the request, so the denial falls
        // on write storage.
        String[] asked = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

        // The dialog lists only the denied permission, and its positive button opens this
        // package's settings page.
        activity.onRequestPermissionsResult(request.requestCode, asked, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("缺少以下權限，請到設定中開啟", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(" * 寫入儲存空間", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lansatra.ty", settings.getDataString());

        // A second denial shows the dialog again, and its negative button kills the process.
        activity.onRequestPermissionsResult(request.requestCode, asked, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void initUnpacksTheGameDataOnceAndReportsProgress() {
        // start returns only after the finish message, so the progress reports are already logged:
        // halfway while copying and complete after unpacking.
        BaseActivity activity = new AppHarness().start().activity;
        List<String> unity = AppHarness.unity();
        assertTrue(unity.contains("SDKCenter.OnUpdateDecompressionInfo {\"total\":\"1.0\",\"finish\":\"0.5\",\"text\":\"50.00%\",\"doingText\":\"正在複製文件\"}"));
        assertTrue(unity.contains("SDKCenter.OnUpdateDecompressionInfo {\"total\":\"1.0\",\"finish\":\"1.0\",\"text\":\"100.00%\",\"doingText\":\"正在解壓文件\"}"));
        File dir = new File(FileUtil.getU3dPath(activity, MainClz.FILE_NAME_BEFORE));
        assertTrue(new File(dir, "bundles/placeholder.txt").isFile());
        assertArrayEquals(new String[]{"bundles"}, dir.list());

        // The second launch is judged only by the messages logged after this count. It reports
        // finish with no progress, which shows the data is unpacked only once.
        int before = unity.size();
        new AppHarness().start();
        List<String> again = AppHarness.unity().subList(before, AppHarness.unity().size());
        assertTrue(again.contains("SDKCenter.OnDecompressionFromSDK finish"));
        for (String message : again) assertFalse(message, message.contains("OnUpdateDecompressionInfo"));
    }

    @Test
    public void unpackFailureShowsTheToast() throws Exception {
        BaseActivity activity = new AppHarness().launch().grantStorage().activity;
        File dir = new File(FileUtil.getU3dPath(activity, MainClz.FILE_NAME_BEFORE));
        // A plain file takes the path where the unpacking needs its bundles folder.
        assertTrue(new File(dir, "bundles").createNewFile());
        AppHarness.send(24, "");
        // Polls for about five seconds and runs the main looper, so a toast posted to it shows.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            AppHarness.idle();
        }
        assertEquals("解壓資源失敗，請重啟遊戲", ShadowToast.getTextOfLatestToast());
        // The unpacking stops: nothing is left waiting for the failed file.
        for (int i = 0; i < 100 && unpackRuns(); i++) Thread.sleep(50);
        assertFalse(unpackRuns());
    }

    /**
     * True while any thread's stack has a frame from one of MainClz's nested or anonymous classes;
     * that is how running unpack work is detected.
     */
    private static boolean unpackRuns() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(MainClz.class.getName() + "$"));
    }
}
