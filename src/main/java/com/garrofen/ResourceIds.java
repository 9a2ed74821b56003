/*
 * Holds fixed integer resource ids in nested constant classes, grouped as layouts, a misc id, raw
 * resources, styleable attribute arrays with their index constants, and view ids. The only code
 * that runs is the static initializer in StyleableIds, which fills the two attribute arrays once
 * when that class loads; callers just read the constants.
 */
package com.garrofen;

public final class ResourceIds {
    public static final class LayoutIds {
        public static final int layout_toast = 2130903150;
        public static final int toast_task_tip = 2130903167;
    }

    public static final class MiscIds {
        public static final int screenWaterMark = 2131427445;
    }

    public static final class RawIds {
        public static final int audio = 2131099648;
        public static final int screenrec = 2131099650;
    }

    public static final class StyleableIds {
        /**
         * Each RoundAngleImageView_* index is a position in this array, so
         * RoundAngleImageView_border_width = 4 selects the fifth entry; reordering the array
         * without updating the indices would read the wrong attribute.
         */
        public static final int[] RoundAngleImageView;
        public static final int RoundAngleImageView_android_scaleType = 0;
        public static final int RoundAngleImageView_border_color = 5;
        public static final int RoundAngleImageView_border_width = 4;
        public static final int RoundAngleImageView_corner_radius = 3;
        public static final int RoundAngleImageView_mutate_background = 6;
        public static final int RoundAngleImageView_oval = 7;
        public static final int RoundAngleImageView_roundHeight = 2;
        public static final int RoundAngleImageView_roundWidth = 1;

        /**
         * Its three indices, 0 to 2, cover exactly the three entries assigned in the static block.
         */
        public static final int[] RoundView;
        public static final int RoundView_solidColor = 0;
        public static final int RoundView_lineColor = 1;
        public static final int RoundView_lineWidth = 2;

        static {
            // Attribute ids, in the order of the index constants above
            RoundAngleImageView = new int[]{
                    android.R.attr.scaleType,//16843037
                    2130771973,
                    2130771974,
                    2130771975,
                    2130771976,
                    2130771977,
                    2130771978,
                    2130771979
            };
            // Same order rule: solidColor, lineColor and lineWidth are read from positions 0, 1
            // and 2.
            RoundView = new int[]{
                    2130771980,
                    2130771981,
                    2130771982
            };
        }
    }

    public static final class ViewIds {
        public static final int iv_middle = 2131493438;
        public static final int tv_left = 2131493436;
        public static final int tv_right = 2131493437;
        public static final int tv_toast = 2131493388;
    }
}
