/*
 * Tests the SDK's helpers under Robolectric, each test first starting the core through AppHarness:
 * HTTP GETs against a local HttpServer, DexUtil's confirm dialog, home, exit and version code, the
 * uncaught-exception log, and the stored device id. The HTTP tests collect HttpUtil's callbacks in
 * Answers, whose next() blocks until an answer arrives and checks that it came on another thread.
 * The crash test replaces the default exception handler and puts the old one back in finally.
 */
package lyn.com.sdklib;

import static lyn.com.sdklib.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lyn.com.sdklib.common.DeviceInfo;
import lyn.com.sdklib.http.Callback;
import lyn.com.sdklib.http.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** HTTP, DexUtil's helpers, the crash log and the device id, with the SDK core loaded. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {
    /**
     * Name of the preferences file that SDCard.putString and DeviceInfo use, and that the device
     * id test clears.
     */
    private static final String APP_DATA_FILE = "lyn_sdk_data";

    /** Keeps each answer (a body or an exception) and the thread it came on. */
    static class Answers implements Callback {
        /**
         * Bodies and exceptions share one queue, so a test reads answers in arrival order and
         * checks each one's type.
         */
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        final List<Thread> threads = new ArrayList<>();

        @Override
        public void success(String result) {
            threads.add(Thread.currentThread());
            answers.add(result);
        }

        @Override
        public void fail(Exception e) {
            threads.add(Thread.currentThread());
            answers.add(e);
        }

        /**
         * Waits at most 20 seconds and returns null on timeout; with no callback at all, threads
         * is empty and get(-1) throws first.
         */
        Object next() throws InterruptedException {
            Object answer = answers.poll(20, TimeUnit.SECONDS);
            assertNotEquals(Thread.currentThread(), threads.get(threads.size() - 1));
            return answer;
        }
    }

    @Test
    public void httpGetsFetchTheJoinedBodyOffTheCallingThreadAndRetry() throws Exception {
        new AppHarness().start();
        BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        AtomicInteger errors = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a request with no query into the text "null".
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] body = "a\nb".getBytes();
            // The first two hits on /flaky get 500 with no body and the third gets 200, so errors
            // ends at 3.
            boolean error = exchange.getRequestURI().getPath().equals("/flaky") && errors.incrementAndGet() < 3;
            // In HttpServer, a length of -1 means no response body follows.
            exchange.sendResponseHeaders(error ? 500 : 200, error ? -1 : body.length);
            if (!error) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            Answers answers = new Answers();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("k", "v 1");
            params.put("n", "2");
            HttpUtil.get(url + "/p", params, answers);
            // The body "a\nb" arrives as "ab", so the lines are joined with no separator.
            assertEquals("ab", answers.next());
            // The LinkedHashMap keeps insertion order, and the space in "v 1" is form-encoded as
            // "+".
            assertEquals("k=v+1&n=2", queries.take());
            HttpUtil.get(url + "/p", answers);
            assertEquals("ab", answers.next());
            HttpUtil.noPoolGet(url + "/p", answers);
            assertEquals("ab", answers.next());

            HttpUtil.get(url + "/flaky", answers);
            assertEquals("ab", answers.next());
            // Two failed attempts and one success mean at least two retries before the answer.
            assertEquals(3, errors.get());

            // A fault in the success callback is the callback's own: no retry, no fail.
            Answers throwing = new Answers() {
                @Override
                public void success(String result) {
                    super.success(result);
                    throw new IllegalStateException("callback fault");
                }
            };
            // Cleared so that the count below covers only the request whose callback throws.
            queries.clear();
            HttpUtil.get(url + "/p", throwing);
            assertEquals("ab", throwing.next());
            // No second answer within 2 seconds means neither fail nor a retried success followed
            // the exception.
            assertNull(throwing.answers.poll(2, TimeUnit.SECONDS));
            assertEquals(1, queries.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpFailsAfterItsRetriesWhenNothingAnswers() throws Exception {
        new AppHarness().start();
        int port;
        // Binds a free port and closes it at the end of the try, so nothing should be listening on
        // it when the request is made.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Answers answers = new Answers();
        long start = System.currentTimeMillis();
        HttpUtil.noPoolGet("http://127.0.0.1:" + port + "/", answers);
        assertTrue(answers.next() instanceof java.net.ConnectException);
        // At least 4 seconds pass, so the failure comes only after spaced-out retries.
        assertTrue(System.currentTimeMillis() - start >= 4000);
        // All the attempts together give exactly one callback.
        assertEquals(1, answers.threads.size());
    }

    @Test
    public void confirmDialogAndHome() {
        AppHarness app = new AppHarness().start();
        AtomicInteger yes = new AtomicInteger();
        DialogInterface.OnClickListener ok = (dialog, which) -> yes.incrementAndGet();
        DexUtil.showConfirmDialog("OK", ok, "Cancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is expected to be the same whatever button labels are passed in.
        assertEquals("确认退出吗？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs the looper's pending tasks so that the dismissal takes effect before the
        // check.
        idle();
        assertFalse(dialog.isShowing());
        DexUtil.showConfirmDialog("OK", ok, "Cancel");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The negative click left the count at 0, and the positive click raised it to 1.
        assertEquals(1, yes.get());

        DexUtil.goHome();
        Intent home = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertExits(DexUtil::exit);
    }

    @Test
    public void versionCodePrefersTheStoredValue() {
        Context context = new AppHarness().launch().activity;
        // With nothing stored, the version code is "1"; once "12" is stored under VersionCode, it
        // wins.
        assertEquals("1", DexUtil.getVersionCode(context));
        SDCard.putString("VersionCode", "12", context, APP_DATA_FILE);
        assertEquals("12", DexUtil.getVersionCode(context));
    }

    @Test
    public void crashLogLogsAndHandsOnAnUncaughtException() throws Exception {
        // Saved so that finally can restore it and later tests see the usual handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before the core starts, so this handler is already the default when the crash
        // log takes over.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            new AppHarness().start();
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            // The crash is handed on exactly once, and it is the same object.
            assertEquals(List.of(crash), handedOn);
            assertTrue(String.join("\n", logs(DexUtil.TAG)).contains("java.lang.RuntimeException: crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void deviceIdStaysOneInTheStoreAndTheFile() throws Exception {
        Context context = new AppHarness().start().activity;
        String id = SDCard.getString("DeviceNo");
        File file = new File(Environment.getExternalStorageDirectory(), "boanDevInfo.lyn");
        // The file on external storage holds the same id as the store.
        assertEquals(id, Files.readString(file.toPath()));
        assertEquals(id, new DeviceInfo(context, APP_DATA_FILE).build());

        // With the preferences wiped, DeviceInfo still builds the same id, and the test expects
        // the id under KEY_DEVICE_ID too.
        context.getSharedPreferences(APP_DATA_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(id, new DeviceInfo(context, APP_DATA_FILE).build());
        assertEquals(id, SDCard.getString("KEY_DEVICE_ID"));
    }
}
