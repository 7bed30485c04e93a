/*
 * Runs HTTP or HTTPS GET requests off the calling thread and passes the response body to a
 * Callback. The get methods hand a worker to the thread pool from DexUtil.getSdkManagerInstance(),
 * while noPoolGet starts a dedicated thread. In both cases the worker class is chosen by whether
 * the URL starts with "https", ignoring case. Every worker sends the same headers, joins response
 * lines without separators, and retries a failed request after a one-second pause before it
 * reports failure. Both the success and failure callbacks run on the worker thread, not on the
 * caller's.
 */
package lyn.com.sdklib.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import lyn.com.sdklib.DexUtil;

public class HttpUtil {

    /**
     * The encoded parameter string is appended to URL as is, with no separator added here, so URL
     * must already end where the parameters belong; debug logging follows the manager's isDebug
     * setting.
     */
    public static void get(String URL, Map<String, String> param, Callback cb)
    {
        String params = DexUtil.getSdkManagerInstance().endoceUri(param);
        String uri = URL + params;

        // The scheme is checked on URL rather than on the combined uri, so the parameters can't
        // affect which worker is used.
        if(URL.toLowerCase().startsWith("https")){
            DexUtil.getSdkManagerInstance().getThreadPool().execute(new HttpsRequestThread(uri,cb, DexUtil.getSdkManagerInstance().isDebug()));
        }else{
            DexUtil.getSdkManagerInstance().getThreadPool().execute(new HttpRequestThread(uri,cb, DexUtil.getSdkManagerInstance().isDebug()));
            Log.d("HttpUtil","get1");
        }
    }

    /**
     * Same as the other get, except that URL is used unchanged.
     */
    public static void get(final String URL, final Callback cb)
    {
        if(URL.toLowerCase().startsWith("https")){
            DexUtil.getSdkManagerInstance().getThreadPool().execute(new HttpsRequestThread(URL,cb, DexUtil.getSdkManagerInstance().isDebug()));
        }else{
            DexUtil.getSdkManagerInstance().getThreadPool().execute(new HttpRequestThread(URL,cb, DexUtil.getSdkManagerInstance().isDebug()));
            Log.d("HttpUtil","get2");
        }
    }
	
	/**
	 * Starts a new thread for each call instead of using the pool, and reads the debug flag from
	 * DexUtil.Debug rather than from the manager instance.
	 */
	public static void noPoolGet(final String URL, final Callback cb)
    {
        if(URL.toLowerCase().startsWith("https")){
            Thread t = new HttpsT(URL,cb, DexUtil.Debug);
            t.start();
        }else{
            Thread t = new HttpT(URL,cb, DexUtil.Debug);
            t.start();
            Log.d("HttpUtil","get2");
        }
    }

    /**
     * Thread-based worker for plain URLs, used by noPoolGet; index counts the retries made so far
     * on this instance.
     */
    static class HttpT extends Thread {
        String uri;
        Callback cb;
        boolean isDebug = false;
        int index = 0;
        HttpT(String url, Callback cb,boolean isDebug)
        {
            this.uri = url;
            this.cb = cb;
            this.isDebug = isDebug;
        }
        public void run()
        {
            BufferedReader in = null;
            StringBuilder result = new StringBuilder();
            try {
                if(isDebug){
                    Log.d("Http-uri",uri);
                }
                URL realUrl = new URL(uri);
                // The connection type comes from the URL's protocol handler, so this class also
                // works if it is given an https URL.
                URLConnection connection = realUrl.openConnection();

                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "Keep-Alive");
                // Bounds only the connect phase, at 15 seconds.
                connection.setConnectTimeout(15000);
                connection.connect();

                in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line;

                // readLine drops line terminators, so a multi-line body arrives joined into one
                // string.
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                if(isDebug){
                    Log.d("Http-result",result.toString());
                }
            } catch (Exception e) {
                try {
                    // Retry trace: each failure with index 0 to 3 increments index, sleeps 1000 ms
                    // and calls run again on the same thread. The fifth failure therefore sees
                    // index 4 and calls fail, which makes five attempts in all.
                    if (index > 3) {
                        cb.fail(e);
                        return;
                    }
                    index++;
                    Thread.sleep(1000);
                    // A successful nested run calls cb.success itself, and the outer call then
                    // returns without calling it again; if the sleep is interrupted, neither
                    // callback is invoked.
                    run();
                }catch (InterruptedException ie){
                    ie.printStackTrace();
                }

                // Printed after the retry chain unwinds, so the traces of later attempts appear
                // before this one.
                e.printStackTrace();
                return;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Reached only when the try block completed without an exception; the finally block
            // has already closed the reader.
            cb.success(result.toString());
        }
    }

    /**
     * Same flow as HttpT, but the connection is cast to HttpsURLConnection, which needs an https
     * URL; any other scheme throws ClassCastException inside the try and goes through the retry
     * path.
     */
    static class HttpsT extends Thread {
        String uri;
        Callback cb;
        boolean isDebug = false;
        /**
         * Shared with the recursive run calls, so the retry count spans every attempt this worker
         * makes.
         */
        int index = 0;
        HttpsT(String url, Callback cb,boolean isDebug)
        {
            this.uri = url;
            this.cb = cb;
            this.isDebug = isDebug;
        }
        public void run()
        {
            BufferedReader in = null;
            StringBuilder result = new StringBuilder();
            try {
                if(isDebug){
                    Log.d("Https-uri",uri);
                }
                URL realUrl = new URL(uri);
                HttpsURLConnection connection = (HttpsURLConnection) realUrl.openConnection();
                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "Keep-Alive");
                connection.setConnectTimeout(15000);
                connection.connect();

                in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line;

                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                if(isDebug){
                    Log.d("Https-result",result.toString());
                }
            } catch (Exception e) {
                try {
                    if (index > 3) {
                        cb.fail(e);
                        return;
                    }
                    index++;
                    Thread.sleep(1000);
                    run();
                }catch (InterruptedException ie){
                    ie.printStackTrace();
                }

                e.printStackTrace();
                return;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            cb.success(result.toString());
        }
    }

    /**
     * Runnable for the pool; it differs from HttpT only in printing the stack trace before
     * retrying rather than after.
     */
    static class HttpRequestThread implements Runnable{
        String uri;
        Callback cb;
        boolean isDebug = false;
        int index = 0;
        HttpRequestThread(String url,Callback cb,boolean isDebug)
        {
            this.uri = url;
            this.cb = cb;
            this.isDebug = isDebug;
        }
        public void run()
        {
            BufferedReader in = null;
            StringBuilder result = new StringBuilder();
            try {
                if(isDebug){
                    Log.d("Http-uri",uri);
                }
                URL realUrl = new URL(uri);

                URLConnection connection = realUrl.openConnection();

                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "Keep-Alive");
                connection.setConnectTimeout(15000);
                connection.connect();

                in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line;

                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                if(isDebug){
                    Log.d("Http-result",result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (index > 3) {
                        cb.fail(e);
                        return;
                    }
                    index++;
                    Thread.sleep(1000);
                    run();
                }catch (InterruptedException ie){
                    ie.printStackTrace();
                }
                // Returning here skips the success call below; any success from a retry was
                // already delivered by the nested run.
                return;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            cb.success(result.toString());
        }

    }

    /**
     * HTTPS Runnable for the pool, mirroring HttpsT with the same five-attempt retry and the early
     * stack trace.
     */
    static class HttpsRequestThread implements Runnable
    {
        String uri;
        Callback cb;
        boolean isDebug = false;
        int index = 0;
        HttpsRequestThread(String url,Callback cb,boolean isDebug)
        {
            this.uri = url;
            this.cb = cb;
            this.isDebug = isDebug;
        }
        public void run()
        {
            BufferedReader in = null;
            StringBuilder result = new StringBuilder();
            try {
                if(isDebug){
                    Log.d("Https-uri",uri);
                }
                URL realUrl = new URL(uri);
                // The cast holds here because get only routes URLs starting with "https" to this
                // worker.
                HttpsURLConnection connection = (HttpsURLConnection) realUrl.openConnection();
                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "Keep-Alive");
                connection.setConnectTimeout(15000);
                connection.connect();

                in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line;

                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                if(isDebug){
                    Log.d("Https-result",result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Same retry limit as the other workers: index values 0 to 3 retry, and 4
                    // fails.
                    if (index > 3) {
                        cb.fail(e);
                        return;
                    }
                    index++;
                    Thread.sleep(1000);
                    run();
                }catch (InterruptedException ie){
                    ie.printStackTrace();
                }
                return;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Delivered once per request, from whichever run call succeeded.
            cb.success(result.toString());
        }

    }
}
