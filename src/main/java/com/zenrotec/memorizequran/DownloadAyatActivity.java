/*
 * Lets the user pick a recitation, a storage location and a set of suras, then hands the bulk ayat
 * download to a DownloadAyatsTask that reports through a progress dialog and an ongoing
 * notification. Recitation names and base addresses are read from an asset XML file into two
 * parallel lists, indexed by the address spinner's position. A single ayat can also be fetched
 * into a private test folder and played on the shared MediaPlayer; the play button's text doubles
 * as the play/stop state. Bulk downloads pass a network check, a one-time mobile-data confirmation
 * and, on some versions, a storage permission request before StartDownloadAyats runs.
 */
package com.zenrotec.memorizequran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fields are shared by the anonymous listeners and the AsyncTask below. All of them run on the
 * UI thread except doInBackground, which writes CurrentLocalMp3Name.
 */
public class DownloadAyatActivity extends Activity
{
    /**
     * Measured size of the dialog frame, filled once by the layout listener in onCreate, with 480
     * x 800 used when a side measures 0. MyHeight sets the sura list height.
     */
    int MyHeight;
    int MyWidth;
    FrameLayout frm;
    Dialog DownloadAyatsDialog;
    NotificationManager nm;
    NotificationCompat.Builder nb;
    ProgressDialog pd;
    String QiraatPath;
    String DefaultLocation;
    /**
     * Set once the user accepts mobile data. After that, neither the test player nor the bulk
     * download asks again while this activity instance lives.
     */
    Boolean IsMobileOk = false;
    int SelectedSuraCount = 114;
    DownloadAyatsTask downloadTask;
    SuraAdapter sa;

    ArrayList<AyatInfo> ayats;
    MediaPlayer mp;

    Spinner cmbChooseSuraTest;
    Spinner cmbChooseAyatTest;
    Button btnPlayTest;

    Helper helper;
    ArrayList<SuraInfo> suras;
    ArrayList<String> qiraatnames;
    ArrayList<String> qiraataddress;
    ProgressDialog DownloadProgressDialog;
    Dialog ChooseSuraDialog;
    Spinner cmbAddress;
    Spinner cmbStorage;
    /**
     * Number of ayat across the checked suras, summed when the sura dialog's download button is
     * pressed. It is the maximum for both the progress dialog and the notification progress, and 0
     * keeps the download from starting.
     */
    int AYAT_TOTAL = 0;

    /**
     * Local path of the test file being downloaded, written on the background thread so the cancel
     * handler can delete what was written. It is set to an empty string after that delete.
     */
    String CurrentLocalMp3Name;
    public Context ctx = this;

    /**
     * True on API 19 and above. It decides whether storage position 0 means the app's external
     * files directory, and which warning text is shown.
     */
    private boolean IsKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private TelephonyManager PhoneManager;


    private void CheckCanDownloadAyats() {
        if (ShouldAskPermission()) {
            AskForPermissions();
        }
        else {
            StartDownloadAyats();
        }
    }

    /**
     * Returns true only on API 23 to 32. API 33 and above returns at the first check, and for API
     * 22 and below both later paths yield false; the middle check only returns early when the app
     * directory is selected. For example, API 30 skips both ifs and returns 30 > 22, which is
     * true.
     */
    private boolean ShouldAskPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return false;
        if (IsKitkat && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if (cmbStorage.getSelectedItemPosition() == 0)
                return false;
        }
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * If storage access is not yet granted, nothing starts here. The storage branch of
     * onRequestPermissionsResult (REQUEST_EXTERNAL_STORAGE) calls StartDownloadAyats once the
     * user grants it.
     */
    public void AskForPermissions()
    {
        boolean canDownload;
        // Only the storage result decides whether the download starts now; the phone permission
        // check runs alongside without affecting that decision.
        canDownload = Helper.VerifyStoragePermissions(this);
        Helper.VerifyPhonePermissions(this);
        if (canDownload)
            StartDownloadAyats();
    }

    // Preferences
    private void SetupPrefs()
    {
        // QiraatPath is appended under DefaultLocation, so with the defaults the download tree
        // sits in a memorize_quran/qiraat folder inside the app's external files directory on API
        // 19 and above.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        QiraatPath  = prefs.getString("QiraatPath", "/memorize_quran/qiraat/");

        if (IsKitkat) {
            try
            {
                // getExternalFilesDir can return null when external storage is unavailable. The
                // resulting exception is thrown while the default argument is being built, before
                // the preference is read, so the catch reads the same key again with the public
                // external storage root as its default.
                DefaultLocation = prefs.getString("DefaultLocation", getExternalFilesDir(null).getAbsolutePath());
            }
            catch (Exception ex) {
                DefaultLocation = prefs.getString("DefaultLocation", Environment.getExternalStorageDirectory().getPath());
            }
        }
        else {
            DefaultLocation = prefs.getString("DefaultLocation", Environment.getExternalStorageDirectory().getPath());
        }

        // The joined path contains a doubled slash, which java.io.File collapses when it
        // normalises the path.
        File dirFull = new File(DefaultLocation + "/" + QiraatPath);
        if (!dirFull.exists())
        {
            boolean CreationFlag = dirFull.mkdirs();
            if (CreationFlag)
            {
                try {
                    // The second argument false makes the flag apply to all users, not just the
                    // owner. Failures are ignored so a refused change does not stop startup.
                    dirFull.setReadable(true, false);
                }
                catch (Exception ex) {}
                Log.i("CreateDir", "App dir created");
            } else {
                Log.w("CreateDir", "Unable to create app dir!");
            }
        }
        else
        {
            Log.i("CreateDir", "App dir already exists");
        }

        // Runs whether or not the folder was just created, so an existing folder also gets the
        // world read and write flags.
        try {
            dirFull.setReadable(true, false);
            dirFull.setWritable(true, false);
        }
        catch (Exception ex) {}
    }

    public void DownloadAndPlayForTest()
    {
        // Spinner positions are 0-based, while reciter, sura and ayat numbers start at 1. The
        // reciter number is only used to tag the cached file name.
        int adr = cmbAddress.getSelectedItemPosition() + 1;
        int sura = cmbChooseSuraTest.getSelectedItemPosition() + 1;
        int ayat = cmbChooseAyatTest.getSelectedItemPosition() + 1;

        String suraayat = String.format("%d",adr) + ":  " + String.format("%d",sura) + ":" + String.format("%d",ayat);
        Log.i("DownloadAndPlayForTest", suraayat);

        String sMp3Name = null;
        String sAddress = null;
        // Test files live in app-private internal storage, apart from the bulk download location;
        // CleanupFiles empties this folder.
        String sTestLocalDir = this.getFilesDir().getAbsolutePath() + "/memorize_quran/test";
        String sTestLocalMp3Name = null;
        File fLocalTestDir = new File(sTestLocalDir);
        if (!fLocalTestDir.exists()) {
            boolean CreationFlag = fLocalTestDir.mkdirs();
            if (CreationFlag)
            {
                try {
                    fLocalTestDir.setReadable(true, false);
                }
                catch (Exception ex) {}
                Log.i("CreateDir", "Test dir created");
            } else {
                Log.w("CreateDir", "Unable to create test dir!");
            }
        }
        else
        {
            Log.i("CreateDir", "Test dir already exists");
        }

        try {
            fLocalTestDir.setReadable(true, false);
            fLocalTestDir.setWritable(true, false);
        }
        catch (Exception ex) {}

        // The remote and local names share the sura-and-ayat stem. The local copy adds the reciter
        // number so the same ayat from two reciters does not collide; for example, reciter spinner
        // position 2 gives a name starting with 3_.
        sMp3Name = helper.FillZeros(sura) + helper.FillZeros(ayat) + ".mp3";
        sTestLocalMp3Name = String.valueOf(adr) + "_" + sMp3Name;
        // qiraataddress runs parallel to the spinner's qiraatnames, so the same position gives the
        // base URL for the name shown.
        sAddress = qiraataddress.get(cmbAddress.getSelectedItemPosition());

        File fTestLocalMp3 = new File(sTestLocalDir + "/" + sTestLocalMp3Name);
        // A file cached earlier in this session is played straight away; otherwise it is
        // downloaded first.
        if (!fTestLocalMp3.exists()) {
            // Pair passed to the task: element 0 is the remote URL and element 1 is the local
            // target path.
            ArrayList<String> URLMp3Pair = new ArrayList<String>();
            URLMp3Pair.add(sAddress + "/" + sMp3Name);
            URLMp3Pair.add(sTestLocalDir + "/" + sTestLocalMp3Name);

            new AsyncTask<ArrayList<String>,Void,String>()
            {
                @Override
                protected void onPreExecute()
                {
                    // Indeterminate because this path does not track the single file's progress.
                    // Cancelling it by back or by an outside touch runs the listener below.
                    pd = new ProgressDialog(ctx);
                    pd.setTitle(ctx.getResources().getString(R.string.Download));
                    pd.setMessage(ctx.getResources().getString(R.string.PleaseWait));
                    pd.setCancelable(true);
                    pd.setIndeterminate(true);
                    pd.show();
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The download stops, and nothing is played after it.
                            cancel(true);
                            btnPlayTest.setText(ctx.getResources().getString(R.string.Play));
                            // Removes whatever file was already written, so the exists check on
                            // the next press does not pick up a partial file. Clearing the name
                            // keeps a later cancel from deleting anything.
                            try {
                                if (CurrentLocalMp3Name != null) {
                                    if (CurrentLocalMp3Name != "") {
                                        File Delete = new File(CurrentLocalMp3Name);
                                        if (Delete.exists()) {
                                            Delete.delete();
                                            CurrentLocalMp3Name = "";
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {}
                        }
                    });
                }

                @Override
                protected String doInBackground(ArrayList<String>... j) {
                    String sAddr = String.valueOf(j[0].get(0));
                    String sMp3 = String.valueOf(j[0].get(1));
                    // Recorded before the download starts, so a cancel during the transfer knows
                    // which file to remove.
                    CurrentLocalMp3Name = sMp3;

                    // Function to download from remoteURL to local file
                    helper.DownloadFile(sAddr, sMp3, true);
                    // The local path goes to onPostExecute, which AsyncTask does not call for a
                    // cancelled task.
                    return(sMp3);
                }

                @Override
                protected void onPostExecute(String sLocalMp3)
                {
                    if (pd == null)
                    {
                        return;
                    }
                    pd.dismiss();
                    // Uses the shared player so that Stop, the phone listener and Cleanup all act
                    // on the same instance. Any ayat already playing is stopped first.
                    MediaPlayer mpThis = mp;
                    Uri soundUri = Uri.parse(sLocalMp3);

                    if (mpThis != null)
                    {
                        try {
                            if (mpThis.isPlaying())
                            {
                                mpThis.stop();
                            }
                        }
                        catch (Exception ex) {}
                    }
                    // reset puts the player back to idle so a new data source can be set after an
                    // earlier track. prepare blocks until the local file is ready, and any error
                    // is swallowed.
                    try {
                        mpThis.reset();
                        mpThis.setDataSource(ctx, soundUri);
                        mpThis.prepare();
                        mpThis.start();
                    } catch (Exception ex) {}
                }
            }.execute(URLMp3Pair);
        }
        else {
            if (mp != null) {
                try
                {
                    if (mp.isPlaying())
                        mp.stop();
                }
                catch (Exception ex)
                {

                }
            }
            // The same path the download branch would have written, rebuilt from the cached name.
            Uri soundUri = Uri.parse(sTestLocalDir + "/" + sTestLocalMp3Name);
            try {
                mp.reset();
                mp.setDataSource(ctx, soundUri);
                mp.prepare();
                mp.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();}
        }
    }

    // Load Qiraat lists
    private void LoadQiraats()
    {
        // Parsed only once per activity instance; later calls keep the existing lists.
        if ((qiraatnames == null) || (qiraataddress == null))
        {
            qiraatnames = new ArrayList<String>();
            qiraataddress = new ArrayList<String>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc;
			/* parse xml file */
            try {
                InputStream is = getAssets().open("qiraats.xml");
                doc = dbf.newDocumentBuilder().parse(is);
                is.close();
                Node root = doc.getDocumentElement();
                NodeList items = root.getChildNodes();
                Log.i("items cnt", String.valueOf(items.getLength()));

                // Only element children count, so whitespace text nodes between entries are
                // skipped. Each element adds one name and one address at the same index, and a
                // missing attribute gives an empty string.
                for (int i = 0; i < items.getLength(); i++)
                {
                    Node innerNode = items.item(i);
                    if (innerNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element element   = (Element) innerNode;
                        String name   = element.getAttribute("name"); // name attribute
                        String address = element.getAttribute("address");
                        qiraatnames.add(name);
                        qiraataddress.add(address);
                    }
                }
            }
            catch (Exception e) {
                // A missing or malformed asset makes onCreate fail instead of leaving the spinners
                // empty.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * In the shown flow this runs after the sura dialog has created sa and set AYAT_TOTAL, both of
     * which it reads.
     */
    public void StartDownloadAyats() {
        CheckBox chkOverwrite = findViewById(R.id.chkOverwrite);

        // On API 19 and above, position 0 holds the app-directory label rather than a path, so it
        // maps to getExternalFilesDir; any other entry is itself a path.
        if (IsKitkat) {
            if(cmbStorage.getSelectedItemPosition() == 0) {
                DefaultLocation = getExternalFilesDir(null).getAbsolutePath();
            }
            else {
                DefaultLocation = cmbStorage.getSelectedItem().toString();
            }
        }
        else {
            DefaultLocation = cmbStorage.getSelectedItem().toString();
        }

        // Prepare progress dialog
        DownloadProgressDialog = new ProgressDialog(this);
        DownloadProgressDialog.setMessage("");
        DownloadProgressDialog.setIndeterminate(false);
        // One progress step per ayat; for example, two checked suras of 7 and 4 ayat give a
        // maximum of 11.
        DownloadProgressDialog.setMax(AYAT_TOTAL);
        DownloadProgressDialog.setCancelable(true);
        DownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog cancels the task; what the task then does is up to
        // DownloadAyatsTask.
        DownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });

        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once. Its fields are filled before execute, since the task reads them.
        downloadTask = new DownloadAyatsTask();
        downloadTask.ctx = this;
        downloadTask.helper = helper;
        downloadTask.DownloadProgressDialog = DownloadProgressDialog;
        downloadTask.DownloadNotificationManager = nm;
        downloadTask.DownloadActivity = this;

        // Fill PendingIntent
        Intent repeating_intent = this.getIntent();
        // SINGLE_TOP makes a tap on the notification return to the running instance when it is on
        // top, instead of stacking a new one.
        repeating_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        downloadTask.DownloadPendingIntent = null;
        // From API 31 a PendingIntent must state its mutability, which FLAG_MUTABLE does there.
        // Older versions use FLAG_ONE_SHOT, so the intent can be sent at most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            downloadTask.DownloadPendingIntent = PendingIntent.getActivity(this, 0, repeating_intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            downloadTask.DownloadPendingIntent = PendingIntent.getActivity(this, 0, repeating_intent, PendingIntent.FLAG_ONE_SHOT);
        }

        // Positional parameters read by DownloadAyatsTask: location, qiraat subpath, base URL,
        // overwrite flag as "1" or "0", ayat total, and the sura list with its Checked flags. The
        // order must match what the task reads.
        ArrayList<Object> paramArr = new ArrayList<Object>();
        paramArr.add(DefaultLocation);
        paramArr.add(QiraatPath);
        paramArr.add(qiraataddress.get(cmbAddress.getSelectedItemPosition()));
        paramArr.add(chkOverwrite.isChecked() ? "1" : "0");
        paramArr.add(AYAT_TOTAL);
        paramArr.add(sa.suras);

        //Prepare notification; from Android O it is posted only on an existing channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("download_channel", ctx.getString(R.string.DownloadQiraat), NotificationManager.IMPORTANCE_LOW));
        }
        // This local builder shadows the nb field. The notification starts at 0 of AYAT_TOTAL and
        // is ongoing, so the user cannot swipe it away.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, "download_channel");
        nb.setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.DownloadQiraat))
                .setProgress(AYAT_TOTAL, 0, false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.download);
        nb.setContentIntent(downloadTask.DownloadPendingIntent);
        // Posted under helper.NOTIFICATION_ID, the same ID the Cancel button removes.
        nm.notify(helper.NOTIFICATION_ID, nb.build());
        downloadTask.execute(paramArr);
    }

    /**
     * mp is set to null after release, so a second Cleanup call (from onDestroy after
     * onBackPressed) skips the player.
     */
    public void Cleanup()
    {
        if (mp != null)
        {
            mp.stop();
            mp.release();
            mp = null;
        }
        CleanupFiles();
    }

    public void CleanupFiles()
    {
        String sTestLocalDir = this.getFilesDir().getAbsolutePath() + "/memorize_quran/test";
        File Folder = new File(sTestLocalDir);
        // listFiles returns null when the folder does not exist, for example before the first test
        // play, and then nothing is deleted.
        File[] files = Folder.listFiles();
        if( files!=null ) {
            Log.d("Files", "Size: "+ files.length);
            // A failure on one file is ignored so the remaining files are still deleted.
            for(int i=0; i<files.length; i++)
            {
                try
                {
                    files[i].delete();
                }
                catch (Exception ex) {}
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("Resume", "Download activity resumed");
    }

    @Override
    public void onBackPressed() {
        Cleanup();
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        Cleanup();
        // Unregisters the call-state listener that the phone permission result may have
        // registered; PhoneManager is set in onCreate.
        PhoneManager.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Stops test playback when a call rings and resets the button. It is only registered after
     * phone permission is granted (PERMISSION_READ_STATE).
     */
    private PhoneStateListener PhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only ringing is handled. The button returns to Play whenever a player exists, even
            // if it was not playing.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    btnPlayTest.setText(ctx.getResources().getString(R.string.Play));
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Helper.REQUEST_EXTERNAL_STORAGE:
                // An empty grantResults array is treated the same as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StartDownloadAyats();
                }
                else {
                    // The general error text gets an empty detail, and any newline followed by
                    // empty parentheses is then removed from it.
                    String message = String.format(ctx.getResources().getString(R.string.GeneralError), "");
                    message = message.replace("\n()", "");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                break;
            case Helper.PERMISSION_READ_STATE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Call-state listening starts only after this grant, and onDestroy removes it.
                    PhoneManager.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
                break;
        }
    }

    public void NewMediaPlayer()
    {
        // Create the MediaPlayer
        mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                btnPlayTest.setText(ctx.getResources().getString(R.string.Play));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        helper = new Helper();
        helper.ctx = getApplicationContext();

        // The player exists before any listener can call DownloadAndPlayForTest.
        NewMediaPlayer();
        setContentView(R.layout.activity_download);
        setTitle(getResources().getString(R.string.DownloadQiraat));

        nm = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // SetupPrefs must run before the storage spinner loop below, which selects the entry
        // matching DefaultLocation. LoadQiraats must run before the address adapter is built from
        // qiraatnames.
        SetupPrefs();
        LoadQiraats();
        // Each session starts with an empty test cache, so files left from an earlier session are
        // not reused.
        CleanupFiles();

        cmbChooseSuraTest = findViewById(R.id.cmbChooseSuraTest);
        cmbChooseAyatTest = findViewById(R.id.cmbChooseAyatTest);
        btnPlayTest    =  findViewById(R.id.btnPlayTest);
        Button  btnChooseSuras = findViewById(R.id.btnChooseSuraDownload);

        TextView lblWarning = findViewById(R.id.lblWarning);
        // For Arabic, the labels and the checkbox are right-aligned.
        if ("ar".equals(getResources().getString(R.string.LangCode))) {
            TextView lblInfo = findViewById(R.id.lblInfo);
            TextView LblStorage = findViewById(R.id.LblStorage);
            CheckBox ckRTL  = findViewById(R.id.chkOverwrite);

            lblInfo.setGravity(Gravity.RIGHT);
            LblStorage.setGravity(Gravity.RIGHT);
            ckRTL.setGravity(Gravity.RIGHT);
        }

        if (IsKitkat)
        {
            lblWarning.setText(getResources().getString(R.string.DownloadWarningKitkat));
        }
        else {
            lblWarning.setText(getResources().getString(R.string.DownloadWarning));
        }

        final Button btnCancel = findViewById(R.id.btnCancel);
        cmbAddress = findViewById(R.id.cmbAddress);
        cmbStorage = findViewById(R.id.cmbStorage);

        suras = helper.LoadSuraListWithInfo(this);

        ArrayAdapter<String> adapterAddresses = new ArrayAdapter<String>(this, R.layout.selected_row, qiraatnames);
        adapterAddresses.setDropDownViewResource(R.layout.spinner_item);
        cmbAddress.setAdapter(adapterAddresses);

        String[] storagedirs;
        // On API 19 and above, or when no storage directories are found, entry 0 shows the
        // app-directory label. On API 19 and above this replaces the first directory returned by
        // helper.
        boolean ShowAppDirectory = IsKitkat;
        storagedirs = helper.getStorageDirectories();
        if ((storagedirs == null) || (storagedirs.length == 0))
        {
            // A one-element array whose only entry becomes the label below.
            storagedirs = new String[1];
            ShowAppDirectory = true;
        }

        if (ShowAppDirectory)
        {
            storagedirs[0] = getResources().getString(R.string.ApplicationDirectory);
        }

        ArrayAdapter<String> adapterDirectories = new ArrayAdapter<String>(this, R.layout.selected_row, storagedirs);
        adapterDirectories.setDropDownViewResource(R.layout.spinner_item);
        cmbStorage.setAdapter(adapterDirectories);

        String[] chooseOptions = helper.LoadSuraList(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.selected_row, chooseOptions);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        cmbChooseSuraTest.setAdapter(adapter);

        frm = findViewById(R.id.lytDowloadDialogFrame);
        ViewTreeObserver vtTall = frm.getViewTreeObserver();
        // Measures the frame once after its first layout, then removes itself. A side that
        // measures 0 falls back to 480 or 800, and the sura dialog uses the height for its list.
        vtTall.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout()
            {
                MyWidth = frm.getWidth();
                MyHeight = frm.getHeight();
                if (MyWidth == 0)
                    MyWidth = 480;
                if (MyHeight == 0)
                    MyHeight = 800;
                frm.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        });

        // Selects the saved location by a case-insensitive path match. If nothing matches, for
        // example the app's own external files path, which is shown only as a label, the spinner
        // stays at position 0.
        for (int i = 0; i < adapterDirectories.getCount(); i++) {

            String s = adapterDirectories.getItem(i).toString();

            if (s.equalsIgnoreCase(DefaultLocation)) {
                cmbStorage.setSelection(i);
                break;
            }
        }

        PhoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Helper.VerifyPhonePermissions(this);

        cmbChooseSuraTest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                // Position i indexes suras, which assumes LoadSuraList and LoadSuraListWithInfo
                // list the suras in the same order. The ayat spinner then lists 1 to AyatCount,
                // for example 7 entries for a sura whose AyatCount is 7.
                String[] chooseAyat = new String[suras.get(i).AyatCount];
                for (int j = 1; j <= suras.get(i).AyatCount; j++)
                {
                    chooseAyat[j - 1] = String.format("%d", j);
                }

                ArrayAdapter<String> adapterAyat = new ArrayAdapter<String>(ctx, R.layout.selected_row, chooseAyat);
                adapterAyat.setDropDownViewResource(R.layout.spinner_item);
                cmbChooseAyatTest.setAdapter(adapterAyat);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Test player
        btnPlayTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button text is the play state: Stop means a test download or playback was
                // started, so this press stops playback. A missing player is recreated for the
                // next play.
                if (btnPlayTest.getText().toString().equals(ctx.getResources().getString(R.string.Stop)))
                {
                    if (mp != null) {
                        if (mp.isPlaying())
                            mp.stop();
                    }
                    else
                    {
                        NewMediaPlayer();
                    }

                    btnPlayTest.setText(ctx.getResources().getString(R.string.Play));
                }
                else
                {
                    // Wi-Fi plays at once, mobile data needs one confirmation per activity, no
                    // network shows an error, and any other status does nothing.
                    int connectionStatus = helper.CheckNetworkState(ctx);
                    if (connectionStatus == helper.NETWORK_WIFI) {
                        btnPlayTest.setText(ctx.getResources().getString(R.string.Stop));
                        DownloadAndPlayForTest();
                    }
                    else if (connectionStatus == helper.NETWORK_MOBILE) {
                        if (IsMobileOk) {
                            btnPlayTest.setText(ctx.getResources().getString(R.string.Stop));
                            DownloadAndPlayForTest();
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadAyatActivity.this);
                            alertDialogBuilder.setTitle(R.string.Confirm);
                            alertDialogBuilder.setMessage(R.string.ConfirmMobileCon);
                            alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, final int which)
                                {
                                    IsMobileOk = true;
                                    dialog.dismiss();
                                    btnPlayTest.setText(ctx.getResources().getString(R.string.Stop));
                                    DownloadAndPlayForTest();
                                }
                            });

                            alertDialogBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    // no action
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                    else if (connectionStatus == helper.NO_NETWORK) {
                        AlertDialog alertDialog = new AlertDialog.Builder(DownloadAyatActivity.this).create();

                        alertDialog.setTitle(R.string.Error);
                        alertDialog.setMessage(getResources().getString(R.string.NoConnection));
                        alertDialog.setCancelable(true);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });

        // Button Cancel
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Removes the download notification before finishing; onDestroy then releases the
                // player and deletes the test files.
                nm.cancel(helper.NOTIFICATION_ID);
                finish();
            }
        });

        // Button choose suras
        btnChooseSuras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // A new dialog is built on every press, but sa is kept across presses, so ticked
                // suras stay ticked.
                ChooseSuraDialog = new Dialog(ctx);
                ChooseSuraDialog.setContentView(R.layout.sura_list);
                ChooseSuraDialog.setTitle(ctx.getResources().getString(R.string.ChoseSuraLong));

                Button btnSelect = ChooseSuraDialog.findViewById(R.id.btnSuraSelectAll);
                Button btnUnselect = ChooseSuraDialog.findViewById(R.id.btnSuraSelectNone);

                ListView lst = ChooseSuraDialog.findViewById(R.id.lstSuras);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lst.getLayoutParams();
                // The list takes two thirds of the measured frame height, for example 533 with the
                // 800 fallback.
                params.height = 2 * MyHeight / 3;
                lst.setLayoutParams(params);

                Button btnDownload = ChooseSuraDialog.findViewById(R.id.btnDownload);
                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0)
                    {
                        // Recounted from scratch on each press; for example, checked suras with 7
                        // and 286 ayat give 293.
                        AYAT_TOTAL = 0;
                        for (int i = 0; i < sa.suras.size(); i++)
                        {
                            SuraInfo s = sa.suras.get(i);
                            if (s.Checked)
                            {
                                AYAT_TOTAL = AYAT_TOTAL + s.AyatCount;
                            }
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor editor = prefs.edit();
                        // A local lookup of the same storage spinner held in the field. The chosen
                        // location is saved to preferences before any network check, so it is kept
                        // even if nothing downloads.
                        Spinner cmbStorage = findViewById(R.id.cmbStorage);

                        if (IsKitkat) {
                            if(cmbStorage.getSelectedItemPosition() == 0) {
                                DefaultLocation = ctx.getExternalFilesDir(null).getAbsolutePath();
                            }
                            else {
                                DefaultLocation = cmbStorage.getSelectedItem().toString();
                            }
                        }
                        else {
                            DefaultLocation = cmbStorage.getSelectedItem().toString();
                        }

                        editor.putString("DefaultLocation", DefaultLocation);
                        editor.commit();

                        // With no sura checked, nothing starts and no message is shown.
                        if (AYAT_TOTAL != 0)
                        {
                            int connectionStatus = helper.CheckNetworkState(ctx);

                            if (connectionStatus == helper.NETWORK_WIFI) {
                                // CheckCanDownloadAyats either starts the download now or goes
                                // through the permission request first.
                                CheckCanDownloadAyats();
                            }
                            else if (connectionStatus == helper.NETWORK_MOBILE) {

                                if (IsMobileOk) {
                                    CheckCanDownloadAyats();
                                }
                                else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadAyatActivity.this);
                                    alertDialogBuilder.setTitle(R.string.Confirm);
                                    alertDialogBuilder.setMessage(R.string.ConfirmMobileCon);
                                    alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int which)
                                        {
                                            IsMobileOk = true;
                                            dialog.dismiss();
                                            CheckCanDownloadAyats();
                                        }
                                    });

                                    alertDialogBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int which) {
                                            // no action
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                            else if (connectionStatus == helper.NO_NETWORK) {
                                AlertDialog alertDialog = new AlertDialog.Builder(DownloadAyatActivity.this).create();

                                alertDialog.setTitle(R.string.Error);
                                alertDialog.setMessage(getResources().getString(R.string.NoConnection));
                                alertDialog.setCancelable(true);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    }
                });

                btnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0)
                    {
                        int SuraCnt = sa.suras.size();
                        for (int i = 0; i < SuraCnt; i++)
                        {
                            SuraInfo s = sa.suras.get(i);
                            s.Checked = true;
                        }

                        // notifyDataSetChanged redraws the rows so their check boxes show the new
                        // flags.
                        sa.notifyDataSetChanged();
                        SelectedSuraCount = SuraCnt;
                    }
                });

                btnUnselect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int SuraCnt = sa.suras.size();
                        for (int i = 0; i < SuraCnt; i++) {
                            SuraInfo s = sa.suras.get(i);
                            s.Checked = false;
                        }
                        sa.notifyDataSetChanged();
                        SelectedSuraCount = 0;
                    }
                });

                // The click listeners above read sa only when pressed, so creating it here, before
                // the dialog shows, is in time. It is created once and then reused.
                if (sa == null) {
                    ArrayList<SuraInfo> lstSuras = helper.LoadSuraListWithInfo(ctx);
                    sa = new SuraAdapter(ctx, R.layout.sura_row, lstSuras);
                }

                lst.setAdapter(sa);
                ChooseSuraDialog.show();
            }
        });
    }
}
