package com.zenveza.gmanrainy.emuithemestore.views;

/**
 * Where a wallpaper list comes from. Nothing more is needed of it yet.
 */
public class WallpaperSource {
}
