package lyn.com.sdklib.http;

/**
 * Result of an HttpUtil request.
 */
public interface Callback {
    void success(String result);

    void fail(Exception e);
}
