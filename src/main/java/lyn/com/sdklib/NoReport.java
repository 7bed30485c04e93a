/*
 * Ignores the message and the pool and always returns an empty string.
 */
package lyn.com.sdklib;

import java.util.concurrent.ExecutorService;

public class NoReport implements ExtInterface {
    @Override
    public String execute(String msg, ExecutorService pool) {
        return "";
    }
}
