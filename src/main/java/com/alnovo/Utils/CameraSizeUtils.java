package com.alnoVo.Utils;

import android.hardware.Camera;

import java.util.List;

public class CameraSizeUtils {

    /**
     * The size whose shorter side is nearest the screen's, among those within 0.1 of the screen's
     * aspect ratio (long side / short side), or among all sizes if none is.
     */
    public static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        double ratio = (double) Math.max(width, height) / Math.min(width, height);
        int side = Math.min(width, height);
        Camera.Size best = null;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Camera.Size size : sizes) {
                int shorter = Math.min(size.width, size.height);
                if (pass == 0 && Math.abs((double) Math.max(size.width, size.height) / shorter - ratio) > 0.1) {
                    continue;
                }
                if (best == null || Math.abs(shorter - side) < Math.abs(Math.min(best.width, best.height) - side)) {
                    best = size;
                }
            }
        }
        return best;
    }
}
