/*
 * Version setting codes: ALL is 0, then the four numbered versions follow as 1 to 4 in ascending
 * order.
 */
package com.zenveza.gmanrainy.emuithemestore.consts;

public class EmuiVersionSettings {
    public final static int ALL      = 0;
    public final static int EMUI_3   = 1;
    public final static int EMUI_4   = 2;
    public final static int EMUI_5   = 3;
    public final static int EMUI_8   = 4;
}
