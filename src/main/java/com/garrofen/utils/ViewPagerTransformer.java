package com.garrofen.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Pages shrink to 85% and fade to half as they move one page away from the centre. */
public class ViewPagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float away = Math.min(1f, Math.abs(position));
        float scale = 1f - 0.15f * away;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * away);
    }
}
