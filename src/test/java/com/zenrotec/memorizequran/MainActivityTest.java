/*
 * Checks the sura chooser's 114 entries and the rows shown for a chosen sura. It also checks that
 * ticks are stored in SelectedAyats as ayat numbers and reapplied when the next sura loads.
 */
package com.zenrotec.memorizequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each call builds a fresh row with a null convertView, so the checkbox reflects the adapter's
     * data rather than a recycled view.
     */
    static CheckBox checkBox(ListView lst, int position) {
        View row = lst.getAdapter().getView(position, null, lst);
        return ((AyatAdapter.AyatHolder) row.getTag()).chkChecked;
    }

    @Test
    public void listsSurasAndTheChosenSurasAyats() throws Exception {
        MainActivity main = App.launch().get();
        Spinner cmbSura = main.findViewById(R.id.cmbSura);
        assertEquals(114, cmbSura.getCount());
        // Position 1 is sura 2, because MainActivity adds 1 to the spinner position.
        assertEquals("2. Al-Baqarah (286 ayats)", cmbSura.getItemAtPosition(1));

        cmbSura.setSelection(1);
        App.idle();
        ListView lst = main.findViewById(R.id.lstAyats);
        assertEquals(286, lst.getCount());
        View row = lst.getAdapter().getView(254, null, lst);
        assertEquals("Ayat 255", App.text(row, R.id.txtAyatNo));
        assertEquals("Page 42", App.text(row, R.id.txtPageNo));
        assertTrue(App.text(row, R.id.txtAyatBody).startsWith("ٱللَّهُ لَآ إِلَٰهَ"));
    }

    @Test
    public void tickedAyatsAreStoredAndCheckedOnTheNextLoad() throws Exception {
        MainActivity main = App.launch().get();
        ListView lst = main.findViewById(R.id.lstAyats);
        // Sura 1 is the chooser's first selection, and each of its 7 ayats starts ticked.
        assertEquals(7, lst.getCount());
        for (int i = 0; i < 7; i++) {
            assertTrue(checkBox(lst, i).isChecked());
        }
        for (int i : new int[] {0, 1, 3, 4, 5}) {
            // Unticking positions 0, 1, 3, 4 and 5 leaves ayats 3 and 7 ticked, hence the stored
            // "3,7".
            checkBox(lst, i).performClick();
        }
        assertEquals("3,7", PreferenceManager.getDefaultSharedPreferences(main).getString("SelectedAyats", ""));

        ((Spinner) main.findViewById(R.id.cmbSura)).setSelection(1);
        App.idle();
        for (int i = 0; i < 10; i++) {
            // The stored numbers apply to the next sura too: positions 2 and 6, which are ayats 3
            // and 7 of sura 2, come up ticked and the rest do not.
            assertEquals(i == 2 || i == 6, checkBox(lst, i).isChecked());
        }
        assertFalse(checkBox(lst, 285).isChecked());
    }
}
