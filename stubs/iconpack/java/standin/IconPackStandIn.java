// Installs the stand-in icon pack (stubs/iconpack, packaged by aapt.sh as target/iconpack.apk)
// into Robolectric's package manager, as if it were another app on the phone.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public final class IconPackStandIn {
    public static final String APK = "target/iconpack.apk";

    private IconPackStandIn() {
    }

    /** Installs the pack and returns its package name. */
    public static String install(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String apk = new File(APK).getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES);
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        // Read before the package is installed, so the package manager opens the APK itself;
        // once installed, Robolectric answers getResourcesForApplication from this map.
        Resources resources = pm.getResourcesForApplication(info.applicationInfo);
        ShadowPackageManager.resources.put(info.packageName, resources);
        ActivityInfo theme = info.activities[0];
        info.activities = null;
        shadowOf(pm).installPackage(info);
        // The theme activity with its manifest's intent filter, which Robolectric does not read
        // from a PackageInfo (an activity added this way takes filters).
        shadowOf(pm).addOrUpdateActivity(theme);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(info.packageName, theme.name),
                new IntentFilter("org.adw.launcher.THEMES"));
        shadowOf(pm).setApplicationIcon(info.packageName, resources.getDrawable(info.applicationInfo.icon, null));
        return info.packageName;
    }
}
