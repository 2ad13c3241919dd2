/*
 * Shared utilities for the app: runtime permission checks, storage path discovery, network-state
 * probing, and loading sura and ayat lists from XML assets, plus locale switching and HTTPS
 * downloads. The permission checks start a system request for anything missing and report only
 * whether it was already granted. LoadAyats reads the text folder and ayat selection from default
 * shared preferences and stores the folder in QURANIC_TEXT_PATH. DownloadFile relies on the ctx
 * field and on CheckNetworkState, so ctx must be assigned before calling it.
 */
package com.zenrotec.memorizequran;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Most members are instance methods, so callers create a Helper; only the permission checks,
 * request codes, package name and permission arrays are static.
 */
public class Helper {

    /**
     * Request codes passed to requestPermissions; the activity's permission-result callback
     * receives the same value to tell which request finished.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 200;
    public static final int REQUEST_AUDIO = 201;
    public static final int PERMISSION_READ_STATE = 220;
    public static final String PACKAGE_NAME = "com.zenrotec.memorizequran";
    public final String AYATS_PATH = "/memorize_quran/qiraat/";
    public Context ctx;
    /**
     * Return values of CheckNetworkState; Wi-Fi is tested first, so it wins when both networks are
     * connected.
     */
    public final int NO_NETWORK = 0;
    public final int NETWORK_WIFI = 1;
    public final int NETWORK_MOBILE = 2;
    public final String PREFS_NAME = "settings";
    /**
     * Assigned by LoadAyats from the ayats_path preference; empty until the first LoadAyats call
     * on this instance.
     */
    public String QURANIC_TEXT_PATH = "";
    public final int NOTIFICATION_ID = 6666;
    public final int FILE_NOTIFICATION_ID = 1299;
    /**
     * Evaluated once per Helper instance; IsKitkat decides whether getStorageDirectories puts an
     * empty entry first.
     */
    public boolean IsKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public boolean IsMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Returns true when the needed permission is already held or the API level is below 23, where
     * no runtime check is made. Otherwise it starts the system request and returns false at once,
     * so the caller must act on the outcome in its permission-result callback using REQUEST_AUDIO
     * or REQUEST_EXTERNAL_STORAGE. From API 33 only READ_MEDIA_AUDIO is checked.
     */
    public static Boolean VerifyStoragePermissions(Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_AUDIO_TIRAMISU, REQUEST_AUDIO);
                return false;
            }
            return true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                return false;
            }
            return true;
        }
        else
            return true;
    }
    /**
     * Same pattern for READ_PHONE_STATE with code PERMISSION_READ_STATE: false means a request has
     * just been started, not that it was refused.
     */
    public static Boolean VerifyPhonePermissions(Activity activity)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_STATE);
                return false;
            }
            return true;
        }
        else
            return true;
    }
    /**
     * Builds candidate storage roots. Below API 33 it scans /proc/mounts, where each line holds
     * device, mount point, type and options separated by spaces, and keeps mount points equal to
     * the primary external storage path or coming from /dev/block/vold without any excluded
     * marker, then remaps and sorts them. From API 33 it returns the public Downloads folder. Any
     * exception leaves the result null.
     */
    public String[] getStorageDirectories() {
        // Final set of paths
        String[] dirs = null;
        BufferedReader bufReader = null;
        try {

        ArrayList<String> rv = new ArrayList<String>();
        // All lines of /proc/mounts
        ArrayList<String> mountedPaths = new ArrayList<String>();
        int cnt =0;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
        {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            boolean extstor = false;
            while ((line = bufReader.readLine()) != null) {
                mountedPaths.add(line);
                // Only lines mentioning vfat, sdcardfs or /mnt are examined here; every line is
                // still kept in mountedPaths for the remapping pass below.
                if (line.contains("vfat") || line.contains("sdcardfs") || line.contains("/mnt")) {
                    Log.d("MountScan", line);
                    final StringTokenizer tokens = new StringTokenizer(line, " ");
                    // The first token is the device and the second the mount point, e.g.
                    // "/mnt/runtime/default/emulated /storage/emulated sdcardfs rw 0 0" yields
                    // /storage/emulated.
                    tokens.nextToken();
                    // device
                    String mount_point = tokens.nextToken();
                    // mount point
                    if (mount_point.equals(Environment.getExternalStorageDirectory().getPath())) {
                        rv.add(mount_point);
                    }

                    // extstor records whether the primary storage path appeared as a mount point;
                    // if not, its absolute path is appended after the scan.
                    if (mount_point.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        extstor = true;
                    }

                    // Find devices mounted more manually that have the correct permissions
                    if (line.contains("/dev/block/vold")) {
                        // are these devices mounted with the right options?
                        if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs") && !line.contains("knox")) {
                            rv.add(mount_point);
                        }
                    }
                }
            }

            // For each collected path, a mount line beginning with that path and not under
            // /mnt/runtime/ replaces that path's own entry with its mount point.
            for(String s:rv) //get full permissive path
            {
                // A raw line matches when its first s.length() characters equal s; set is allowed
                // inside the loop over rv because it does not change the list's size.
                for(String m: mountedPaths)
                {
                    String microline = m.substring(0,s.length());
                    if(!microline.equals(s))
                        continue;
                    if(!m.contains("/mnt/runtime/"))
                    {
                        final StringTokenizer tokens = new StringTokenizer(m, " ");
                        tokens.nextToken();
                        // device
                        String mount_point = tokens.nextToken();
                        try {
                            // After s has been replaced, indexOf returns -1 on later matches and
                            // the resulting exception is swallowed, so only the first qualifying
                            // line changes the entry.
                            rv.set(rv.indexOf(s), mount_point);
                        }
                        catch(Exception ex)
                        {}
                        cnt++;
                        continue;
                    }
                }
                cnt=0;
            }

            // Sorting is case-insensitive and happens before the KitKat empty slot is added, so
            // that slot stays first.
            if (!extstor)
                rv.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Sort by path
            Collections.sort(rv, String.CASE_INSENSITIVE_ORDER);
        }
        else //Android 13
        {
            // No mount scan from API 33; the list holds just the public Downloads directory.
            mountedPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            rv = mountedPaths;
        }

        // From KitKat the result has rv.size()+1 entries with the paths shifted by one, e.g. two
        // paths give ["", p1, p2]; earlier levels get the paths alone.
        if (IsKitkat)
        {
            dirs = new String[rv.size()+1];
            dirs[0]="";
            for (cnt=0; cnt < rv.size(); cnt++) {
                dirs[cnt+1] = rv.get(cnt);
            }
        }
        else
        {
            dirs = new String[rv.size()];
            for (cnt = 0; cnt < rv.size(); cnt++) {
                dirs[cnt] = rv.get(cnt);
            }
        }

}
        catch (FileNotFoundException ex) {
            ex.getMessage();
           }
        catch (IOException ex) {
            ex.getMessage();
        }
        catch (Throwable ex) {
        }
        finally {
            // The reader is null on API 33 and later, where no mount file is opened, so close runs
            // only when the scan started.
            try {
                if (bufReader != null)
                    bufReader.close();
            } catch (IOException ex) {
                ex.getMessage();
            }
        }
        return dirs;
    }

    /**
     * Returns NETWORK_WIFI if Wi-Fi is connected, else NETWORK_MOBILE if mobile data is, else
     * NO_NETWORK; a null NetworkInfo for either type counts as not connected.
     */
    public int CheckNetworkState(Context context)
    {
        int NetState = NO_NETWORK;
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileData = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(networkInfo != null && networkInfo.isConnected())
            NetState= NETWORK_WIFI;
        else if(mobileData != null && mobileData.isConnected())
            NetState= NETWORK_MOBILE;
        return  NetState;
    }

    /**
     * Builds one display string per element child of the root of assets/sura_index.xml, in
     * document order, with the name from the nm_ attribute for R.string.LangCode, falling back to
     * nm_en. Example: id="2", ac="286", name N gives "2. N (286 " + Ayats5 text + ")"; counts
     * below 5 use R.string.Ayats. Fewer than 114 elements leave trailing nulls; more overflow the
     * array, and any failure is rethrown as RuntimeException.
     */
    public String[] LoadSuraList(Context ct)
    {
        String[] list = new String[114];
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            InputStream fl = ct.getAssets().open("sura_index.xml");
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fl);
            fl.close();
            Element docEle = doc.getDocumentElement();
            NodeList nl = docEle.getChildNodes();
            Log.i("items cnt",String.valueOf(nl.getLength()));
            int cnt = 0;
            for(int i=0;i<nl.getLength(); i++)
            {
                Node n= nl.item(i);
                if(n.getNodeType()==Node.ELEMENT_NODE)
                {
                    Element el = (Element)n;
                    String item = ct.getResources().getString(R.string.LangCode);
                    String SuraName = "";
                    if (el.hasAttribute("nm_" + item))
                        SuraName = el.getAttribute("nm_" + item);
                    else
                        SuraName = el.getAttribute("nm_en");
                    // Parsing then reformatting id drops leading zeros, so id="002" is shown as 2.
                    list[cnt] = String.format("%d",Integer.parseInt(el.getAttribute("id")))+". "+SuraName
                            +" ("+String.format("%d",Integer.parseInt(el.getAttribute("ac")))+" "+(Integer.parseInt(el.getAttribute("ac"))>=5
                            ?ct.getResources().getString(R.string.Ayats5):ct.getResources().getString(R.string.Ayats)) +")";
                    cnt++;
                }
            }
            return list;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the same asset as LoadSuraList but returns one SuraInfo per element, copying id, the
     * localized name with the same nm_en fallback, l, so and ac, with every entry checked. The
     * list has no fixed size. A missing numeric attribute yields an empty string, which parseInt
     * rejects, surfacing as a RuntimeException.
     */
    public ArrayList<SuraInfo> LoadSuraListWithInfo(Context ct)
    {
        ArrayList<SuraInfo> newlist = new ArrayList<>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            InputStream fl = ct.getAssets().open("sura_index.xml");
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fl);
            fl.close();
            Element docEle = doc.getDocumentElement();
            NodeList nl = docEle.getChildNodes();
            Log.i("items cnt",String.valueOf(nl.getLength()));
            for(int i=0;i<nl.getLength(); i++)
            {
                Node n= nl.item(i);
                if(n.getNodeType()==Node.ELEMENT_NODE)
                {
                    Element el = (Element)n;
                    String item = ct.getResources().getString(R.string.LangCode);
                    String SuraName = "";
                    if (el.hasAttribute("nm_" + item))
                        SuraName = el.getAttribute("nm_" + item);
                    else
                        SuraName = el.getAttribute("nm_en");
                    SuraInfo sinfo = new SuraInfo();
                    sinfo.SuraNumber = Integer.parseInt(el.getAttribute("id"));
                    sinfo.SuraName = SuraName;
                    sinfo.Location = el.getAttribute("l");
                    sinfo.SentOrder = Integer.parseInt(el.getAttribute("so"));
                    sinfo.AyatCount = Integer.parseInt(el.getAttribute("ac"));
                    sinfo.Checked = true;
                    newlist.add(sinfo);
                }
            }
            return newlist;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loads assets/ayats_path/sura.xml into AyatInfo objects in document order. SelectedAyats is a
     * comma-separated list of ayat numbers: when non-empty an ayat is checked only if its index
     * appears there as an exact string, e.g. "1,5,7" checks ayats 1, 5 and 7; when empty every
     * ayat is checked. The selection holds no sura number, so it applies to whichever sura is
     * loaded.
     */
    public ArrayList<AyatInfo> LoadAyats(int sura, Context ct)
    {
        AssetManager assetManager =  ct.getAssets();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ct);
        QURANIC_TEXT_PATH = settings.getString("ayats_path","quran-diyanet");
        String SelectedAyats =  settings.getString("SelectedAyats","");
        String[] SelectedAyatList = null;
        if(!SelectedAyats.equals(""))
            SelectedAyatList = SelectedAyats.split(",");
        // Example: sura 2 with the default folder gives quran-diyanet/2.xml; the number is not
        // zero-padded here.
        String fname=QURANIC_TEXT_PATH+"/"+String.valueOf(sura)+".xml";
        ArrayList<AyatInfo> newlist = new ArrayList<>();
        newlist.clear();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            InputStream fl = assetManager.open(fname);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fl);
            fl.close();
            Element docEle = doc.getDocumentElement();
            NodeList nl = docEle.getChildNodes();
            Log.i("items cnt",String.valueOf(nl.getLength()));
            for(int i=0;i<nl.getLength(); i++)
            {
                Node n= nl.item(i);
                if(n.getNodeType()==Node.ELEMENT_NODE)
                {
                    Element el = (Element)n;
                    AyatInfo info = new AyatInfo();
                    info.AyatNumber = Integer.parseInt(el.getAttribute("index"));
                    info.SuraNumber = Integer.parseInt(el.getAttribute("sn"));
                    info.PageNumber = Integer.parseInt(el.getAttribute("pg"));
                    info.Text = el.getAttribute("text");
                    info.AyatNumberArabic =  el.getAttribute("index-ar");
                    if(!SelectedAyats.equals(""))
                        info.Checked  = Arrays.asList(SelectedAyatList).contains(String.valueOf(info.AyatNumber));
                    else
                        info.Checked = true;

                    info.Playing = false;
                    newlist.add(info);
                }
            }
            return newlist;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Left-pads to three digits: 7 gives "007", 42 gives "042", 114 gives "114"; 1000 and above
     * come out unchanged, and a negative takes the first branch, so -3 gives "00-3".
     */
    public String FillZeros(int number)
    {
        String result = "";
        if(number<10)
            result = "00"+String.valueOf(number);
        else if(number>9 && number<100)
            result = "0"+String.valueOf(number);
        else
            result = String.valueOf(number);
        return  result;
    }

    /**
     * With isReplace, an existing regular file at dst is deleted first while a directory there is
     * left alone. The empty string is returned whenever renameTo returns without throwing,
     * whatever its boolean result; a message is returned only for an exception.
     */
    public String MoveFile (String src, String dst,boolean isReplace)
    {
        File source = new File(src);
        File destination = new File(dst);
        if(isReplace)
        {
            if(destination.exists() && !destination.isDirectory())
                destination.delete();
        }
        try {
            source.renameTo(destination);
            return "";
        }
        catch(Exception ex)
        {
            return ex.getMessage();
        }
    }
    /**
     * Downloads urlStr over HTTPS into outpath.tmp under a partial wake lock and renames it onto
     * outpath only after the copy ends. Returns an empty string on success, when outpath exists
     * and replace is false, and on a 404. On any exception it releases the lock, deletes the temp
     * file and returns the exception message, leaving outpath untouched.
     */
    public String DownloadFile(String urlStr,String outpath,boolean replace)
    {
        String fileName = "";
        Log.e("Remote:",urlStr);
        PowerManager powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MemorizeQuran:download");
        wakeLock.acquire();
        // mkdirs creates outpath itself as a directory with its parents; the check below deletes
        // that leaf so only the parent folders remain. An existing file at outpath is not a
        // directory and is kept.
        File fl = new File(outpath) ;
        try
        {
            fl.mkdirs();
        }
        catch (Exception ex)
        {}
        if(fl.isDirectory())
            fl.delete();
        File tmpFile = new File(outpath+".tmp");
        try
        {
            tmpFile.setReadable(true,false);
            tmpFile.setWritable(true,false);
        }
        catch(Exception ex)
        {}

        try {
         // An existing target with replace false returns before any network use; otherwise a
         // leftover .tmp from an earlier attempt is removed.
         if (fl.exists() && !replace)
         {
             fileName = "";
             wakeLock.release();
             return fileName;
         }
         else if(tmpFile.exists())
            tmpFile.delete();

         // Waits up to two seconds, re-checking once a second, for a network; the download is
         // attempted even if none appears.
         int networkstate = CheckNetworkState(ctx);
             for(int i=0;i<2;i++)
            {
                if(networkstate==NO_NETWORK)
                {
                    Thread.sleep(1000);
                    networkstate = CheckNetworkState(ctx);
                }
                else
                    break;
            }

            URL url = new URL(urlStr);
            InputStream in;
            OutputStream out;
            // The cast requires an https URL; an http URL makes it throw, which ends in the catch
            // and returns that message.
            HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
            HttpsURLConnection.setFollowRedirects(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();
            int respCode = urlConnection.getResponseCode();
            // Only a 404 returns early; the body is then read through url.openStream, a connection
            // separate from urlConnection.
            if(respCode==404)
            {
                fileName="";
                wakeLock.release();
                return fileName;
            }

            in = new BufferedInputStream(url.openStream());
            out = new FileOutputStream(outpath + ".tmp");
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int i;

            while ((i = in.read(buffer)) != -1) {

                out.write(buffer, 0, i);

            }

            out.flush();
            out.close();
            in.close();
            fileName = "";
            // outpath receives the data only here, after both streams are closed.
            tmpFile.renameTo(fl);
            wakeLock.release();
            return fileName;
        }
        catch (Exception ex)
        {try
        {
        wakeLock.release();
        tmpFile.delete();
        }
        catch (Exception exx)
        {
            exx.getMessage();
        }
            return ex.getMessage();
        }
    }

    /**
     * Sets the lower-cased language on the resources' configuration and applies it with
     * updateConfiguration, so later lookups through these resources, such as R.string.LangCode in
     * the sura loaders, use it. Failures are ignored.
     */
    public void SetLocale(Context ctx, String language)
    {
        try {
            Resources res = ctx.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // API 17 and later use setLocale; older levels assign the public locale field.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
                conf.setLocale(new Locale(language.toLowerCase()));
            else
                conf.locale = new Locale(language.toLowerCase());
            res.updateConfiguration(conf, dm);
        }
        catch(Exception ex)
        {
            ex.getMessage();
        }
    }

    /**
     * The new default socket factory applies to every HttpsURLConnection created afterwards in the
     * process, including those in DownloadFile; on failure the previous default stays in place.
     */
    public void UseDefaultTrustManagers() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());


        } catch (Exception e) {
        }
    }


    /**
     * Requested together on API 23 to 32, though only the write permission is checked before
     * asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Requested on API 33 and later, where READ_MEDIA_AUDIO is the only permission checked.
     */
    private static String[] PERMISSIONS_AUDIO_TIRAMISU = {
            Manifest.permission.READ_MEDIA_AUDIO
    };
}
