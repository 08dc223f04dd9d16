/*
 * Presents a non-cancelable error dialog that offers to send a log, and ends the process whichever
 * button is pressed. On send, extractLogToFile writes a header of SDK level, device name and app
 * version code, followed by the current logcat dump, into a file named by the current time.
 * sendLogFile then attaches that file to an ACTION_SEND intent addressed to the log recipients. A
 * null path from extraction stops the send without any message.
 */
package net.welnotix.horacal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.welnotix.horacal.util.ExternalStorage;
import net.welnotix.horacal.util.NotificationIds;

public class SendLogActivity extends Activity {

    private static final String logTag = SendLogActivity.class.getSimpleName();

    /**
     *  Extract the error log.
     *  Return full path name of the file where error log is written to
     *  If some error occurs returns null
     */
    private String extractLogToFile(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pi;

        // Extract version info
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the header prints (null) for the app version instead of
            // failing.
            pi=null;
        }

        // Extract model name
        String model = Build.MODEL;
        // Prefixes the manufacturer only when the model string does not already begin with it, so
        // it never appears twice.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        String filename  = createLogFileName();

        if(filename == null)
            return null;

        File file;
        String fullName;
        // Prefers a HoracalApp folder on shared external storage, created on demand, and otherwise
        // falls back to the app's private cache directory.
        if(ExternalStorage.isExternalStorageWritable()){
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File (sdCard, "HoracalApp");
            if(!dir.exists()){
                dir.mkdirs();
            }
            file = new File(dir, filename);
            fullName = file.getAbsolutePath();
        }else
        {
            file = new File(this.getCacheDir(), filename);
            fullName = file.getAbsolutePath();
        }

        // Write error log to file
        FileWriter fw = null;
        InputStreamReader reader = null;

        try{
            final String CMD_LOGCAT;

            // -d dumps the buffer and exits so the read loop below ends; on API 15 and lower only
            // the app, dalvikvm and System.err tags are kept at verbose and every other tag is
            // silenced by *:s.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                CMD_LOGCAT = "logcat -d -v time net.welnotix.horacal:v dalvikvm:v System.err:v *:s";
            else
                CMD_LOGCAT = "logcat -d -v time";

            Process process = Runtime.getRuntime().exec(CMD_LOGCAT);

            reader = new InputStreamReader(process.getInputStream());

            fw = new FileWriter(file);
            fw.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
            fw.write("Device: " + model + "\n");
            fw.write("App version: " + (pi == null ? "(null)" : pi.versionCode) + "\n");

            char[] buffer = new char[10000];
            do
            {
                // Copies in chunks of up to 10000 chars, writing exactly n each time, until read
                // returns -1 at end of stream.
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                fw.write(buffer, 0, n);
            } while (true);


            reader.close();
            fw.close();
        }catch (IOException e){
            // Any I/O failure makes the method return null; both streams are then closed with
            // their own errors ignored.
            fullName = null;
            if(fw !=null){
                try {
                    fw.close();
                } catch (IOException e1) {
                }
            }

            if(reader !=null){
                try {
                    reader.close();
                } catch (IOException e1) {
                    fullName = null;
                }
            }

        }

        return fullName;
    }

    /**
     * Format the error log file name
     *
     */
    private String createLogFileName() {

        // Second resolution, shaped year_month_day_hour_minute_second, so two logs made within the
        // same second share one name and the later overwrites the earlier.
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        return dateFormat.format(date) + ".STACKTRACE";
    }

    private void sendLogFile() {
        String fullName = extractLogToFile();


        if (fullName == null)
            return;

        // Send log file
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_EMAIL, NotificationIds.LOG_EMAIL_RECIPIENTS);
        intent.putExtra(Intent.EXTRA_SUBJECT, "HoracalApp log file");


        // Before Lollipop a raw file URI is attached; from Lollipop on, a content URI from
        // FileProvider is used, whose authority must match a provider declared for this app.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullName));
        }else{
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this,
                            "net.welnotix.horacal.provider",
                            new File(fullName)));
        }

        intent.putExtra(Intent.EXTRA_TEXT, "Log file attached.");

        startActivity(intent);
    }


    public void showErrorDialog(Activity a, String message){
        final Dialog d = new Dialog(a);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.activity_send_log);

        TextView tv = d.findViewById(R.id.text_dialog);
        tv.setText(message);

        Button sendLog = d.findViewById(R.id.button_send_log);

        // Both buttons call System.exit(1), so the process ends once the send intent has been
        // started.
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogFile();
                System.exit(1);
            }
        });

        Button cancel = d.findViewById(R.id.button_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(1);
            }
        });

        d.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede any content being set; the activity itself shows no layout, only the dialog
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Keeps an outside tap from finishing the activity behind the dialog.
        setFinishOnTouchOutside(false);
        showErrorDialog(this, getString(R.string.error_dialog_text));
    }
}
