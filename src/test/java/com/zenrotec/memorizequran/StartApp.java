/*
 * Prints the main screen instead of asserting anything. It launches the app and selects the sura
 * named by the sura system property, with sura 1 as the default. It then prints the title, the
 * chosen sura and up to five rows, each with its tick mark, ayat number, page and text.
 */
package com.zenrotec.memorizequran;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher entry and prints what the main screen shows (README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = App.launch().get();
        Spinner cmbSura = main.findViewById(R.id.cmbSura);
        // Sura numbers are 1-based and spinner positions are 0-based, so -Dsura=2 selects position
        // 1.
        cmbSura.setSelection(Integer.getInteger("sura", 1) - 1);
        App.idle();
        ListView lst = main.findViewById(R.id.lstAyats);
        System.out.println(main.getTitle() + ": " + cmbSura.getSelectedItem());
        // Math.min keeps the loop within the list for any sura with fewer than five ayats.
        for (int i = 0; i < Math.min(5, lst.getCount()); i++) {
            View row = lst.getAdapter().getView(i, null, lst);
            AyatAdapter.AyatHolder holder = (AyatAdapter.AyatHolder) row.getTag();
            System.out.println((holder.chkChecked.isChecked() ? "[x] " : "[ ] ") + holder.txtAyatNo.getText()
                    + " | " + holder.txtPageNo.getText() + " | " + holder.txtAyatBody.getText());
        }
    }
}
