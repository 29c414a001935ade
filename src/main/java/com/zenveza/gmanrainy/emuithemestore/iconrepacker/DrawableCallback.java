/*
 * Receives each icon drawable, which may be null, that IconPack reports for a package.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.graphics.drawable.Drawable;

public abstract class DrawableCallback {
    public abstract void isLoaded(String packageName, Drawable icon);
    public abstract void loadingError(String packageName);
}
