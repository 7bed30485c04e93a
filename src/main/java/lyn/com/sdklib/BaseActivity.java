/*
 * Extends the Unity activity to ask for external storage read and write permissions, and runs an
 * update query after the inherited unzip step. When the query answers, a MainClz job starts and
 * reports through the Progress callback held in this activity. Each progress report becomes a JSON
 * message sent to the Unity object SDKCenter. An error shows a toast, and completion stores the
 * new version code before telling Unity that extraction is finished.
 */
package lyn.com.sdklib;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.excelliance.lbsdk.IQueryUpdateCallback;
import com.excelliance.lbsdk.LebianSdk;
import com.zenmerel.ziplib.MainClz;
import com.zenmerel.ziplib.common.Info;
import com.zenmerel.ziplib.common.Progress;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

import lyn.com.sdklib.unity.UnityActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends UnityActivity {
    private static String TAG = BaseActivity.class.getSimpleName();

    @Override
    public Set<String> permissions() {
        Set<String> permissionSet = new HashSet<>();
        permissionSet.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionSet.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionSet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void unZip() {
        // The inherited unzip step has to return before the update query is started.
        super.unZip();
        queryUpdate();
    }

    protected void queryUpdate() {
        IQueryUpdateCallback callBack = new IQueryUpdateCallback() {
            @Override
            public void onUpdateResult(int i) {
                // The result code is only logged: extraction starts whatever value comes back.
                Log.d(TAG, "result=" + i);
                MainClz mainClz = new MainClz(progress, UnityPlayer.currentActivity);
                mainClz.start();
            }
        };
        LebianSdk.queryUpdate(UnityPlayer.currentActivity, callBack, null);
    }

    private Progress progress = new Progress() {
        // One JSONObject is reused for every report, so each call overwrites the same four keys
        // before the object is serialized.
        JSONObject jsonObject = new JSONObject();

        @Override
        public void doing(Info info) {
            //向u3d反馈
            try {
                jsonObject.put("total", String.valueOf(info.getMax()));
                jsonObject.put("finish", String.valueOf(info.getProgress()));
                // The ratio is shown as a percent with two decimals, so a ratio of 0.5 becomes
                // "50.00%".
                float x = info.getProgress() / info.getMax();
                jsonObject.put("text", String.format("%.2f%%", x * 100F));
                // Copy text is converted only when it matches the whole phrase exactly. Any other
                // text goes through the unzip replacement, which leaves the text unchanged if that
                // phrase is absent.
                if ("正在复制文件".equals(info.getText())) {
                    jsonObject.put("doingText", info.getText().replace("正在复制文件", "正在複製文件"));
                } else {
                    jsonObject.put("doingText", info.getText().replace("正在解压文件", "正在解壓文件"));
                }

                UnityPlayer.UnitySendMessage("SDKCenter", "OnUpdateDecompressionInfo", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void error(Exception e) {
            e.printStackTrace();
            // The toast is posted to the UI thread, so error can be reported from whatever thread
            // calls it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is looked up by resource name at runtime, so the app has to
                    // define the string SDK_LIB_TOAST; getIdentifier returns 0 when the name is
                    // not found.
                    Toast.makeText(BaseActivity.this, getResources().getIdentifier("SDK_LIB_TOAST", "string",  getPackageName()), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int versionCode() {
            // Parses DexUtil's string result, so an empty version string would make parseInt throw
            // a NumberFormatException.
            return Integer.parseInt(DexUtil.getVersionCode(BaseActivity.this));
        }

        @Override
        public void finish(int version) {
            // The finished version is stored as a string under VersionCode before Unity is told
            // that extraction is done.
            SDCard.putString("VersionCode", version + "");
            UnityPlayer.UnitySendMessage("SDKCenter", "OnDecompressionFromSDK", "finish");
            Log.w(TAG, "-------------完成--------------------");
        }
    };
}
