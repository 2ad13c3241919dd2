/*
 * Holds one sura's number, name, ayat count, revelation place code, sent order and selection flag;
 * the five-argument constructor sets Checked to false, while the empty constructor leaves it null.
 */
package com.zenrotec.memorizequran;

public class SuraInfo 
{
	public int SuraNumber;
	public String SuraName;
	public int AyatCount;
	public String Location;
	public int SentOrder;
	public Boolean Checked;
	public SuraInfo() { }
 
    public SuraInfo
    (
          int SuraNumber,
          String SuraName, 
          int AyatCount, 
          String Location,
          int SentOrder
          
    )
    {
          this.SuraNumber = SuraNumber;
          this.SuraName = SuraName;
          this.AyatCount = AyatCount;
          this.Location = Location;
          this.SentOrder = SentOrder;
          this.Checked = false;
    }
}
