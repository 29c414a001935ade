/*
 * Holds a static LayoutInflater that stays null until assigned; WallpaperItem inflates through it.
 */
package com.zenveza.gmanrainy.emuithemestore.views;

import android.view.LayoutInflater;

/**
 * Class contains inflater
 */

public class ViewInflater {
    public static LayoutInflater inflater;
}
