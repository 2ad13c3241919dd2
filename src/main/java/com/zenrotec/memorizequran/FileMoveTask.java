package com.zenrotec.memorizequran;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

/**
 * Collects the regular files directly under From and moves them into To on a worker thread,
 * advancing a progress dialog once per file.
 */
public class FileMoveTask {

    private ArrayList<File> Files;
    private int progressBarStatus;
    private ProgressDialog progressBar;
    /**
     * The Handler binds to the looper of the thread that creates this object, so it must be
     * created on the UI thread for the posted updates to reach the dialog.
     */
    private Handler progressBarHandler = new Handler();
    public String From;
    public String To;
    private File[] files;

    public FileMoveTask(){
        Files = new ArrayList<File>();
    }

    public void StartMoving(Context context){
        // listFiles returns null when From is not a readable directory. In that case, no dialog is
        // shown.
        files = new File(From).listFiles();
        if (files == null){
            return;
        }
        for(File f : files){
            // Subdirectories are skipped.
            if (f.isFile()){
                Files.add(f);
            }
        }

        // The rename needs the target folder to exist.
        new File(To).mkdirs();

        //create a progress bar
        progressBar = new ProgressDialog(context);
        progressBar.setCancelable(false);
        progressBar.setMessage("File downloading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(Files.size());
        progressBar.show();

        //reset progress bar status
        progressBarStatus = 0;

        new Thread(new Runnable() {

            @Override
            public void run() {

                Helper helper = new Helper();
                // Update the progress bar here.
                for(int i = 0; i < Files.size(); i++){
                    File f = Files.get(i);

                    helper.MoveFile(f.getAbsolutePath(), To + File.separator + f.getName(), true);

                    try{
                        Thread.sleep(1);
                    }
                    catch(InterruptedException e){
                        e.printStackTrace();
                    }

                    // The value set here is the index, so the last update shows size - 1. Posted
                    // runnables read the field only when they run and may show a later index.
                    progressBarStatus = i;
                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressBarStatus);
                        }
                    });
                }

                //close the progress bar dialog
                progressBar.dismiss();
            }
        }).start();
    }
}
