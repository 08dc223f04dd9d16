/*
 * Checks the crash path under Robolectric: an uncaught exception on another thread is expected to
 * lead to the send-log screen, whose dialog either shares a written stack-trace file through a
 * mail intent or just ends the process. The app ends the process with System.exit, so a security
 * manager set before each test turns that call into an Exit exception. exitStatus runs an action
 * and reads that status. The manager is removed after each test, and HoracalHost restores the
 * default crash handler.
 */
package net.welnotix.horacal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.welnotix.horacal.util.NotificationIds;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends HoracalHost {

    /** What System.exit throws here instead of ending the JVM that runs the tests. */
    static class Exit extends SecurityException {
        /**
         * The code passed to System.exit; every test here expects 1.
         */
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /**
     * JUnit runs HoracalHost's freshProcess before this method. checkPermission is overridden to
     * do nothing, so every other check passes while a manager is installed; only checkExit throws.
     */
    @Before
    public void keepTheJvm() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
    }

    @After
    public void allowExit() {
        // Without this, later tests and the runner itself could not exit the JVM.
        System.setSecurityManager(null);
    }

    /**
     * Returns the exit status if the action ends by calling System.exit. An action that returns
     * normally fails the test, so each caller proves both that the process ends and with which
     * code.
     */
    private int exitStatus(Runnable action) {
        try {
            action.run();
        } catch (Exit exit) {
            return exit.status;
        }
        throw new AssertionError("the process did not end");
    }

    @Test
    public void uncaughtExceptionOpensTheSendLogScreen() throws Exception {
        grantLocation();
        setFix(13.08, 80.27);
        Horacal main = (Horacal) launch().get();
        // The thread is joined before the looper idles, so the exception has reached the default
        // uncaught exception handler in place after launch. The test expects the work queued on
        // the main looper to start SEND_LOG, which the manifest resolves to SendLogActivity, and
        // then to exit with 1.
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        failing.start();
        failing.join();

        assertEquals(1, exitStatus(() -> shadowOf(Looper.getMainLooper()).idle()));
        Intent sendLog = shadowOf(main).getNextStartedActivity();
        assertEquals("net.welnotix.SEND_LOG", sendLog.getAction());
        assertEquals(SendLogActivity.class.getName(), app.getPackageManager().resolveActivity(sendLog, 0).activityInfo.name);
    }

    private Dialog openSendLog() {
        // Logged before the screen opens; sendWritesTheLogFileAndStartsTheMail looks for this line
        // in the shared file.
        android.util.Log.i("CrashReportTest", "a line for the log dump");
        Robolectric.buildActivity(SendLogActivity.class, new Intent("net.welnotix.SEND_LOG")).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Horacal stopped unexpectedly. Send the error log to the developers?",
                ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
        return dialog;
    }

    /** Clicks send and returns the log file that the mail intent shares. */
    private String sendAndReadTheSharedLog(Dialog dialog, String root, java.io.File dir) throws Exception {
        assertEquals(1, exitStatus(() -> dialog.findViewById(R.id.button_send_log).performClick()));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(NotificationIds.LOG_EMAIL_RECIPIENTS[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("HoracalApp log file", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.welnotix.horacal.provider", file.getAuthority());
        // The shared path is the root name, then a file named by four digits and five
        // underscore-led pairs of digits, with the STACKTRACE extension.
        assertTrue(file.getPath(), file.getPath().matches("/" + root + "/\\d{4}(_\\d\\d){5}\\.STACKTRACE"));
        // The file is read from dir by the URI's last segment, so dir must be the folder that the
        // provider's root maps to.
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, file.getLastPathSegment()).toPath()));
    }

    @Test
    public void sendWritesTheLogFileAndStartsTheMail() throws Exception {
        Dialog dialog = openSendLog();
        String log = sendAndReadTheSharedLog(dialog, "cache", app.getCacheDir());
        // 35 is the platform SDK level this run reports.
        assertTrue(log, log.startsWith("Android version: 35\nDevice: "));
        assertTrue(log, log.contains("App version: 1\n"));
        assertTrue(log, log.contains("a line for the log dump"));

        // With external storage mounted, the same dialog is clicked again and the file is expected
        // under the logs root, in the HoracalApp folder of external storage rather than the cache.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File external = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "HoracalApp");
        assertTrue(sendAndReadTheSharedLog(dialog, "logs", external).contains("a line for the log dump"));
    }

    @Test
    public void cancelEndsTheProcess() {
        Dialog dialog = openSendLog();
        assertEquals(1, exitStatus(() -> dialog.findViewById(R.id.button_cancel).performClick()));
        // Cancel also exits with 1, but starts no mail activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
