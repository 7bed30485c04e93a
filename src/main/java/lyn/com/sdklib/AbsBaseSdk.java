/*
 * Gives each SdkInterface callback an empty default, so a subclass overrides only the hooks it
 * needs. The two hooks that return maps, initBefore and callPayBefore, return null rather than a
 * map, and all the other hooks do nothing.
 */
package lyn.com.sdklib;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public abstract class AbsBaseSdk implements SdkInterface {

    @Override
    public Map<String, String> initBefore() {
        // Null, not an empty map, is the default, so a caller that reads entries from the result
        // has to check for null first.
        return null;
    }

    /**
     * SDK 初始化后回调
     * @param out
     * @param pool
     */
    @Override
    public void initAfter(Map<String, String> out, ExecutorService pool) {

    }

    @Override
    public void loginBefore() {

    }

    @Override
    public Map<String, String> callPayBefore() {
        // Returns null just as initBefore does, so a caller must check for null before reading
        // payment parameters from it.
        return null;
    }

    @Override
    public void loginFail(String msg) {

    }

    @Override
    public void loginSuccess(String msg) {

    }

    @Override
    public void callPay(String msg) {

    }

    @Override
    public void callPayAfter(Map<String, String> map, String out) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void exitApp() {

    }

    @Override
    public void levelAfter(Map<String, String> map, String out) {

    }

    @Override
    public void enterGameAfter(Map<String, String> map, String out) {

    }


}
