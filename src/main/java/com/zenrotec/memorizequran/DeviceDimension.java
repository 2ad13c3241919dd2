/*
 * Derives layout sizes in pixels from a client width and height using fixed fractions. All of them
 * are computed once in the constructor into public fields that callers read directly. Each (int)
 * cast truncates toward zero.
 */
package com.zenrotec.memorizequran;

public class DeviceDimension {
    public int CLIENT_WIDTH;
    public int CLIENT_HEIGHT;

    public int LISTVIEW_LEFT;
    public int LISTVIEW_TOP;
    public int BUTTON_WIDTH;
    public int BUTTON_HEIGHT;
    public int BUTTON_BOTTOM_SPACE;
    /**
     * The constructor never sets this, so it stays 0.
     */
    public int TOP_BAND_HEIGHT = 0;

    public int SPACE_FROM_QURAN;

    public int SURA_INFO_TOP;
    public int IMAGE_BUTTON_WIDTH;
    public int BOTTOM_BAR_HEIGHT;
    public int LISTVIEW_WIDTH;
    public int LISTVIEW_HEIGHT;

    public DeviceDimension(int Width, int Height){
        CLIENT_WIDTH = Width;
        CLIENT_HEIGHT = Height;
        LISTVIEW_LEFT = (int)(CLIENT_WIDTH * 0.047f);
        LISTVIEW_TOP = (int)(CLIENT_HEIGHT * 0.167f);
        // With width 1000, LISTVIEW_LEFT is 47 and BUTTON_WIDTH = 1000 - (141 + 520) = 339.
        BUTTON_WIDTH = CLIENT_WIDTH - (3 * LISTVIEW_LEFT + (int)(CLIENT_WIDTH * 0.52f));
        BUTTON_HEIGHT = (int)(CLIENT_HEIGHT * 0.074f);
        // The factor is 0, so this is always 0.
        BUTTON_BOTTOM_SPACE = (int)(CLIENT_HEIGHT * 0.00f);
        SPACE_FROM_QURAN = (int)(CLIENT_HEIGHT * 0.28f);
        SURA_INFO_TOP = (int)(CLIENT_HEIGHT * 0.036f);
        IMAGE_BUTTON_WIDTH = (int)(CLIENT_WIDTH * 0.175f);
        BOTTOM_BAR_HEIGHT = (int)(CLIENT_HEIGHT * 0.088f);
        LISTVIEW_WIDTH = (int)(CLIENT_WIDTH * 0.904f);
        LISTVIEW_HEIGHT = (int)(CLIENT_HEIGHT * 0.713f);

    }
};
