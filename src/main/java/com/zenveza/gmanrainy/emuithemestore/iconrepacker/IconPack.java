/*
 * Serves icons from an installed icon pack by reading its appfilter definition. load() gets the
 * pack's resources through PackageManager, finds appfilter as an xml resource or else as an asset,
 * and parses it into a component-to-drawable map plus background bitmaps, a mask, an overlay and a
 * scale factor. The public getters run load() first while isLoaded is false, then turn drawable
 * names into bitmaps or drawables through the same Resources. packageName must be set before the
 * first getter, and the bulk methods call their callback synchronously in HashMap iteration order,
 * which is unspecified.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPack {
    /**
     * Must be set by the caller before any getter, because load and every drawable lookup use it
     * to reach the pack's resources.
     */
    public String packageName;
    public String name;
    /**
     * Becomes true only when load reaches its end, including when no appfilter exists; if the
     * package lookup or parsing fails it stays false, and the next getter tries loading again.
     */
    private boolean isLoaded = false;

    /**
     * Maps component strings to drawable names from item tags. The first mapping seen for a
     * component is kept, an item with no component attribute lands under a null key, and an item
     * with no drawable attribute stores a null name.
     */
    private HashMap<String, String> packagesDrawables = new HashMap<String, String>();

    /**
     * Bitmaps from every img-prefixed attribute of iconback tags, in document order; drawables
     * that are missing or not bitmaps are left out.
     */
    private List<Bitmap> backImages = new ArrayList<Bitmap>();
    private Bitmap maskImage = null;
    private Bitmap frontImage = null;

    private float factor = 1.0f;

    /**
     * Null until load gets the pack's resources; loadBitmap and loadDrawable depend on it.
     */
    Resources iconPackres = null;
    private Context context;
    private String TAG = "IconPackManager";

    public IconPack(Context context)
    {
        this.context = context;
    }

    private void load()
    {
        PackageManager pm = context.getPackageManager();
        XmlPullParser xpp = null;
        InputStream appfilterstream = null;

        try {
            iconPackres = pm.getResourcesForApplication(packageName);

            int appfilterid = iconPackres.getIdentifier("appfilter", "xml", packageName);
            // getIdentifier returns 0 when no such resource exists, which sends the lookup to the
            // asset file instead.
            if (appfilterid > 0) {
                xpp = iconPackres.getXml(appfilterid);
            } else {
                try {
                    appfilterstream = iconPackres.getAssets().open("appfilter.xml");

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    xpp = factory.newPullParser();
                    xpp.setInput(appfilterstream, "utf-8");
                } catch (IOException e) {
                    // A missing asset is not treated as an error: xpp stays null, nothing is
                    // parsed, and the pack is still marked loaded with an empty map.
                    Log.d(TAG,"No appfilter.xml file");
                }
            }
            if (xpp != null)
            {
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("iconback")) {
                            for (int i=0; i<xpp.getAttributeCount();i++)
                            {
                                if (xpp.getAttributeName(i).startsWith("img"))
                                {
                                    String drawableName = xpp.getAttributeValue(i);
                                    Bitmap iconback = loadBitmap(drawableName);
                                    if (iconback != null)
                                        backImages.add(iconback);

                                }
                            }
                        } else if (xpp.getName().equals("iconmask")){
                            // Only the first attribute is checked, and it must be named img1;
                            // iconupon and scale below follow the same rule with their own names.
                            if (xpp.getAttributeCount()>0 && xpp.getAttributeName(0).equals("img1"))
                            {
                                String drawableName = xpp.getAttributeValue(0);
                                maskImage = loadBitmap(drawableName);
                            }
                        } else if (xpp.getName().equals("iconupon")){
                            if (xpp.getAttributeCount()>0 && xpp.getAttributeName(0).equals("img1"))
                            {
                                String drawableName = xpp.getAttributeValue(0);
                                frontImage = loadBitmap(drawableName);
                            }
                        } else if (xpp.getName().equals("scale")){
                            if (xpp.getAttributeCount()>0 && xpp.getAttributeName(0).equals("factor"))
                            {
                                factor = Float.valueOf(xpp.getAttributeValue(0));
                            }
                        } else if(xpp.getName().equals("item")) {
                            String componentName = null;
                            String drawableName = null;
                            for (int i=0; i<xpp.getAttributeCount();i++)
                            {
                                if (xpp.getAttributeName(i).equals("component"))
                                    componentName = xpp.getAttributeValue(i);
                                else if (xpp.getAttributeName(i).equals("drawable"))
                                    drawableName = xpp.getAttributeValue(i);
                            }
                            // For duplicate components the first drawable is kept, because later
                            // items are stored only when the key is absent.
                            if (!packagesDrawables.containsKey(componentName))
                                packagesDrawables.put(componentName,drawableName);
                        }
                    }
                    eventType = xpp.next();
                }
            }
            isLoaded = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG,"Cannot load icon pack");
        } catch (XmlPullParserException e) {
            Log.d(TAG,"Cannot parse icon pack appfilter.xml");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (xpp instanceof XmlResourceParser)
                ((XmlResourceParser) xpp).close();
            try {
                if (appfilterstream != null)
                    appfilterstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the name has no drawable resource in the pack or the drawable is not a
     * BitmapDrawable, such as a vector drawable.
     */
    private Bitmap loadBitmap(String drawableName)
    {
        Bitmap bitmap = null;
        Drawable d = null;

        int id = iconPackres.getIdentifier(drawableName, "drawable", packageName);
        if (id > 0) {
            d = iconPackres.getDrawable(id);
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                bitmap = bd.getBitmap();
            }
        }
        return bitmap;
    }


    /**
     * Unlike loadBitmap, accepts any drawable type and returns null only when the name has no
     * resource.
     */
    private Drawable loadDrawable(String drawableName)
    {
        Drawable d = null;
        int id = iconPackres.getIdentifier(drawableName, "drawable", packageName);
        if (id > 0) {
            d = iconPackres.getDrawable(id);
        }
        return d;
    }

    /**
     * Turns a flattened component string into its package: ComponentInfo{com.android.dialer/.Main}
     * loses the prefix, and the text before the first slash, com.android.dialer, is returned.
     */
    private String getPackageNameFromComponentName(String name) {
        String pn = name.replace("ComponentInfo{", "");
        pn = pn.split("/")[0];
        return pn;
    }

    /**
     * A component with no entry, or with a null drawable name, yields defaultIcon, while a named
     * drawable that cannot become a bitmap yields null.
     */
    public Bitmap getIconBitmapByComponentName(String componentName, Bitmap defaultIcon) {
        if (!isLoaded)
            load();
        String drawableName = packagesDrawables.get(componentName);
        if (drawableName != null) {
            return loadBitmap(drawableName);
        } else {
            return defaultIcon;
        }
    }

    public void getAllIconsBitmapsByComponentName(Bitmap defaultIcon, int maxCount, BitmapCallback callback) {
        if (!isLoaded)
            load();
        int iconsCountTotal = packagesDrawables.size();
        // At most maxCount icons are delivered, but the total passed to the callback is still the
        // full map size.
        int limit = (maxCount < iconsCountTotal) ? maxCount : iconsCountTotal;
        int i = 0;
        // i counts only successful icons, so failures do not use up the limit: with maxCount 2 and
        // entries A good, B null and C good, the calls are icon A at 0, an error for B and icon C
        // at 1, and then the loop stops.
        for (String componentName : packagesDrawables.keySet()) {
            if (componentName == null)
                continue;

            String packageName = getPackageNameFromComponentName(componentName);
            Bitmap icon = getIconBitmapByComponentName(componentName, defaultIcon);
            if (icon != null) {
                callback.iconIsLoaded(packageName, icon, i, iconsCountTotal);
                i++;
            } else
                callback.loadingError(packageName);
            if (i == limit) {
                break;
            }
        }
    }

    /**
     * Reports the mask first, even when it is null, then the backgrounds, then every mapped icon,
     * each with the full map size as the total.
     */
    public void getAllIconsBitmapsByComponentName(Bitmap defaultIcon, BitmapCallback callback) {
        if (!isLoaded)
            load();

        ArrayList<String> iconsToLimit = new ArrayList<>();
        iconsToLimit.add("com.android.dialer");

        int iconsCountTotal = packagesDrawables.size();

        // masks
        callback.maskIsLoaded("icon_mask", maskImage, 0, iconsCountTotal);
        // backgrounds
        if (backImages.size() > 0) {
            // Backgrounds are named from a one-based index after a fixed 0, so the first one is
            // icon_background_01.
            for (int i=0; i < backImages.size(); i++)
                callback.backgroundIsLoaded("icon_background_0" + (i+1), backImages.get(i), 0, iconsCountTotal);

        } else {
            // A pack with no backgrounds still reports one with a null bitmap, so the receiver
            // always gets icon_background_01.
            callback.backgroundIsLoaded("icon_background_01",null, 0, iconsCountTotal);
        }

        // Here i advances for every non-null component, failures included, unlike the limited
        // overload.
        int i = 0;
        for (String componentName : packagesDrawables.keySet()) {
            if (componentName == null)
                continue;

            String packageName = getPackageNameFromComponentName(componentName);
            Bitmap icon = getIconBitmapByComponentName(componentName, defaultIcon);
            if (icon != null) {
                callback.iconIsLoaded(packageName, icon, i, iconsCountTotal);
            } else {
                callback.loadingError(packageName);
            }

            i++;
        }
    }

    /**
     * Reads the map without calling load itself, so it relies on an earlier getter having loaded
     * the pack; returns the first non-null bitmap in iteration order, or null.
     */
    public Bitmap getFirstBitmapIcon() {
        Bitmap icon = null;
        for (String componentName : packagesDrawables.keySet()) {
            if (componentName == null)
                continue;
            icon = getIconBitmapByComponentName(componentName, null);
            if (icon != null)
                break;
        }
        return icon;
    }

    public Drawable getIconDrawableByComponentName(String componentName, Drawable defaultIcon) {
        if (!isLoaded)
            load();
        String drawableName = packagesDrawables.get(componentName);
        if (drawableName != null) {
            return loadDrawable(drawableName);
        } else {
            return defaultIcon;
        }
    }

    public void getAllIconsDrawableByComponentName(Drawable defaultIcon, DrawableCallback callback) {
        if (!isLoaded)
            load();
        // Every non-null component is reported through isLoaded, even when its drawable came back
        // null.
        for (String componentName : packagesDrawables.keySet()) {
            if (componentName == null)
                continue;
            Drawable icon = getIconDrawableByComponentName(componentName, defaultIcon);
            callback.isLoaded(getPackageNameFromComponentName(componentName), icon);
        }
    }

    /**
     * Composes an icon on a randomly chosen background. The result takes that background's size,
     * the app bitmap is centred on it, the mask then clears pixels, and the overlay is drawn last
     * so masking never removes it. Without backgrounds the input bitmap is returned unchanged.
     */
    private Bitmap generateBitmap(String originalPackageName, Bitmap unmaskedBitmap)
    {
        String componentName = packageName + ":" + originalPackageName;
        if (backImages.size() == 0)
            return unmaskedBitmap;

        Random rand = new Random();
        int i = rand.nextInt(backImages.size());
        Bitmap backImage = backImages.get(i);

        int w = backImage.getWidth();
        int h = backImage.getHeight();

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(backImage, 0, 0, null);

        // Scale original bitmap down if it's bigger
        if (unmaskedBitmap != null &&
                (unmaskedBitmap.getWidth() > w || unmaskedBitmap.getHeight() > h)) {
            // Scales only when the bitmap exceeds the background in either dimension, and then
            // targets the background size times factor: a 256 by 256 icon on a 192 by 192
            // background with factor 0.8 becomes 153 by 153, drawn at offset 19.
            unmaskedBitmap = Bitmap.createScaledBitmap(unmaskedBitmap, (int) (w * factor), (int) (h * factor), false);
        }

        // Draw the scaled bitmap with mask
        if (maskImage != null) {
            // The mask is copied into a fresh ARGB_8888 bitmap of the background's size, so a
            // smaller mask is padded with transparent pixels that clear nothing.
            Bitmap mutableMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mutableMask);
            maskCanvas.drawBitmap(maskImage, 0, 0, new Paint());

            // Paint the bitmap with mask into the result
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_OUT keeps the result only where the mask is transparent, erasing background and
            // icon alike wherever the mask is opaque.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(unmaskedBitmap, (w - unmaskedBitmap.getWidth()) / 2, (h - unmaskedBitmap.getHeight()) / 2, null);
            canvas.drawBitmap(mutableMask, 0, 0, paint);
            paint.setXfermode(null);
        } else {
            canvas.drawBitmap(unmaskedBitmap, (w - unmaskedBitmap.getWidth()) / 2, (h - unmaskedBitmap.getHeight()) / 2, null);
        }

        if (frontImage != null)
            canvas.drawBitmap(frontImage, 0, 0, null);

        return result;
    }

    /**
     * Counts map entries, including a null key if one was stored; it does not trigger load, so it
     * returns 0 before any other getter runs.
     */
    public int getIconsCount() {
        return packagesDrawables.size();
    }
}
