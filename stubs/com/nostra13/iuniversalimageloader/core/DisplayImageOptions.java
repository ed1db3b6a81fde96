// Stand-in for the image loader's display options.
package com.nostra13.iuniversalimageloader.core;

public final class DisplayImageOptions {
    int stubImage, emptyUrlImage;
    DecodingType decodingType = DecodingType.FAST;
    boolean cacheInMemory, fromThumbnails, encrypted = true;

    public static class Builder {
        private final DisplayImageOptions o = new DisplayImageOptions();

        public Builder showStubImage(int resId) {
            o.stubImage = resId;
            return this;
        }

        public Builder showImageForEmptyUrl(int resId) {
            o.emptyUrlImage = resId;
            return this;
        }

        public Builder decodingType(DecodingType type) {
            o.decodingType = type;
            return this;
        }

        public Builder cacheInMemory() {
            o.cacheInMemory = true;
            return this;
        }

        /** The uri's last segment is a MediaStore image id. */
        public Builder showFromThumbnails() {
            o.fromThumbnails = true;
            return this;
        }

        public Builder showEncrypted(boolean encrypted) {
            o.encrypted = encrypted;
            return this;
        }

        public DisplayImageOptions build() {
            return o;
        }
    }
}
