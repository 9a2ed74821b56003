package com.alnoVo.DanMuKu.Widget;

/**
 * One picture on the phone: the path of its file and, when the media store keeps one, the path of
 * its thumbnail (null otherwise; the lists then show the picture itself).
 */
public class ImageItem {
    private String path;
    private String thumbnailPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
