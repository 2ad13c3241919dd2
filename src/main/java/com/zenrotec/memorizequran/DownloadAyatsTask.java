/*
 * Downloads the recordings of every checked sura on a background thread, one file per ayat, with
 * progress shown in a dialog and in an ongoing notification. Callers set ctx and
 * DownloadProgressDialog before execute; the activity, second dialog, notification manager,
 * pending intent and helper are optional. The first failed file records a message in ErrDesc and
 * sets Cancelled, which stops the loop. onPostExecute then shows that message or, on success,
 * finishes the activity and toasts completion. Cancelled is shared between the cancel button on
 * the UI thread and the worker loop.
 */
package com.zenrotec.memorizequran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class DownloadAyatsTask extends AsyncTask<ArrayList<Object>, TaskProgress, Boolean> {
    /**
     * Every notify and cancel uses this one id, so a single notification is updated and then
     * removed.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 6666;
    /**
     * Compared with the value returned by Helper.CheckNetworkState.
     */
    private static final int NO_NETWORK_AVAILABLE = 0;

    public Context ctx;
    public Activity DownloadActivity;
    public ProgressDialog DownloadProgressDialog;
    public Dialog DownloadDialog;
    public NotificationManager DownloadNotificationManager;
    public PendingIntent DownloadPendingIntent;
    private String ErrDesc;
    private boolean Cancelled;
    public Helper helper;

    private String DefaultLocation;
    private String QiraatPath;
    private String SelectedQiraat;
    private boolean Overwrite;
    private int AyatCount;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (helper == null) helper = new Helper();

        // The dialog can close only through its Cancel button.
        DownloadProgressDialog.setCanceledOnTouchOutside(false);
        DownloadProgressDialog.setCancelable(false);
        DownloadProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Cancelled = true;
                        // cancel(true) interrupts the worker, so a pending sleep throws
                        // InterruptedException. The task then ends through onCancelled instead of
                        // onPostExecute.
                        cancel(true);
                        if (DownloadNotificationManager != null){
                            DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
                        }
                        dialog.dismiss();
                    }
                });
        DownloadProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(ArrayList<Object>... objects) {
        // The single list argument holds: 0 the base folder, 1 the path segment appended to it, 2
        // the URL prefix, 3 the overwrite flag, 4 the total file count, and 5 the ArrayList of
        // SuraInfo.
        DefaultLocation = String.valueOf(objects[0].get(0));
        QiraatPath = String.valueOf(objects[0].get(1));
        SelectedQiraat = String.valueOf(objects[0].get(2));
        // "0" means do not overwrite; any other value means overwrite.
        Overwrite = !String.valueOf(objects[0].get(3)).equals("0");
        AyatCount = Integer.parseInt(String.valueOf(objects[0].get(4)));
        // Reset so that onPostExecute treats an empty ErrDesc as success.
        ErrDesc = "";

        if (helper == null) {
            helper = new Helper();
        }
        helper.ctx = ctx;

        ArrayList<SuraInfo> suras = (ArrayList<SuraInfo>)objects[0].get(5);
        int FileCount = 0;
        try{
            for(int i = 0; i < suras.size(); i++){
                SuraInfo si = suras.get(i);
                if (!si.Checked) continue;

                // a runs from 0 through AyatCount inclusive, so a sura with 7 ayat yields 8 files,
                // 000 through 007.
                for(int a = 0; a <= si.AyatCount; a++){
                    // Checked before each file, so an error flagged by DownloadAyat stops the loop
                    // at the next ayat.
                    if (Cancelled) {
                        if (DownloadNotificationManager != null){
                            DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
                        }
                        return null;
                    }

                    DownloadAyat(si.SuraNumber, a);

                    // FileCount counts files across all suras and serves as the progress value.
                    FileCount++;

                    // Title
                    String SuraTitle = String.format(ctx.getResources().getString(R.string.Sura), si.SuraName);
                    // Ayat 0 shows only the sura title; a = 3 adds ", " followed by the Ayat
                    // string and " 3".
                    String AyatTitle = a == 0 ? "" : ", " + ctx.getResources().getString(R.string.Ayat) + " " + a;
                    String ProgressTitle = SuraTitle + AyatTitle;

                    publishProgress(new TaskProgress(FileCount, ProgressTitle));

                    // The short sleep gives cancel(true) a point where the interrupt is raised.
                    Thread.sleep(1, 0);
                }
            }
        }
        catch(InterruptedException e){
            if (DownloadNotificationManager != null){
                DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
            }
            Log.i("test", "cancelled exception");
            e.printStackTrace();
        }

        // Always returns null; onPostExecute decides the outcome from ErrDesc, not from the
        // result.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (helper == null) helper = new Helper();

        // The alert is built from ctx before the progress dialog is dismissed.
        if (!ErrDesc.equalsIgnoreCase("")) {
            ShowAlert(ErrDesc);
        }

        DownloadProgressDialog.dismiss();
        if (DownloadDialog != null){
            DownloadDialog.dismiss();
        }

        // Reached with an empty ErrDesc only when every file succeeded, because a user cancel
        // skips onPostExecute.
        if (ErrDesc.equalsIgnoreCase("")){
            if (DownloadActivity != null)
                DownloadActivity.finish();

            Toast toast_message = Toast.makeText(ctx, R.string.DownloadAyatsCompleted, Toast.LENGTH_LONG);
            toast_message.show();
        }
        if (DownloadNotificationManager != null) {
            DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
        }
    }

    @Override
    protected void onProgressUpdate(TaskProgress... values) {
        if (helper == null) helper = new Helper();

        super.onProgressUpdate(values);
        // The percentage field carries the running file count, not a percent. The dialog compares
        // it with whatever maximum the caller set.
        DownloadProgressDialog.setProgress(values[0].percentage);
        DownloadProgressDialog.setMessage(values[0].message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "download_channel");
        builder.setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(values[0].message)
                .setProgress(AyatCount, values[0].percentage, false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.download);
        builder.setContentIntent(DownloadPendingIntent);
        if (DownloadNotificationManager != null) {
            DownloadNotificationManager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    protected void onCancelled() {
        if (helper == null) helper = new Helper();
        if (DownloadProgressDialog != null){
            DownloadProgressDialog.dismiss();
        }
        if (DownloadNotificationManager != null) {
            DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
        }
        Log.i("test", "cancelled");
    }


    //
    // download a single ayat recording
    //
    private void DownloadAyat(int SuraNumber, int i){
        // Declared outside the try so the catch can include the helper's message in the error
        // text.
        String ERR = "";
        try {
            if (helper == null) helper = new Helper();

            // Sura 2, ayat 5 gives "002005.mp3". It is saved under DefaultLocation + QiraatPath
            // and fetched from SelectedQiraat + "/002005.mp3".
            String quran_ayat = String.format("%03d", SuraNumber) + String.format("%03d", i) + ".mp3";
            String filename = DefaultLocation + QiraatPath + "/" + quran_ayat;
            String Url = SelectedQiraat + '/' + quran_ayat;

            ERR = helper.DownloadFile(Url, filename, Overwrite);

            // A null or empty return from DownloadFile counts as success.
            if (ERR != null && ERR.compareToIgnoreCase("") != 0){
                if (helper.CheckNetworkState(ctx) == NO_NETWORK_AVAILABLE){
                    ErrDesc = ctx.getResources().getString(R.string.NoConnection);
                }
                else{
                    ErrDesc = String.format(ctx.getResources().getString(R.string.GeneralError), ERR);
                }
                // Setting the flag stops the loop without calling cancel, so onPostExecute still
                // runs and shows ErrDesc.
                Cancelled = true;
                if (DownloadNotificationManager != null) {
                    DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
                }
            }
        }
        catch(Exception ex){
            // An unexpected exception is reported with whatever ERR held, which may be "".
            ErrDesc = String.format(ctx.getResources().getString(R.string.GeneralError), ERR);
            if (DownloadNotificationManager != null) {
                DownloadNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
            }
            Cancelled = true;
        }
    }


    /// <summary>
    /// Shows the alert.
    /// </summary>
    /// <param name="desc">Desc.</param>
    private void ShowAlert(String desc) {
        // Any failure while building or showing the alert is ignored, so the error message is then
        // not shown.
        try {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.Error);
            builder.setMessage(desc);
            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception Err) {
        }
    }
}
