/*
 * Drives the download screen, opened through the main screen's button as a user would, against
 * real fetches. Suras 1 and 112 are ticked and downloaded, and the landed files are compared with
 * the served folder. A blocked qiraat folder must stop the download with an error. The single-ayat
 * test player must fetch and play the chosen ayat, or show the no-connection alert when there is
 * no Wi-Fi.
 */
package com.zenrotec.memorizequran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadAyatActivityTest {

    /**
     * Going through the button gives the download screen the same intent the main screen builds.
     * App.next fails if some other activity was started.
     */
    static DownloadAyatActivity open() throws Exception {
        MainActivity main = App.launch().get();
        main.findViewById(R.id.btnDownloadQiraat).performClick();
        return App.next(main, DownloadAyatActivity.class);
    }

    /** Ticks only suras 1 and 112 in the "choose suras" dialog and presses Download. */
    static void downloadSuras1And112(DownloadAyatActivity download) {
        download.findViewById(R.id.btnChooseSuraDownload).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Select None clears any default ticks first, so only the two rows clicked below end up
        // ticked.
        dialog.findViewById(R.id.btnSuraSelectNone).performClick();
        ListView lst = dialog.findViewById(R.id.lstSuras);
        // Spinner and list positions are 0-based, so positions 0 and 111 are suras 1 and 112.
        // getView with a null convertView builds a fresh row whose holder's checkbox takes the
        // click.
        for (int position : new int[] {0, 111}) {
            ((SuraAdapter.SuraHolder) lst.getAdapter().getView(position, null, lst).getTag()).chkSuraChecked.performClick();
        }
        dialog.findViewById(R.id.btnDownload).performClick();
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void downloadsEveryServedFileOfTheTickedSurasThenCloses() throws Exception {
        App.wifi(true);
        DownloadAyatActivity download = open();
        downloadSuras1And112(download);
        // Activity.isFinishing turns true once finish is called, which this test takes as the end
        // of a successful download.
        App.await(download::isFinishing);

        assertEquals(download.getString(R.string.DownloadAyatsCompleted), ShadowToast.getTextOfLatestToast());
        // Both listings are sorted because File.list gives no order. After sorting, the arrays
        // must match name for name: every served file landed, and nothing else did.
        String[] served = new File("stubs/qiraat/alafasy").list();
        String[] landed = new File(download.getExternalFilesDir(null), "memorize_quran/qiraat").list();
        Arrays.sort(served);
        Arrays.sort(landed);
        assertArrayEquals(served, landed);
        // The count check catches the case where both folders are empty or unreadable, which would
        // make the arrays match trivially.
        assertEquals(12, landed.length);
    }

    @Test
    public void aFileThatCannotBeWrittenStopsTheDownloadWithAnError() throws Exception {
        App.wifi(true);
        File qiraat = new File(App.context().getExternalFilesDir(null), "memorize_quran/qiraat");
        qiraat.getParentFile().mkdirs();
        // A one-byte plain file sits where the qiraat folder should be, so the folder cannot be
        // created and no downloaded file can be written into it.
        Files.write(qiraat.toPath(), new byte[] {1});
        DownloadAyatActivity download = open();
        downloadSuras1And112(download);
        // The test waits on the progress dialog instead of isFinishing, because on this path the
        // activity is expected to stay open.
        App.await(() -> !download.DownloadProgressDialog.isShowing());

        // Only the fixed opening of the message is checked; the detail inside the parentheses may
        // vary.
        assertTrue(alertMessage().startsWith("An error occurred.\n("));
        // 001000.mp3 (not served) and 001001.mp3, then nothing more
        assertEquals(2, download.DownloadProgressDialog.getProgress());
        assertFalse(download.isFinishing());
    }

    @Test
    public void testPlayFetchesTheChosenAyatAndPlaysIt() throws Exception {
        App.wifi(true);
        // Every media source reports a 1000 ms duration. Playback therefore completes once the
        // main looper has advanced one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DownloadAyatActivity download = open();
        ((Spinner) download.findViewById(R.id.cmbChooseAyatTest)).setSelection(1);
        Button play = download.findViewById(R.id.btnPlayTest);
        play.performClick();
        // The button text flips to Stop at once, before any fetch has finished.
        assertEquals("Stop", play.getText().toString());

        File fetched = new File(download.getFilesDir(), "memorize_quran/test/1_001002.mp3");
        App.await(() -> shadowOf(download.mp).getState() == ShadowMediaPlayer.State.STARTED);
        // The fetched file must hold exactly the served bytes, and the player must have been given
        // that local path as its data source.
        assertEquals("stand-in recitation 001002\n", new String(Files.readAllBytes(fetched.toPath())));
        assertEquals(DataSource.toDataSource(fetched.getPath()), shadowOf(download.mp).getDataSource());

        // Advancing the main looper by the full 1000 ms duration lets playback complete, which
        // must turn the button back to Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void testPlayWithoutConnectionShowsTheAlert() throws Exception {
        App.wifi(false);
        DownloadAyatActivity download = open();
        download.findViewById(R.id.btnPlayTest).performClick();
        assertEquals(download.getString(R.string.NoConnection), alertMessage());
        // With no selection made, the first ayat is the one the test player would fetch, so its
        // file must not have been written.
        assertFalse(new File(download.getFilesDir(), "memorize_quran/test/1_001001.mp3").exists());
    }
}
