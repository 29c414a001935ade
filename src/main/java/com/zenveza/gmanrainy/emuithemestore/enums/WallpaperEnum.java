package com.zenveza.gmanrainy.emuithemestore.enums;

/**
 * One Pexels photo with public mutable fields, named after the keys of the Pexels photo JSON.
 */
public class WallpaperEnum {
    public long   id            = 0;
    /**
     * The photo's page on the Pexels site.
     */
    public String url           = "";
    public String photographer  = "";
    public Src    src           = new Src();

    /**
     * Links of the photo's image sizes.
     */
    public static class Src {
        public String original  = "";
        public String square    = "";
    }
}
