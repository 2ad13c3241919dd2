/*
 * Reports a device description to a web endpoint on a background thread. It builds a GET URL whose
 * query holds the brand, model and Android release, the screen and layout sizes, the density and
 * the DPI values. It then reads the whole response. If the response is exactly "OK", it stores
 * "DeviceInfoOK" = "1" in default shared preferences. The result is false on any exception and
 * true otherwise, including when the response is not "OK".
 */
package com.zenrotec.memorizequran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

//
//  Backend task
//
public class DeviceInfoTask extends AsyncTask<DeviceInfo, Void, Boolean>{

    /**
     * Must be set before execute, because the preference write uses it.
     */
    public Context ctx;

    @Override
    protected Boolean doInBackground(DeviceInfo... params) {
        boolean result = true;

        String AndroidVersion = android.os.Build.VERSION.RELEASE;

        // Only the first argument is read.
        DeviceInfo di = params[0];
        InputStream in = null;
        String details = "http://www.quran-app.example/memorize_quran/devices.php?";
        // Text values are URL-encoded; numbers need no encoding. A null Brand or Model comes back
        // from encode as null and appears as the text "null".
        details += "Brand=" + encode(di.Brand) + "&";
        details += "Model=" + encode(di.Model) + "&";
        details += "Version=" + encode(AndroidVersion) + "&";
        details += "ScreenW=" + String.valueOf(di.ScreenSizeW) + "&";
        details += "ScreenH=" + String.valueOf(di.ScreenSizeH) + "&";
        details += "LayoutW=" + String.valueOf(di.LayoutSizeW) + "&";
        details += "LayoutH=" + String.valueOf(di.LayoutSizeH) + "&";
        details += "Density=" + String.valueOf(di.Density) + "&";
        details += "XDpi=" + String.valueOf(di.XDpi) + "&";
        details += "YDpi=" + String.valueOf(di.YDpi);

        try {
            URL url = new URL(details);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            in = new BufferedInputStream(url.openStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            // Lines are joined without separators, so a reply of "OK" followed by a newline still
            // equals "OK".
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            String rs = total.toString();
            if (rs.equals("OK")){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                editor.putString("DeviceInfoOK", "1");
                editor.commit();
            }

            in.close();
        } catch (Exception e) {
            // Any failure makes the result false, including a malformed URL, a network error or a
            // null ctx during the preference write.
            result = false;
        }

        return result;
    }

    // escapes a value for use in the query string
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 support is required on every Java platform, so the fallback that returns the
            // raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
