/*
 * Handles an uncaught exception by printing its stack trace, starting the activity registered for
 * the SEND_LOG action in a new task, and ending the process with status 1. The restart always runs
 * on the main thread: a crash on any other thread posts it to the main looper.
 */
package net.welnotix.horacal.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private Context context;

    public CrashHandler(Context ctx) {
        this.context = ctx;
    }

    private void restartApp() {
        Intent intent = new Intent();
        intent.setAction("net.welnotix.SEND_LOG");
        // NEW_TASK lets the activity start from a context that need not itself be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);

        System.exit(1);
    }

    public void handleException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();

        if (isMainThread()) {
            restartApp();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    restartApp();
                }
            });
        }
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        handleException(thread, throwable);
    }
}
