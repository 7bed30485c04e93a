/*
 * Holds the SDK core's state. init stores the context and application info, starts a cached thread
 * pool and builds the channel and the extra call by reflection from their meta-data names.
 * setActivity has to come after init, because it asks the channel for meta-data names and passes
 * their values and the pool to initAfter. U3dNotify later reads the channel and the extra call
 * from here and uses metaData for payments. SdkToU3d wraps a command and its data as JSON for
 * UnitySendMessage.
 */
package lyn.com.sdklib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK core: creates the channel named by the SDK_INTERFACE meta-data and the extra call named
 * by EXT_INTERFACE, starts the channel once the activity is known, and sends messages to Unity.
 */
public class SdkManager implements SM {
    private Context context;
    private ApplicationInfo applicationInfo;
    private Activity activity;
    private boolean debug;
    private boolean reportState;
    private boolean channInitState;
    private ExecutorService threadPool;
    private SdkInterface sdkInterface;
    private ExtInterface extInterface;

    @Override
    public void init(Context ctx, ApplicationInfo applicationInfo, boolean debug) {
        this.context = ctx;
        this.applicationInfo = applicationInfo;
        this.debug = debug;
        ExceptonLog.getInstance().init();
        // Threads are created on demand and reused. The same pool reaches the channel through
        // initAfter and the extra call through getThreadPool.
        threadPool = Executors.newCachedThreadPool();
        try {
            // The named class needs an accessible no-argument constructor and has to implement
            // SdkInterface, or the cast throws ClassCastException.
            sdkInterface = (SdkInterface) Class.forName(Metaes.getString(applicationInfo, "SDK_INTERFACE")).newInstance();
            String ext = Metaes.getString(applicationInfo, "EXT_INTERFACE");
            // TextUtils.isEmpty is true for both null and "", so a missing or blank EXT_INTERFACE
            // falls back to NoReport, and getExtInterface never returns null after a successful
            // init.
            extInterface = TextUtils.isEmpty(ext) ? new NoReport() : (ExtInterface) Class.forName(ext).newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as an unknown class or a constructor that can't be
            // reached, abort init unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives each name of names with its meta-data value; null names give an empty map.
     */
    Map<String, String> metaData(Map<String, String> names) {
        Map<String, String> values = new HashMap<>();
        if (names != null) {
            for (String name : names.keySet()) {
                // Only the keys of names are used; their values are replaced by the meta-data
                // value, which is null for a name with no entry. Example: {"APP_ID":""} gives
                // {"APP_ID": the APP_ID meta-data value}.
                values.put(name, Metaes.getString(applicationInfo, name));
            }
        }
        return values;
    }

    @Override
    public void setReportState(boolean state) {
        reportState = state;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        // Calling this before init throws NullPointerException because sdkInterface is still
        // unset. Each call runs the channel's initAfter again.
        sdkInterface.initAfter(metaData(sdkInterface.initBefore()), threadPool);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setChannInitState(boolean state) {
        channInitState = state;
    }

    @Override
    public String endoceUri(Map<String, String> param) {
        StringBuilder sb = new StringBuilder();
        if (param != null) {
            try {
                for (Map.Entry<String, String> kv : param.entrySet()) {
                    // Puts "?" before the first pair and "&" before the others, with keys and
                    // values URL-encoded as UTF-8, in map order. Example: {a=1, b=x y} gives
                    // ?a=1&b=x+y. A null or empty map gives "".
                    sb.append(sb.length() == 0 ? "?" : "&");
                    sb.append(URLEncoder.encode(kv.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(kv.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public SdkInterface getSdkInterface() {
        return sdkInterface;
    }

    @Override
    public ExtInterface getExtInterface() {
        return extInterface;
    }

    @Override
    public void SdkToU3d(int cmd, Object data) {
        // By default the message goes to the SDKCenter game object's SdkToU3d method.
        SdkToU3d(cmd, "SDKCenter", "SdkToU3d", data);
    }

    @Override
    public void SdkToU3d(int cmd, String gameObject, String method, Object data) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", cmd);
            // data is stored as it is: a String becomes a JSON string, a JSONObject or JSONArray
            // is nested, and null leaves out the "data" key.
            json.put("data", data);
            // UnitySendMessage takes one string argument, so the payload is serialized here, for
            // example {"cmd":-99999,"data":"1"}.
            UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
        } catch (JSONException e) {
            // A JSON error is only printed, and Unity gets nothing for that call.
            e.printStackTrace();
        }
    }
}
