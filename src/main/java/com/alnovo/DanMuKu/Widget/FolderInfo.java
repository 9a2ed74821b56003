package com.alnoVo.DanMuKu.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of pictures as the pickers list it: its name, its pictures (newest first) and whether
 * it is the folder shown at the moment.
 */
public class FolderInfo {
    private String name;
    private List<ImageItem> images = new ArrayList<ImageItem>();
    private boolean selected = false;

    public FolderInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The folder's own list: ImageRepository adds to it. */
    public List<ImageItem> getImages() {
        return images;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
