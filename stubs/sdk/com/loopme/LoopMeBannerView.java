// Stand-in for LoopMe: the view a banner ad is drawn in.
package com.loopme;

import android.content.Context;
import android.widget.TextView;

public class LoopMeBannerView extends TextView {
    public LoopMeBannerView(Context context) {
        super(context);
    }
}
