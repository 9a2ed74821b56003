// Stand-in for the Facebook SDK: a link to share, with its title, description and image.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    private String title;
    private String description;
    private Uri contentUrl;
    private Uri imageUrl;

    @Override
    public String toString() {
        return "link " + contentUrl + " \"" + title + "\" " + description + (imageUrl != null ? " image " + imageUrl : "");
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            content.description = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            content.contentUrl = url;
            return this;
        }

        public Builder setImageUrl(Uri url) {
            content.imageUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            // This returns the builder's single instance, so later setter calls change content
            // that was already built. The real SDK's build() creates a new object.
            return content;
        }
    }
}
