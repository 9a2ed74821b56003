package com.garrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.xmodlite.R;

import org.junit.Test;

public class ResourceIdsTest {

    @Test
    public void numericIdsMatchTheBuiltResources() {
        assertEquals(R.layout.layout_toast, ResourceIds.LayoutIds.layout_toast);
        assertEquals(R.layout.toast_task_tip, ResourceIds.LayoutIds.toast_task_tip);
        assertEquals(R.style.screenWaterMark, ResourceIds.MiscIds.screenWaterMark);
        assertEquals(R.raw.audio, ResourceIds.RawIds.audio);
        assertEquals(R.raw.screenrec, ResourceIds.RawIds.screenrec);
        assertEquals(R.id.iv_middle, ResourceIds.ViewIds.iv_middle);
        assertEquals(R.id.tv_left, ResourceIds.ViewIds.tv_left);
        assertEquals(R.id.tv_right, ResourceIds.ViewIds.tv_right);
        assertEquals(R.id.tv_toast, ResourceIds.ViewIds.tv_toast);
        // the string ids that UserInfoEditView and DownloadManagerActivity write as numbers
        assertEquals(2131165522, R.string.dialog_cancel);
        assertEquals(2131165346, R.string.download_status_downloading);
    }

    @Test
    public void styleableIndexesReadTheSameAttributes() {
        assertArrayEquals(R.styleable.RoundAngleImageView, ResourceIds.StyleableIds.RoundAngleImageView);
        assertArrayEquals(R.styleable.RoundView, ResourceIds.StyleableIds.RoundView);
        assertEquals(R.styleable.RoundAngleImageView_corner_radius, ResourceIds.StyleableIds.RoundAngleImageView_corner_radius);
        assertEquals(R.styleable.RoundAngleImageView_border_color, ResourceIds.StyleableIds.RoundAngleImageView_border_color);
        assertEquals(R.styleable.RoundAngleImageView_oval, ResourceIds.StyleableIds.RoundAngleImageView_oval);
        assertEquals(R.styleable.RoundView_lineWidth, ResourceIds.StyleableIds.RoundView_lineWidth);
    }
}
