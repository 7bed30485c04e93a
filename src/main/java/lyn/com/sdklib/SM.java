package lyn.com.sdklib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The SDK core that DexUtil loads: it holds the app's context and activity, the channel and the
 * thread pool, and sends messages to Unity.
 */
public interface SM {
    void init(Context ctx, ApplicationInfo applicationInfo, boolean debug);

    void setReportState(boolean state);

    void setActivity(Activity activity);

    Activity getActivity();

    Context getContext();

    boolean isDebug();

    void setChannInitState(boolean state);

    String endoceUri(Map<String, String> param);

    ExecutorService getThreadPool();

    SdkInterface getSdkInterface();

    ExtInterface getExtInterface();

    void SdkToU3d(int cmd, Object data);

    void SdkToU3d(int cmd, String gameObject, String method, Object data);
}
