package com.zenrotec.memorizequran;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Launcher: a sura chooser and the chosen sura's ayats, each with its checkbox, and the controls
 * that open the settings and the download screen. It starts QurraService, drives it with
 * "ControlState" broadcasts and marks the ayat its "PlayState" broadcasts name.
 */
public class MainActivity extends Activity
{
    private final String PLAY_STATE = "PlayState";
    private final String CONTROL_STATE = "ControlState";
    Intent qurraIntent;
    Helper helper;
    Spinner cmbSura;
    ListView lstAyats;
    ArrayList<AyatInfo> ayats;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        helper = new Helper();
        helper.ctx = getApplicationContext();
        // The language stored on the settings screen applies from the start.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        helper.SetLocale(this, prefs.getString("Language", getResources().getConfiguration().locale.getLanguage()));
        setContentView(R.layout.activity_main);

        cmbSura = findViewById(R.id.cmbSura);
        lstAyats = findViewById(R.id.lstAyats);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.selected_row, helper.LoadSuraList(this));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        cmbSura.setAdapter(adapter);
        cmbSura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                LoadAyats();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The list is sized from the measured screen once the first layout pass is done; the device
        // report, sent until the server has taken one, needs the same sizes.
        final View lytMain = findViewById(R.id.lytMain);
        lytMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                lytMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                DeviceDimension dimension = new DeviceDimension(lytMain.getWidth(), lytMain.getHeight());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lstAyats.getLayoutParams();
                params.width = dimension.LISTVIEW_WIDTH;
                params.leftMargin = dimension.LISTVIEW_LEFT;
                lstAyats.setLayoutParams(params);

                if (!prefs.getString("DeviceInfoOK", "").equals("1")) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    DeviceInfo info = new DeviceInfo();
                    info.ScreenSizeW = metrics.widthPixels;
                    info.ScreenSizeH = metrics.heightPixels;
                    info.LayoutSizeW = lytMain.getWidth();
                    info.LayoutSizeH = lytMain.getHeight();
                    info.Density = metrics.density;
                    info.XDpi = metrics.xdpi;
                    info.YDpi = metrics.ydpi;
                    DeviceInfoTask task = new DeviceInfoTask();
                    task.ctx = getApplicationContext();
                    task.execute(info);
                }
            }
        });

        qurraIntent = new Intent(this, QurraService.class);
        IntentFilter filter = new IntentFilter(PLAY_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(PlayStateReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(PlayStateReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        // Each control's tag is the state it sends.
        findViewById(R.id.btnPlay).setOnClickListener(ControlListener);
        findViewById(R.id.btnPause).setOnClickListener(ControlListener);
        findViewById(R.id.btnContinue).setOnClickListener(ControlListener);
        findViewById(R.id.btnStop).setOnClickListener(ControlListener);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
        findViewById(R.id.btnDownloadQiraat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DownloadAyatActivity.class));
            }
        });
    }

    /**
     * "read" carries the checked ayats' file names in list order.
     */
    View.OnClickListener ControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent control = new Intent(CONTROL_STATE);
            control.putExtra("state", (String) v.getTag());
            if (v.getId() == R.id.btnPlay) {
                ArrayList<String> files = new ArrayList<String>();
                for (AyatInfo ayat : ayats) {
                    if (ayat.Checked)
                        files.add(ayat.toAddress());
                }
                control.putExtra("Ayats", files.toArray(new String[0]));
            }
            control.setPackage(getPackageName());
            sendBroadcast(control);
        }
    };

    /**
     * "playing" marks the ayat whose file is named and scrolls to it; "stopped" clears the mark.
     */
    BroadcastReceiver PlayStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing = "playing".equals(intent.getStringExtra("state"));
            String file = intent.getStringExtra("file");
            for (int i = 0; i < ayats.size(); i++) {
                ayats.get(i).Playing = playing && ayats.get(i).toAddress().equals(file);
                if (ayats.get(i).Playing)
                    lstAyats.smoothScrollToPosition(i);
            }
            ((AyatAdapter) lstAyats.getAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(PlayStateReceiver);
        stopService(qurraIntent);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each start makes the service read again the location a download or a move has stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(qurraIntent);
        else
            startService(qurraIntent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("KeepScreenOn", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Settings changed on the settings screen show when it returns here. The first load comes from
     * the sura chooser's first selection.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        LoadAyats();
    }

    // Spinner positions are 0-based, sura numbers start at 1.
    void LoadAyats()
    {
        ayats = helper.LoadAyats(cmbSura.getSelectedItemPosition() + 1, this);
        lstAyats.setAdapter(new AyatAdapter(this, R.layout.ayat_row, ayats));
    }
}
