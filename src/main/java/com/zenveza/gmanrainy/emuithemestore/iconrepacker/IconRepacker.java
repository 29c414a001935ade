/*
 * Turns an installed icon pack into a theme file. The constructor loads the available packs
 * through IconPackManager and makes sure a temp folder and its icons subfolder exist on external
 * storage. getIconsPreview streams a limited number of icon bitmaps into the list behind the
 * RecyclerView adapter. unpackIcons saves each icon, plus optional mask and background images, as
 * PNGs in the icons folder, then packIcons zips them and merges them with a raw theme template
 * into themeName.hwt. The setters only store flags that the bitmap callbacks inside unpackIcons
 * read, so they must be called before it.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.UserData;
import com.zenveza.gmanrainy.emuithemestore.adapter.IconPackAdapter;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.utils.FileUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;
import com.zenveza.gmanrainy.emuithemestore.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconRepacker {
    private Activity activity;
    /**
     * Public methods take an int id that is a position in this map's key-set iteration order.
     * getIconPacksList walks the same key set, so its list index matches that id as long as the
     * map is not modified.
     */
    private HashMap<String, IconPack> iconPackHashMap;

    private File tempDir;
    private File iconsDir;
    private File descriptionXmlFile;
    private File iconsConfigFile;

    private static final int BUFFER = 4096;
    private static final String TAG = "IconRepacker";

    private IconPackManager iconPackManager;
    private Context context;
    private ProgressDialog progressDialog;
    private RecyclerView.Adapter recyclerViewAdapter;

    /**
     * Shared with the adapter; getIconsPreview changes it only inside runOnUiThread, so the
     * adapter and its data change on the same thread.
     */
    private List<Bitmap> iconsList;

    /**
     * A background image is written only when both this flag and useCustomBackground are true.
     */
    private boolean useBackgrondImage = false;
    private boolean useCustomBackground = false;
    /**
     * When true, a generated gradient background takes precedence over customBackgroundBitmap.
     */
    private boolean tryCreateMashBackground = false;
    private boolean useMaskImage = false;
    private boolean tryCreateMaskImage = false;
    private Bitmap customBackgroundBitmap = null;
    private boolean useOnlyForInstalledApps = false;
    /**
     * Gradient end colours, read only when tryCreateMashBackground is set; both default to white.
     */
    private int topColor = Color.WHITE;
    private int botColor = Color.WHITE;

    /**
     * Set by unpackIcons and read by packIcons to name the output .hwt file.
     */
    private String themeName;

    private IconRepackerCallback iconRepackerCallback;

    /**
     * The context must be an Activity, because the cast below throws otherwise and runOnUiThread
     * needs it.
     */
    public IconRepacker(Context context, ProgressDialog progressDialog, IconRepackerCallback iconRepackerCallback) {
        this.context = context;
        activity = (Activity) context;
        this.progressDialog = progressDialog;
        this.progressDialog.setCancelable(false);
        this.iconRepackerCallback = iconRepackerCallback;
        iconsList = new ArrayList<>();
        recyclerViewAdapter = new IconPackAdapter(iconsList);

        iconPackManager = new IconPackManager(context);
        iconPackHashMap = iconPackManager.getAvailableIconPacks(false);

        // All work files sit under the external storage temp folder; config.xml lives inside
        // iconsDir so that it ends up next to the icons in the icons archive.
        tempDir = new File(Environment.getExternalStorageDirectory() + File.separator + Consts.TEMP_FOLDER);
        iconsDir = new File(Environment.getExternalStorageDirectory() + File.separator + Consts.TEMP_FOLDER + File.separator + Consts.TEMP_FOLDER_ICONS);
        descriptionXmlFile = new File(Environment.getExternalStorageDirectory() + File.separator + Consts.TEMP_FOLDER + File.separator + Consts.DESCRIPTION_XML);
        iconsConfigFile = new File(Environment.getExternalStorageDirectory() + File.separator + Consts.TEMP_FOLDER + File.separator + Consts.TEMP_FOLDER_ICONS+File.separator+"config.xml");
        if (!tempDir.exists()){
            tempDir.mkdirs();
        }

        if (!iconsDir.exists()){
            iconsDir.mkdirs();
        }
    }


    public RecyclerView.Adapter getRecyclerViewAdapter() {
        return recyclerViewAdapter;
    }

    /**
     * Each entry holds the "name" and "packageName" of one pack, in key-set order, so a list index
     * can be passed back as an id.
     */
    public List<HashMap<String, String>> getIconPacksList(){
        List<HashMap<String, String>> iconPackList = new ArrayList<>();
        for(String key:iconPackHashMap.keySet()){
            HashMap<String, String> iconPack = new HashMap<>();
            iconPack.put("name", iconPackHashMap.get(key).name);
            iconPack.put("packageName", iconPackHashMap.get(key).packageName);
            iconPackList.add(iconPack);
        }
        return  iconPackList;
    }

    /**
     * Recursively collects absolute paths of files ending in ".png". The match is case-sensitive,
     * so ".PNG" files are skipped. parentDir must exist as a directory, because listFiles returns
     * null otherwise and the loop would throw.
     */
    private List<String> getListFiles(File parentDir) {
        ArrayList<String> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if(file.getName().endsWith(".png")){
                    inFiles.add(file.getAbsolutePath());
                }

            }
        }
        return inFiles;
    }

    /**
     * htmlEncode escapes markup characters so the theme name cannot break the XML; for example
     * "A&B" becomes "A&amp;B". Returns the file, or null after printing the IOException. The
     * caller ignores the result.
     */
    private File createDescriptionXml(String themeName){
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                "<HwTheme>\n" +
                "<title>"+TextUtils.htmlEncode(themeName)+"</title>\n"+
                "<title-cn>"+TextUtils.htmlEncode(themeName)+"</title-cn>\n"+
                "<author></author>\n"+
                "<designer></designer>\n"+
                "<screen>XXHD</screen>\n"+
                "<font>Default</font>\n"+
                "<font-cn>Default</font-cn>\n"+
                "<version>1.0</version>\n"+
                "<briefinfo>Just icon pack generated by EMUI Theme Store</briefinfo>\n"+
                "</HwTheme>";
        if (descriptionXmlFile.exists())
            descriptionXmlFile.delete();
        try {
            descriptionXmlFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(descriptionXmlFile);
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the declared encoding.
            fOut.write(xml.getBytes());
            fOut.close();
            return descriptionXmlFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes config.xml into iconsDir. Because the file is not a .png, packIcons adds it to the
     * icons archive explicitly.
     */
    private File createIconsConfig(){
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<hwtheme>\n" +
                "<useavgcolor>true</useavgcolor>\n"+
                "</hwtheme>";
        if (iconsConfigFile.exists())
            iconsConfigFile.delete();
        try {
            iconsConfigFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(iconsConfigFile);
            fOut.write(xml.getBytes());
            fOut.close();
            return iconsConfigFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * id selects the pack by key-set position, and maxCount is handed to the pack as its limit.
     * Clearing is queued on the UI thread before loading starts, so old previews are removed
     * before any new bitmap is added.
     */
    public void getIconsPreview(int id, int maxCount){
        IconPack iconPack = iconPackHashMap.get(iconPackHashMap.keySet().toArray()[id]);
        if (iconsList.size()>0){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iconsList.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }
        iconPack.getAllIconsBitmapsByComponentName(null, maxCount, new BitmapCallback() {
            @Override
            public void iconIsLoaded(String componentName, final Bitmap iconBitmap, int currentIconNum, int targetCount) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iconsList.add(iconBitmap);
                        // The bitmap was just appended, so its position is the last index.
                        recyclerViewAdapter.notifyItemInserted(iconsList.size() - 1);
                    }
                });
            }

            // Previews show only icons; masks, backgrounds and load errors are ignored here.
            @Override
            public void maskIsLoaded(String componentName, Bitmap maskBitmap, int currentIconNum, int targetCount) {

            }

            @Override
            public void backgroundIsLoaded(String componentName, Bitmap backgroundBitmap, int currentIconNum, int targetCount) {

            }

            @Override
            public void loadingError(String packageName) {

            }
        });
    }

    /**
     * Callback order is unpackStarted, then unpackProgress for each saved icon or pack mask, then
     * packToThemeStarted, then packIsFinished.
     */
    public void unpackIcons(int id) {
        iconRepackerCallback.unpackStarted();
        // PNGs from an earlier run are deleted below so that they do not leak into this theme.
        themeName = iconPackHashMap.get(iconPackHashMap.keySet().toArray()[id]).name;
        // Icons left in iconsDir by an earlier run are deleted, so the theme gets only this pack's.
        for (String icon : getListFiles(iconsDir))
            new File(icon).delete();
        createDescriptionXml(themeName);
        createIconsConfig();
        final IconPack iconPack = iconPackHashMap.get(iconPackHashMap.keySet().toArray()[id]);
        final List<String> installedAppsList = new ArrayList<>();
        // The installed list holds package names. The dialer's renamed entry is added explicitly,
        // because correctEmuiIconsName maps "com.android.dialer" to a name that no package has.
        // Without it, the dialer icon would always be filtered out.
        if (useOnlyForInstalledApps) {
            installedAppsList.addAll(getInstalledAppsList());
            installedAppsList.add("com.android.contacts.activities.DialtactsActivity");
        }
        iconPack.getAllIconsBitmapsByComponentName(null, new BitmapCallback() {
            @Override
            public void iconIsLoaded(String componentName, Bitmap iconBitmap, int currentIconNum, int targetCount) {
                // The corrected name is what gets compared with the installed list and used as the
                // file name.
                String iconName = correctEmuiIconsName(componentName);
                if (useOnlyForInstalledApps && !installedAppsList.contains(iconName))
                    return;

                iconName = correctEmuiIconsName(iconName);
                // The file is named after the corrected component, so a later icon with the same
                // name overwrites an earlier one.
                saveBitmapToFile(iconsDir, iconName+".png", iconBitmap, Bitmap.CompressFormat.PNG, 100);
                // Icons skipped by the installed-apps filter report no progress, so the current
                // count can stay below targetCount.
                iconRepackerCallback.unpackProgress(currentIconNum, targetCount);
            }

            @Override
            public void maskIsLoaded(String componentName, Bitmap maskBitmap, int currentIconNum, int targetCount) {
                // A mask supplied by the pack is saved with its transparency inverted. Without
                // one, and only if tryCreateMaskImage is set, a black silhouette of the pack's
                // first icon is saved instead. Only the supplied mask reports progress.
                if (useMaskImage){
                    if (maskBitmap!= null){
                        saveBitmapToFile(iconsDir, componentName+".png", invertTransparentInBitmap(maskBitmap), Bitmap.CompressFormat.PNG, 100);
                        iconRepackerCallback.unpackProgress(currentIconNum, targetCount);
                    }else{
                        if (tryCreateMaskImage){
                            Bitmap defaultMask = iconPack.getFirstBitmapIcon();
                            if (defaultMask!= null){
                                // Passing false keeps the source alpha rather than reducing it to
                                // 200.
                                Bitmap createdMask = createMaskFromIcon(defaultMask, Color.BLACK, false);
                                if (createdMask!=null)
                                    saveBitmapToFile(iconsDir, componentName+".png", createdMask, Bitmap.CompressFormat.PNG, 100);
                            }
                        }
                    }
                }
            }

            @Override
            public void backgroundIsLoaded(String componentName, Bitmap backgroundBitmap, int currentIconNum, int targetCount) {
                // The pack's own backgroundBitmap argument is not used. The saved image is either
                // customBackgroundBitmap or a gradient shaped like the pack's first icon, and both
                // paths need that first icon to be non-null.
                if (useBackgrondImage){
                    if (useCustomBackground){
                        if (customBackgroundBitmap!=null && !tryCreateMashBackground){
                            Bitmap defaultMask = iconPack.getFirstBitmapIcon();
                            if (defaultMask!= null){
                                saveBitmapToFile(iconsDir, componentName+".png", customBackgroundBitmap, Bitmap.CompressFormat.PNG, 100);
                            }
                        }else {
                            if(tryCreateMashBackground){
                                Bitmap defaultMask = iconPack.getFirstBitmapIcon();
                                if (defaultMask!= null){
                                    Bitmap createdGradinet = createGradientBackground(defaultMask, topColor, botColor);
                                    if (createdGradinet!=null)
                                        saveBitmapToFile(iconsDir, componentName+".png", createdGradinet, Bitmap.CompressFormat.PNG, 100);
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void loadingError(String packageName) {

            }
        });
        // Packing runs right after getAllIconsBitmapsByComponentName returns, on the same thread.
        iconRepackerCallback.packToThemeStarted();
        packIcons();
        iconRepackerCallback.packIsFinished();
    }


    /**
     * Returns true once the stream closes without an IOException; the boolean from compress is not
     * checked. For PNG the quality value has no effect, since the format is lossless. An existing
     * file with the same name is overwritten.
     */
    public boolean saveBitmapToFile(File dir, String fileName, Bitmap bm, Bitmap.CompressFormat format, int quality) {
        File imageFile = new File(dir,fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            bm.compress(format,quality,fos);
            fos.close();
            return true;
        } catch (IOException e) {
            if (fos!=null){
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * Zips the PNGs and config.xml into the icons archive, and overwrites the theme file with a
     * fresh copy of the raw template. It then adds the icons archive and description.xml to that
     * theme file and copies the result to the themes folder. IOExceptions are printed and the
     * remaining steps still run.
     */
    private void packIcons(){
        List<String> icons = getListFiles(iconsDir);
        // config.xml must be added by hand because getListFiles returns only .png paths.
        icons.add(iconsConfigFile.getAbsolutePath());
        if (icons.size()>0) {
            String[] iconPaths = new String[icons.size()];
            iconPaths = icons.toArray(iconPaths);
            ZipUtils.packFilesToArchive(iconPaths, tempDir.getAbsolutePath() + File.separator + Consts.TEMP_ARCHIVE_ICONS);
        }

        try {
            // The template is copied after the icons archive is built, and the copy replaces any
            // theme file left by a previous run.
            copyThemeTemplate();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File[] filesToAdd = new File[2];
        filesToAdd[0] = new File(tempDir.getAbsolutePath()+ File.separator+Consts.TEMP_ARCHIVE_ICONS);
        filesToAdd[1] = new File(Environment.getExternalStorageDirectory() + File.separator + Consts.TEMP_FOLDER + File.separator + Consts.DESCRIPTION_XML);

        ZipUtils.addFilesToZip(new File(tempDir.getAbsolutePath()+ File.separator+Consts.TEMEP_THEME_FILE), tempDir, filesToAdd);

        try {
            // Copy theme to HwThemes
            int emui = UserData.emuiVersionCode;
            // themeName goes into the destination path unchanged, so a theme with the same name
            // overwrites the existing .hwt file.
            Utils.copy(new File(tempDir.getAbsolutePath() + File.separator + Consts.TEMEP_THEME_FILE), new File(FileUtils.getThemesFolderFullPath() + themeName + ".hwt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the raw template in 4096-byte chunks until read returns -1. The finally block closes
     * both streams even if a write fails.
     */
    private void copyThemeTemplate() throws IOException {
        InputStream inputStream = context.getResources().openRawResource(R.raw.theme_template);
        FileOutputStream fileOutputStream = new FileOutputStream(tempDir.getAbsolutePath()+ File.separator+Consts.TEMEP_THEME_FILE);
        int read;
        byte[] buffer = new byte[BUFFER];
        try {
            while ((read = inputStream.read(buffer)) > 0){
                fileOutputStream.write(buffer, 0 , read);
            }
        } finally {
            inputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Only "com.android.dialer" is renamed; any other name is returned unchanged.
     */
    private String correctEmuiIconsName(String iconName) {
        String out = iconName;
        switch (iconName) {
            case "com.android.dialer": {
                out = "com.android.contacts.activities.DialtactsActivity";
                break;
            }
        }
        return out;
    }

    /**
     * Returns the package names of installed applications, skipping null entries.
     */
    private List<String> getInstalledAppsList() {
        PackageManager pm = context.getPackageManager();
        List<String> list = new ArrayList<>();

        List<ApplicationInfo> infos = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info: infos) {
            if ((info != null) && (info.packageName != null)) {
                list.add(info.packageName);
            }
        }

        return list;
    }


    /**
     * Every pixel whose value is not exactly 0 becomes opaque black. A transparent pixel that
     * still carries colour bits, such as 0x00FFFFFF, counts as non-zero and also turns black. The
     * intermediate copy is recycled by getSmoothBitmap, while the caller's bitmap is left intact.
     */
    private Bitmap createMaskFromIcon(Bitmap iconBitmap){
        Bitmap maskBitmap = iconBitmap.copy(Bitmap.Config.ARGB_8888,true);
        int maskBitmapWidth = maskBitmap.getWidth();
        int maskBitmapHeight = maskBitmap.getHeight();
        int[] pixels = new int[maskBitmapWidth * maskBitmapHeight];
        maskBitmap.getPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmapWidth, maskBitmapHeight);

        for(int i = 0; i < pixels.length; i++) {
            if(pixels[i] != 0)
                pixels[i] = Color.BLACK;
        }

        maskBitmap.setPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmapWidth, maskBitmapHeight);
        maskBitmap = new BitmapDrawable(context.getResources(), maskBitmap).getBitmap();
        return getSmoothBitmap(maskBitmap);
    }

    /**
     * The gradient runs from y=0 to y=100 and is clamped, so for a 192-px-tall icon, rows 0 to 100
     * blend the colours and rows 100 to 191 are solid botColor. Each non-zero icon pixel keeps its
     * alpha and takes the gradient's RGB at the same position, which fills the icon's silhouette
     * with the gradient.
     */
    private Bitmap createGradientBackground(Bitmap iconBitmap, int topColor, int botColor) {
        int width = iconBitmap.getWidth();
        int height = iconBitmap.getHeight();

        int y0 = 0;
        int y1 = 100;
        LinearGradient gradient = new LinearGradient(0, y0, 0, y1, topColor, botColor, Shader.TileMode.CLAMP);

        int gradientBitmapWidth = iconBitmap.getWidth();
        int gradientBitmapHeigth = iconBitmap.getHeight();

        Bitmap gradientBitmap = Bitmap.createBitmap(gradientBitmapWidth, gradientBitmapHeigth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gradientBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(gradient);
        canvas.drawRect(0, 0, width, height, paint);

        int[] pixels = new int[iconBitmap.getWidth()*iconBitmap.getHeight()];
        int[] gradientPixels = new int[iconBitmap.getWidth()*iconBitmap.getHeight()];
        iconBitmap.getPixels(pixels,0, iconBitmap.getWidth(), 0,0, iconBitmap.getWidth(), iconBitmap.getHeight());
        gradientBitmap.getPixels(gradientPixels,0, iconBitmap.getWidth(), 0,0, iconBitmap.getWidth(), iconBitmap.getHeight());

        for(int i = 0; i < pixels.length; i++) {
            if(pixels[i] != 0)
                pixels[i] = Color.argb(Color.alpha(pixels[i]), Color.red(gradientPixels[i]), Color.green(gradientPixels[i]), Color.blue(gradientPixels[i]));
        }

        // This replaces the drawn gradient with the recoloured silhouette, so pixels that are 0 in
        // the icon end up transparent.
        gradientBitmap.setPixels(pixels, 0, gradientBitmap.getWidth(), 0, 0, gradientBitmap.getWidth(), gradientBitmap.getHeight());
        gradientBitmap = new BitmapDrawable(context.getResources(), gradientBitmap).getBitmap();
        return gradientBitmap;
    }

    /**
     * Swaps coverage: exact-zero pixels become opaque black and all others become transparent. An
     * opaque circle on a clear square therefore becomes a black frame with a clear hole.
     */
    private Bitmap invertTransparentInBitmap(Bitmap iconBitmap){
        Bitmap maskBitmap = iconBitmap.copy(Bitmap.Config.ARGB_8888,true);
        int maskBitmapWidth = maskBitmap.getWidth();
        int maskBitmapHeight = maskBitmap.getHeight();
        int[] pixels = new int[maskBitmapWidth * maskBitmapHeight];
        maskBitmap.getPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmapWidth, maskBitmapHeight);

        for(int i = 0; i < pixels.length; i++) {
            if(pixels[i] == 0)
                pixels[i] = Color.BLACK;
            else
                pixels[i] = Color.TRANSPARENT;
        }

        maskBitmap.setPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmapWidth, maskBitmapHeight);
        maskBitmap = new BitmapDrawable(context.getResources(), maskBitmap).getBitmap();
        return  getSmoothBitmap(maskBitmap);
    }

    /**
     * Redraws the bitmap with anti-aliasing into a new ARGB_8888 bitmap of the same size, then
     * recycles the input. Callers must not touch the bitmap they passed in afterwards.
     */
    private Bitmap getSmoothBitmap(Bitmap iconBitmap) {
        Bitmap smoothBitmap = Bitmap.createBitmap(iconBitmap.getWidth()
                , iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(smoothBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(iconBitmap, 0f, 0f, paint);
        iconBitmap.recycle();
        return smoothBitmap;
    }


    public void setUseMask(boolean flag){
        useMaskImage = flag;
    }

    public void setUseBackground(boolean flag){
        useBackgrondImage = flag;
    }

    public void setAutoCreateMask(boolean flag){
        tryCreateMaskImage = flag;
    }

    /**
     * Sets the flag and both gradient colours together, so enabling it always provides the
     * colours.
     */
    public void setAutoCreateMashBackground(boolean flag, int topColor, int botColor){
        tryCreateMashBackground = flag;
        this.topColor = topColor;
        this.botColor = botColor;
    }

    /**
     * The same bitmap is saved as-is for every background callback during unpackIcons.
     */
    public void setCustomBackgroundBitmap(Bitmap bitmap) {
        customBackgroundBitmap = bitmap;
    }

    public void setUseCustomBackground(boolean flag){
        useCustomBackground = flag;
    }

    public void setUseOnlyForInstalledApps(boolean flag){
        useOnlyForInstalledApps = flag;
    }

    /**
     * -1 means no selection and yields null; any other id is a key-set position.
     */
    public Bitmap getSampleBitmapIcon(int id){
        if (id != -1)
            return iconPackHashMap.get(iconPackHashMap.keySet().toArray()[id]).getFirstBitmapIcon();
        else
            return null;
    }

    /**
     * Non-zero pixels take the RGB of color while keeping their own alpha. With isTransparent, the
     * image is redrawn at paint alpha 200 out of 255. Both intermediate bitmaps are recycled by
     * getSmoothBitmap.
     */
    private Bitmap createMaskFromIcon(Bitmap iconBitmap, int color, boolean isTransparent){
        Bitmap maskBitmap = iconBitmap.copy(Bitmap.Config.ARGB_8888,true);
        int maskBitmapWidth = maskBitmap.getWidth();
        int maskBitmapHeight = maskBitmap.getHeight();
        int[] pixels = new int[maskBitmapWidth * maskBitmapHeight];
        maskBitmap.getPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmapWidth, maskBitmapHeight);
        for(int i = 0; i < pixels.length; i++) {
            if(pixels[i] != 0) {
                pixels[i] = Color.argb(Color.alpha(pixels[i]), Color.red(color), Color.green(color), Color.blue(color));
            }
        }

        maskBitmap.setPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmapWidth, maskBitmapHeight);
        maskBitmap = new BitmapDrawable(context.getResources(), maskBitmap).getBitmap();
        if (isTransparent)
            maskBitmap = getTransparentBitmap(maskBitmap, 200);
        return getSmoothBitmap(maskBitmap);
    }

    /**
     * The paint alpha multiplies each pixel's alpha; for example 128 × 200 / 255 gives about 100.
     * src is not recycled here.
     */
    private Bitmap getTransparentBitmap(Bitmap src, int alpha){
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }

    /**
     * Scale factors are target over source, so 96 px to 192 px gives 2.0. Scaling uses no
     * filtering, and the result is then smoothed by getSmoothBitmap.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        resizedBitmap = getSmoothBitmap(resizedBitmap);
        return resizedBitmap;
    }

    /**
     * The output takes the size of bottom; top is drawn at the origin over it and clipped if it is
     * larger.
     */
    public Bitmap combineImages(Bitmap bottom, Bitmap top) {
        Bitmap bmOverlay = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.drawBitmap(top, 0, 0, null);
        return bmOverlay;
    }

    /**
     * postion is a key-set position, like id elsewhere.
     */
    public int getIconsCount(int postion) {
        return iconPackHashMap.get(iconPackHashMap.keySet().toArray()[postion]).getIconsCount();
    }

    /**
     * All methods are no-ops, so a caller overrides only the stages it wants to observe.
     */
    public static class IconRepackerCallback {
        public void unpackStarted() {

        }

        public void unpackProgress(int current, int total) {

        }

        public void packToThemeStarted() {

        }

        public void packIsFinished() {

        }
    }

}
