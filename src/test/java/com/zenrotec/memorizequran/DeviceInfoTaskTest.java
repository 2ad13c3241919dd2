/*
 * Checks that the first launch sends exactly one well-formed device report and that a later launch
 * sends none. Reports are counted in the devices.txt file under the folder named by the stub.dir
 * system property. The second launch finds DeviceInfoOK already stored as "1", so MainActivity's
 * layout listener skips the report.
 */
package com.zenrotec.memorizequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTaskTest {

    /**
     * Returns the recorded lines for one model, or none while the file does not exist yet. The tab
     * after the model name keeps "report-1" from matching a line for "report-12". The nanoTime
     * model set per test keeps reports from other runs out of the count.
     */
    static List<String> reports(String model) throws Exception {
        File recorded = new File(System.getProperty("stub.dir"), "devices.txt");
        if (!recorded.exists()) {
            return List.of();
        }
        return Files.readAllLines(recorded.toPath()).stream().filter(l -> l.contains("Model=" + model + "\t")).collect(Collectors.toList());
    }

    @Test
    public void theFirstStartReportsTheDeviceOnce() throws Exception {
        String model = "report-" + System.nanoTime();
        ShadowBuild.setModel(model);
        App.launch();
        App.await(() -> "1".equals(PreferenceManager.getDefaultSharedPreferences(App.context()).getString("DeviceInfoOK", "")));
        List<String> sent = reports(model);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).matches("Brand=.*\tModel=.*\tVersion=.*\tScreenW=[1-9]\\d*\tScreenH=[1-9]\\d*\tLayoutW=[1-9]\\d*\tLayoutH=[1-9]\\d*\tDensity=.*"));

        App.launch();
        // This is a fixed pause rather than an await. A wrongly sent second report would change no
        // stored flag to wait on, so the pause gives it time to be recorded.
        Thread.sleep(300);
        assertEquals(1, reports(model).size());
    }
}
