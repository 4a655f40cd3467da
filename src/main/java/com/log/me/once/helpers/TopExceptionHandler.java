/*
 * Builds a plain-text crash report from the throwable, its direct cause, device and app version
 * details, camera availability and a logcat dump. The report is offered through a mail chooser,
 * the activity is finished, and the exception is then handed to whichever handler was the default
 * when this object was constructed. The object must be constructed before it is installed as the
 * default, since the constructor captures the current default as the handler to chain to.
 */
package com.log.me.once.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;

public class TopExceptionHandler implements
        UncaughtExceptionHandler {

    private Activity app;
    private UncaughtExceptionHandler defaultUEH;

    public TopExceptionHandler(Activity app) {

        this.app = app;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        StackTraceElement[] arr = e.getStackTrace();

        String report = e.toString() + "\n\n";

        report += "--------- Stack trace ---------\n\n";

        // Only the top-level trace and one level of cause are included; deeper causes are dropped.
        for (int i = 0; i < arr.length; i++) {
            report += "    " + arr[i].toString() + "\n";
        }

        report += "-------------------------------\n\n";

        // If the exception was thrown in a background thread inside

        // AsyncTask, then the actual exception can be found with getCause

        report += "--------- Cause ---------\n\n";

        Throwable cause = e.getCause();

        if (cause != null) {

            report += (cause.toString() + "\n\n");

            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                report += "    " + arr[i].toString() + "\n";
            }
        }

        report += "-------------------------------\n\n";

        report += "--------- Device Information ---------\n\n";

        report += GlobalApplication.getAndroidDetail(app);

        report += "Version of App: " + GlobalApplication.getAppVersionName(app) + "\n\n";

        report += "---------------Logs-------------------";

        File directory;
        ContextWrapper cw = new ContextWrapper(app);
        directory = cw.getDir("lmoDir", Context.MODE_PRIVATE);
        File filename = new File(directory, "internal.log");

        // Deleted and recreated so the file holds only this crash's dump; a creation failure is
        // only printed.
        if (filename.exists()) {
            filename.delete();
        }

        try {
            filename.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Logged before the dump, so this marker appears in the file and shows where the crash log
        // begins.
        Log.e("Logs", "-------------------start----------------------");
        // -d dumps the current log and exits, -f writes it to the file, and -v time adds
        // timestamps.
        String cmd = "logcat -v time -d -f" + filename.getAbsolutePath();
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // exec does not wait for logcat, so this 500 ms pause gives it time to write; a slower
            // dump leaves the file partial or empty.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        String cameraReport = "\n\nfront cam " + GlobalApplication.hasFrontCamera(app) +
                "\nrear cam " + GlobalApplication.hasRearCamera(app) + "\n\n";
        report += cameraReport;

        // If the file cannot be read, the report is still sent, just without logs.
        try {
            report += GlobalApplication.getStringFromFile(filename.getAbsolutePath());
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        app.deleteFile("stack.trace");
        sendReportToMail(report);

        // Call original handler

        defaultUEH.uncaughtException(t, e);

    }

    /**
     * The message/rfc822 type limits the choices to apps that handle mail; the report becomes the
     * body under a fixed subject.
     */
    private void sendReportToMail(String report) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        String subject = "Error report";

        String body = "\n" + report +"\n";

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});

        sendIntent.putExtra(Intent.EXTRA_TEXT, body);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        sendIntent.setType("message/rfc822");

        // createChooser shows the picker every time, even if the user set a default mail app.
        app.startActivity(Intent.createChooser(sendIntent, "Send crash report to developer"));

        app.deleteFile("stack.trace");
        app.finish();

    }

}
