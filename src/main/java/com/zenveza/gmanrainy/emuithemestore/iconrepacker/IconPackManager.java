/*
 * Finds installed icon packs by querying activities that answer either of two launcher theme
 * intent actions, and creates one unloaded IconPack per package with its package name and app
 * label. The resulting map, keyed by package name, is cached and rebuilt only when it is still
 * null or forceReload is true.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconPackManager {
    private HashMap<String, IconPack> iconPacks;
    private Context context;

    public IconPackManager(Context context)
    {
        this.context = context;
    }

    public HashMap<String, IconPack> getAvailableIconPacks(boolean forceReload) {
        if (iconPacks == null || forceReload) {
            iconPacks = new HashMap<>();
            PackageManager pm = context.getPackageManager();
            Intent adwLauncherIntent = new Intent("org.adw.launcher.THEMES");
            List<ResolveInfo> adwApps = pm.queryIntentActivities(adwLauncherIntent, PackageManager.GET_META_DATA);
            List<ResolveInfo> golauncherIntents = pm.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);

            // A package answering both actions appears twice in this list, but put replaces the
            // earlier entry, so the map holds one pack per package.
            List<ResolveInfo> iconPackList = new ArrayList<>(adwApps);
            iconPackList.addAll(golauncherIntents);

            for (ResolveInfo ri : iconPackList) {
                IconPack iconPack = new IconPack(context);
                iconPack.packageName = ri.activityInfo.packageName;
                ApplicationInfo app;
                try {
                    // A package that can no longer be found by the time of this lookup is left out
                    // of the map.
                    app = pm.getApplicationInfo(iconPack.packageName, PackageManager.GET_META_DATA);
                    iconPack.name = context.getPackageManager().getApplicationLabel(app).toString();
                    iconPacks.put(iconPack.packageName, iconPack);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return iconPacks;
    }
}
