/*
 * Copies the camera's size list and sorts the copy by pixel area, biggest first, leaving the list
 * from Camera.Parameters untouched.
 */
package com.alnoVo.Utils;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The camera's supported sizes, largest area first; null when the camera lists none. */
public class CameraParamUtils {

    public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters parameters) {
        return largestFirst(parameters.getSupportedPictureSizes());
    }

    public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
        return largestFirst(parameters.getSupportedPreviewSizes());
    }

    private static List<Camera.Size> largestFirst(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        List<Camera.Size> sorted = new ArrayList<>(sizes);
        // b goes before a when b's area is larger: 1920x1080 (2073600) sorts ahead of 1280x720
        // (921600); equal areas keep their order, since Collections.sort is stable.
        Collections.sort(sorted, (a, b) -> b.width * b.height - a.width * a.height);
        return sorted;
    }
}
