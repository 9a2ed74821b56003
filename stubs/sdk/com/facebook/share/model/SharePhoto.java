// Stand-in for the Facebook SDK: one photo to share.
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto {
    private Uri imageUrl;
    private boolean userGenerated;

    @Override
    public String toString() {
        return imageUrl + (userGenerated ? " (user generated)" : "");
    }

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setImageUrl(Uri url) {
            photo.imageUrl = url;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            photo.userGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            // This hands back the builder's one instance, whereas the real SDK builds a new
            // SharePhoto.
            return photo;
        }
    }
}
