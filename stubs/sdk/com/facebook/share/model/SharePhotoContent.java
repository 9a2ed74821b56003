// Stand-in for the Facebook SDK: photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

    @Override
    public String toString() {
        return "photos " + photos;
    }

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder setPhotos(List<SharePhoto> photos) {
            content.photos.addAll(photos);
            return this;
        }

        /**
         * Each call to build returns this same object, whereas the SDK builds a new one.
         */
        public SharePhotoContent build() {
            return content;
        }
    }
}
