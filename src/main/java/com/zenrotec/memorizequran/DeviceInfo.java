/*
 * Carries screen, layout and density figures, which stay zero until a caller sets them, together
 * with the device brand and model taken from Build.
 */
package com.zenrotec.memorizequran;

public class DeviceInfo {
    int ScreenSizeW = 0;
    int ScreenSizeH = 0;
    int LayoutSizeW = 0;
    int LayoutSizeH = 0;
    float Density = 0;
    float XDpi = 0;
    float YDpi = 0;

    String Brand = android.os.Build.BRAND;
    String Model = android.os.Build.MODEL;
    String AndroidBuild = "";

    /**
     * Joins brand and model with a single space, read fresh from Build rather than from the
     * fields.
     */
    public String GetDeviceModel(){
        String manufacturer = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;

        return manufacturer + " " + model;
    }
};
