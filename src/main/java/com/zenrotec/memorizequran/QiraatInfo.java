/*
 * Plain holder pairing a name with an address string.
 */
package com.zenrotec.memorizequran;

public class QiraatInfo {
    public String Name;
    public String Address;
}
