// Stand-in for the Facebook SDK 4's com.facebook.share.internal.ShareFeedContent: a feed post,
// kept as the feed dialog's parameters (to, caption, link, picture, name).
package com.facebook.share.internal;

import android.os.Bundle;

/**
 * Setters store values in a Bundle; build and getParameters hand out copies, so later builder
 * calls leave built content unchanged.
 */
public final class ShareFeedContent {
    private final Bundle parameters;

    private ShareFeedContent(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return new Bundle(parameters);
    }

    public static final class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setToId(String toId) {
            parameters.putString("to", toId);
            return this;
        }

        public Builder setLinkCaption(String caption) {
            parameters.putString("caption", caption);
            return this;
        }

        public Builder setLink(String link) {
            parameters.putString("link", link);
            return this;
        }

        public Builder setPicture(String picture) {
            parameters.putString("picture", picture);
            return this;
        }

        public Builder setLinkName(String name) {
            parameters.putString("name", name);
            return this;
        }

        public ShareFeedContent build() {
            return new ShareFeedContent(new Bundle(parameters));
        }
    }
}
