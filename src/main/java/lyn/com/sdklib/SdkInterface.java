package lyn.com.sdklib;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The channel's hooks, called by the SDK core as the game's commands arrive.
 */
public interface SdkInterface {
    /**
     * Names of the meta-data that initAfter receives with their values.
     */
    Map<String, String> initBefore();

    void initAfter(Map<String, String> out, ExecutorService pool);

    void loginBefore();

    /**
     * Names of the meta-data that callPayAfter receives with their values.
     */
    Map<String, String> callPayBefore();

    void loginFail(String msg);

    void loginSuccess(String msg);

    void callPay(String msg);

    void callPayAfter(Map<String, String> map, String out);

    void logout();

    void exitApp();

    void levelAfter(Map<String, String> map, String out);

    void enterGameAfter(Map<String, String> map, String out);
}
