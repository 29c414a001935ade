/*
 * Read-only record for one wallpaper entry: id, size, like count, three links and the uploader
 * name, fixed by the constructor and exposed only through getters.
 */
package com.zenveza.gmanrainy.emuithemestore.enums;

public class DesktopperWallaperEnum {
    /**
     * The only constructor always overwrites these defaults, so each field holds exactly what the
     * caller passed, null included.
     */
    private long    id          = 0;
    private long    height      = 0;
    private long    width       = 0;
    private long    likesCount  = 0;
    private String  originalLink = "";
    private String  thumbLink   = "";
    private String  resourceLink = "";
    private String uploader = "";

    /**
     * Height comes before width in the parameter list, so passing them in width-then-height order
     * would swap the two dimensions.
     */
    public DesktopperWallaperEnum(long id, long height, long width, long likesCount, String originalLink, String thumbLink, String resourceLink, String uploader) {
        this.id = id;
        this.height = height;
        this.width = width;
        this.likesCount = likesCount;
        this.originalLink = originalLink;
        this.thumbLink = thumbLink;
        this.resourceLink = resourceLink;
        this.uploader = uploader;
    }

    public long getId() {
        return id;
    }

    public long getHeight() {
        return height;
    }

    public long getWidth() {
        return width;
    }

    public long getLikesCount() {
        return likesCount;
    }

    public String getOriginalLink() {
        return originalLink;
    }

    public String getThumbLink() {
        return thumbLink;
    }

    public String getResourceLink() {
        return resourceLink;
    }

    public String getUploader() {
        return uploader;
    }
}
