/*
 * Receives the settings dialog's switch changes as they happen and the captured 192 by 192 preview
 * bitmap on dismissal; subclasses must implement every method.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.graphics.Bitmap;

public abstract class IconPackSettingsCallback {
    abstract public void useOnlyForInstalledApps(boolean isChecked);

    abstract public void useMaskSwitchChanged(boolean isChecked);
    abstract public void useAutoCreateMaskSwitchChanged(boolean isChecked);

    abstract public void useBackgroundSwitchChanged(boolean isChecked);
    abstract public void useCustomBackgroundSwitchChanged(boolean isChecked);
    /**
     * topColor and botColor are -1 whenever isChecked is false.
     */
    abstract public void useAutoCreateShapeBackgroundSwitchChanged(boolean isChecked, int topColor, int botColor);

    abstract public void finishBitmap(Bitmap bitmap);
}
