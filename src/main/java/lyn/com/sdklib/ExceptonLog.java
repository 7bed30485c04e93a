/*
 * Installs one process-wide handler for uncaught exceptions. It logs the full stack trace between
 * start and end marker lines under DexUtil's tag, then passes the exception on to the handler that
 * was installed before it.
 */
package lyn.com.sdklib;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptonLog implements Thread.UncaughtExceptionHandler {
    private static ExceptonLog el = new ExceptonLog();
    // 安装前的默认处理器，用于转交异常
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static ExceptonLog getInstance(){
        return el;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling init a second time keeps the handler saved earlier instead of saving this
        // handler, which would otherwise pass each exception to itself without end.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        Log.e(DexUtil.TAG, "----------------------------------start------------------------");
        String cause = getExceptionCauseString(ex);
        Log.e(DexUtil.TAG, cause);
        Log.e(DexUtil.TAG, "----------------------------------end------------------------");
        // When no handler was installed before, the exception is only logged and nothing else
        // handles it.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, ex);
        }
    }

    /**
     * Returns the printed stack trace, or a fixed marker string when the input is null.
     */
    private String getExceptionCauseString(Throwable ex) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        try {
            if (ex != null) {
                ex.printStackTrace(mPrintWriter);
                return mStringWriter.toString();
            }
            return "ex==NullPointerException";
        } finally {
            try {
                mStringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPrintWriter.close();
        }
    }
}
