/*
 * Changes settings through the real preference rows of the settings screen. The main screen is
 * then cycled through stop and restart so that onRestart reloads the ayats and onResume reapplies
 * KeepScreenOn. The tests cover the screen-on flag, font size, hiding ayat text and the stored
 * language. A location change must also move the downloaded files to the public Downloads folder,
 * where Play must then find them.
 */
package com.zenrotec.memorizequran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The idle lets the settings screen finish building its preference list before rows are
     * searched.
     */
    static SettingActivity open(MainActivity main) {
        main.findViewById(R.id.btnSettings).performClick();
        SettingActivity settings = App.next(main, SettingActivity.class);
        App.idle();
        return settings;
    }

    /** Clicks the preference's row; a list preference then takes the entry at the given index. */
    static void choose(SettingActivity settings, String key, int entry) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The list can hold other items besides preferences, hence the instanceof check before
            // comparing keys.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                // With entry -1 only the row is clicked, which toggles a checkbox preference such
                // as KeepScreenOn without a dialog.
                if (entry >= 0) {
                    App.idle();
                    // A list preference opens a single-choice dialog, and clicking an item stores
                    // that entry's value.
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
                    App.idle();
                }
                return;
            }
        }
        // The key was not found among the rows.
        throw new AssertionError(key);
    }

    /** The first row the main screen shows. */
    static View firstRow(MainActivity main) {
        App.idle();
        // getChildAt reads a row the list has actually laid out, so it shows what the reloaded
        // screen displays. A fresh getView would not show that.
        return ((ListView) main.findViewById(R.id.lstAyats)).getChildAt(0);
    }

    /** Hands each service start the main screen made to the running service, as the system would. */
    static void deliverStarts(MainActivity main, QurraService service) {
        // Robolectric only queues startService calls. This loop drains the queue until it is
        // empty, so each recorded start reaches the one service in order.
        for (Intent started; (started = shadowOf(main).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 1);
        }
    }

    @Test
    public void changedSettingsShowOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity main = controller.get();
        SettingActivity settings = open(main);
        // KeepScreenOn is read as true when unset, so one toggle turns it off.
        choose(settings, "KeepScreenOn", -1);
        // The third font size entry is expected to show as 40 px text, since TextView.getTextSize
        // returns pixels.
        choose(settings, "quran_font_size", 2);
        settings.onBackPressed();
        // The stop-and-restart cycle runs onRestart, which reloads the list with the new settings.
        // It also runs onResume, which applies KeepScreenOn.
        controller.pause().stop().restart().start().resume();
        // The flag bit must be cleared from the window attributes.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(40f, ((TextView) firstRow(main).findViewById(R.id.txtAyatBody)).getTextSize(), 0f);

        settings = open(main);
        // One toggle of DisplayAyats must hide the ayat text in the reloaded rows.
        choose(settings, "DisplayAyats", -1);
        settings.onBackPressed();
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, firstRow(main).findViewById(R.id.txtAyatBody).getVisibility());
    }

    @Test
    public void theStoredLanguageAppliesAtStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("Language", "TR").commit();
        // The stored value is upper case, but java.util.Locale lowercases language codes, so "tr"
        // is expected.
        assertEquals("tr", App.launch().get().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void choosingAnotherLocationMovesTheDownloads() throws Exception {
        String appDirectory = App.context().getExternalFilesDir(null).getAbsolutePath();
        // Storing the app's external files folder as the location makes the two files written
        // below the ones to be moved.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("DefaultLocation", appDirectory).commit();
        File from = new File(appDirectory + "/memorize_quran/qiraat/");
        from.mkdirs();
        Files.write(new File(from, "001001.mp3").toPath(), new byte[] {1});
        Files.write(new File(from, "001002.mp3").toPath(), new byte[] {2});

        ActivityController<MainActivity> controller = App.launch();
        MainActivity main = controller.get();
        QurraService service = Robolectric.buildService(QurraService.class).create().get();
        // Delivering the launch's start lets the service read the old location before the setting
        // changes.
        deliverStarts(main, service);
        SettingActivity settings = open(main);
        // Entry 1 is expected to be the public Downloads folder, as the target path below shows.
        choose(settings, "DefaultLocation", 1);
        File to = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memorize_quran/qiraat");
        // The move finishes asynchronously, so the test polls for both files.
        App.await(() -> new File(to, "001001.mp3").exists() && new File(to, "001002.mp3").exists());
        // The content check shows the file was moved with its bytes, not recreated empty.
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(to, "001002.mp3").toPath()));
        assertArrayEquals(new String[0], from.list());
        // The target is Downloads/memorize_quran/qiraat, so its grandparent, the Downloads folder
        // itself, is what must be stored as the new location.
        assertEquals(to.getParentFile().getParent(), PreferenceManager.getDefaultSharedPreferences(settings).getString("DefaultLocation", null));

        // Back on the main screen, Play reads the moved files.
        settings.onBackPressed();
        controller.pause().stop().restart().start().resume();
        // onResume started the service again. Delivering that start is what makes the service read
        // the new location before Play is pressed.
        deliverStarts(main, service);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        main.findViewById(R.id.btnPlay).performClick();
        App.idle();
        assertTrue(service.mpCurrent != null && service.mpCurrent.isPlaying());
        assertTrue(main.ayats.get(0).Playing);
    }
}
