// Stand-in for Facebook Audience Network: a native ad that loads one placeholder ad locally.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

public class NativeAd extends Ad {
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public String getAdTitle() {
        // This is fixed placeholder text, whereas the real SDK returns the served ad's title.
        return loaded ? "Sponsored" : null;
    }

    public String getAdBody() {
        return loaded ? "Ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn More" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image(128, 128) : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image(1200, 628) : null;
    }

    /** A click anywhere on the view counts as an ad click. */
    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        });
    }

    private void unregisterView() {
        if (registeredView != null) registeredView.setOnClickListener(null);
        registeredView = null;
    }

    @Override
    public void destroy() {
        unregisterView();
        super.destroy();
    }

    /** Shows a plain grey placeholder of the image's size. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
        // No download happens, unlike the real SDK, which fetches the image from its URL.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        view.setImageBitmap(bitmap);
    }

    /**
     * This has only a size and no URL, unlike the real SDK's Image.
     */
    public static class Image {
        private final int width;
        private final int height;

        public Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
