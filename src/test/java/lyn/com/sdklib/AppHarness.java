package lyn.com.sdklib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenmerel.game.communication.U3D;

import java.util.ArrayList;
import java.util.List;

import lyn.com.sdklib.unity.UnityActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, as Android and the game do it: launch BaseActivity, grant the storage
 * permissions, send the game's commands and read what Unity receives.
 */
public class AppHarness {
    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public ActivityController<BaseActivity> controller;
    public BaseActivity activity;

    /** Launches BaseActivity as a new process would: no SDK core loaded yet. */
    public AppHarness launch() {
        U3D.ni = null;
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        return this;
    }

    public AppHarness grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        return this;
    }

    public UnityPlayer player() {
        return (UnityPlayer) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Launches with the permissions granted, sends cmd 24 as the game does and waits for the unpacking. */
    public AppHarness start() {
        launch().grantStorage();
        UnityActivity.unityHandler.exec(new Runnable() {
            @Override
            public void run() {
                U3D.U3dToSdk("{\"cmd\":24,\"data\":\"\"}");
            }
        });
        await("SDKCenter.OnDecompressionFromSDK finish");
        return this;
    }

    public static String send(int cmd, String data) {
        String reply = U3D.U3dToSdk("{\"cmd\":" + cmd + ",\"data\":" + org.json.JSONObject.quote(data) + "}");
        idle();
        return reply;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs action, which must end the process with System.exit; the exit is stopped. */
    @SuppressWarnings("removal")
    public static void assertExits(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            org.junit.Assert.assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> unity() {
        return logs(UnityPlayer.TAG);
    }

    /** Waits up to ten seconds for a message to Unity that starts with prefix, running the main looper meanwhile. */
    public static String await(String prefix) {
        for (int i = 0; i < 200; i++) {
            idle();
            for (String message : unity()) {
                if (message.startsWith(prefix)) return message;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Unity got no " + prefix + ": " + unity());
    }
}
