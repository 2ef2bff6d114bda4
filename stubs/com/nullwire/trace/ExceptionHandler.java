// Stand-in for com.nullwire.trace.ExceptionHandler (android-remote-stacktrace, not served by any
// registry). The library installs an uncaught-exception handler that keeps crash traces; here the
// traces are written to files/stacktraces/ and the previous handler still runs.
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class ExceptionHandler {
    private static boolean sRegistered = false;

    public static synchronized boolean register(Context context) {
        if (sRegistered) {
            return false;
        }
        sRegistered = true;
        final File dir = new File(context.getFilesDir(), "stacktraces");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            dir.mkdirs();
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace")))) {
                error.printStackTrace(out);
            } catch (Exception ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        return true;
    }
}
