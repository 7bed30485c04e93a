package lyn.com.sdklib;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmerel.game.communication.U3D;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import lyn.com.sdklib.unity.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android (Robolectric) launches BaseActivity with the storage permissions granted, and
 * this plays the game: {"cmd":24} through UnityActivity.unityHandler.exec, then each line of the
 * commands file named by -Dcommands. It prints each reply, each message to Unity and each dialog
 * and toast. The plain test command does not run it; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private int unitySeen;
    private int toastsSeen;
    private Dialog dialogSeen;

    @Test
    public void start() throws Exception {
        new AppHarness().launch().grantStorage();
        UnityActivity.unityHandler.exec(() -> game("{\"cmd\":24,\"data\":\"\"}"));
        AppHarness.await("SDKCenter.OnDecompressionFromSDK finish");
        show();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (!line.isBlank()) {
                game(line);
                AppHarness.idle();
                show();
            }
        }
    }

    private static void game(String command) {
        System.out.println("game> " + command);
        System.out.println("reply: " + U3D.U3dToSdk(command));
    }

    private void show() {
        List<String> unity = AppHarness.unity();
        for (; unitySeen < unity.size(); unitySeen++) System.out.println("to Unity: " + unity.get(unitySeen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
