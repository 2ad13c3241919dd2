/*
 * Holds one ayat's sura, ayat and page numbers, its text and Arabic number string, and the Checked
 * and Playing flags read by the list adapter. The five-argument constructor sets both strings to
 * "", while the no-argument constructor leaves them null. toAddress derives the recording's file
 * name from the two numbers.
 */
package com.zenrotec.memorizequran;

//
//  Ayat info
//
public class AyatInfo{
    public int SuraNumber;
    public int AyatNumber;
    public String AyatNumberArabic;
    public int PageNumber;
    public String Text;
    public boolean Checked;
    public boolean Playing;

    public AyatInfo() {
    }

    public AyatInfo(int _SuraNumber, int _AyatNumber, int _PageNumber, boolean _Checked, boolean _Playing) {
        this.SuraNumber = _SuraNumber;
        this.AyatNumber = _AyatNumber;
        this.PageNumber = _PageNumber;
        this.Checked = _Checked;
        this.Playing = _Playing;
        this.Text = "";
        this.AyatNumberArabic = "";
    }

    public AyatInfo(int _SuraNumber, int _AyatNumber, int _PageNumber, String _Text, String _AyatNumberArabic, boolean _Checked, boolean _Playing) {
        this.SuraNumber = _SuraNumber;
        this.AyatNumber = _AyatNumber;
        this.PageNumber = _PageNumber;
        this.Text = _Text;
        this.AyatNumberArabic = _AyatNumberArabic;
        this.Checked = _Checked;
        this.Playing = _Playing;
    }

    /**
     * Each number is zero-padded to three digits: sura 2, ayat 255 gives "002255.mp3". A number
     * above 999 simply widens its part.
     */
    public String toAddress(){
        return String.format("%03d", SuraNumber) + String.format("%03d", AyatNumber) + ".mp3";
    }
}
