/*
 * Receives IconPack's bitmap enumeration: each icon, mask or background with its index and total
 * count, or loadingError with the package name when an icon cannot be produced.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.graphics.Bitmap;

public abstract class BitmapCallback {
    public abstract void iconIsLoaded(String packageName, Bitmap icon, int index, int total);
    public abstract void loadingError(String packageName);
    public abstract void maskIsLoaded(String packageName, Bitmap icon, int index, int total);
    public abstract void backgroundIsLoaded(String packageName, Bitmap icon, int index, int total);
}
