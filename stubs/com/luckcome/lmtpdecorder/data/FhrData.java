// Stand-in for the fetal doppler decoder SDK's FhrData (com.luckcome.lmtpdecorder): one decoded data frame (see LMTPDecoder).
package com.luckcome.lmtpdecorder.data;

public class FhrData {
    public int fhr1;
    public int fhr2;
    public int toco;
    public int afm;
    public int fhrSignal;
    public int afmFlag;
    public int fmFlag;
    public int tocoFlag;
    public int devicePower;
    public int isHaveFhr1;
    public int isHaveToco;
    public int isHaveAfm;
}
