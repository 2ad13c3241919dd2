/*
 * Plays the first three ayats of sura 1 through QurraService. It checks the main list's highlight,
 * Stop, an outgoing call and a repeated Play. Robolectric only records startService calls, so
 * setup builds the service from the intent the launch recorded and runs its start command by hand.
 * Play then goes out as the "ControlState" broadcast.
 */
package com.zenrotec.memorizequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecitationTest {
    MainActivity main;
    QurraService service;

    @Before
    public void playFirstThreeAyatsOfSura1() throws Exception {
        File qiraat = new File(Environment.getExternalStorageDirectory(), "memorize_quran/qiraat");
        qiraat.mkdirs();
        // "00100" plus the ayat number gives 001001.mp3 to 001003.mp3. This concatenation only
        // holds for single-digit ayat numbers.
        for (int ayat = 1; ayat <= 3; ayat++) {
            Files.write(new File(qiraat, "00100" + ayat + ".mp3").toPath(), new byte[] {1});
        }
        // With a 1000 ms duration for every source, each ayat completes after one simulated
        // second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The ticks are committed before launch, so the first load checks ayats 1 to 3 and Play
        // sends exactly their three files.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("SelectedAyats", "1,2,3").commit();

        main = App.launch().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(QurraService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(QurraService.class, started).create().startCommand(0, 1).get();

        main.findViewById(R.id.btnPlay).performClick();
        App.idle();
        assertTrue(service.mpCurrent.isPlaying());
    }

    int colourOfRow(int position) {
        ListView lst = main.findViewById(R.id.lstAyats);
        return ((TextView) lst.getAdapter().getView(position, null, lst).findViewById(R.id.txtAyatNo)).getCurrentTextColor();
    }

    @Test
    public void playsTheTickedAyatsInTurnAndStops() {
        // Cyan marks the row of the playing ayat, and white marks the others.
        assertEquals(Color.CYAN, colourOfRow(0));
        assertEquals(Color.WHITE, colourOfRow(1));

        // One second lets the first clip complete, so the mark must move to the second row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(main.ayats.get(0).Playing);
        assertEquals(Color.CYAN, colourOfRow(1));

        main.findViewById(R.id.btnStop).performClick();
        App.idle();
        for (AyatInfo ayat : main.ayats) {
            assertFalse(ayat.Playing);
        }
    }

    @Test
    public void anOutgoingCallStopsPlayback() {
        // The shadow is taken before the broadcast, because mpCurrent may point to another player
        // afterwards.
        ShadowMediaPlayer player = shadowOf(service.mpCurrent);
        main.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        App.idle();
        // END is the shadow's state after release, so the call must have released the player, not
        // just paused it.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(main.ayats.get(0).Playing);
    }

    @Test
    public void playingAgainReleasesTheEarlierPlayers() {
        ShadowMediaPlayer first = shadowOf(service.mpCurrent);
        main.findViewById(R.id.btnPlay).performClick();
        App.idle();
        // A second Play must release the player the first one started before starting a new one.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertTrue(service.mpCurrent.isPlaying());
    }

    @Test
    public void aCallStopsTheSecondPlayerAndPlayGoesOnFromTheLastAyat() {
        // After one second the second ayat is the one playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowMediaPlayer second = shadowOf(service.mpCurrent);
        main.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        App.idle();
        assertEquals(ShadowMediaPlayer.State.END, second.getState());

        // The final assertion expects the third ayat (index 2) to play after the last call and
        // Play, not the first ayat.
        main.findViewById(R.id.btnPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        main.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        main.findViewById(R.id.btnPlay).performClick();
        App.idle();
        assertTrue(service.mpCurrent.isPlaying());
        assertTrue(main.ayats.get(2).Playing);
    }
}
