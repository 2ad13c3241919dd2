package com.zenrotec.memorizequran;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
 * that open the settings and the download screen.
 */
public class MainActivity extends Activity
{
    Helper helper;
    Spinner cmbSura;
    ListView lstAyats;
    ArrayList<AyatInfo> ayats;
    DeviceDimension dimension;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        helper = new Helper();
        helper.ctx = getApplicationContext();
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

        // The list is sized from the measured screen once the first layout pass is done.
        final View lytMain = findViewById(R.id.lytMain);
        lytMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                lytMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                dimension = new DeviceDimension(lytMain.getWidth(), lytMain.getHeight());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lstAyats.getLayoutParams();
                params.width = dimension.LISTVIEW_WIDTH;
                params.leftMargin = dimension.LISTVIEW_LEFT;
                lstAyats.setLayoutParams(params);
            }
        });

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
     * Settings changed on the settings screen show when it returns here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("KeepScreenOn", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LoadAyats();
    }

    // Spinner positions are 0-based, sura numbers start at 1.
    void LoadAyats()
    {
        ayats = helper.LoadAyats(cmbSura.getSelectedItemPosition() + 1, this);
        lstAyats.setAdapter(new AyatAdapter(this, R.layout.ayat_row, ayats));
    }
}
