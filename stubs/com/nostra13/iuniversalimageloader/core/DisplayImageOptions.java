// Stand-in for the image loader's display options.
package com.nostra13.iuniversalimageloader.core;

public final class DisplayImageOptions {
    int stubImage, emptyUrlImage;
    DecodingType decodingType = DecodingType.FAST;
    boolean cacheInMemory, fromThumbnails, encrypted = true;

    public static class Builder {
        private final DisplayImageOptions options = new DisplayImageOptions();

        public Builder showStubImage(int resId) {
            options.stubImage = resId;
            return this;
        }

        public Builder showImageForEmptyUrl(int resId) {
            options.emptyUrlImage = resId;
            return this;
        }

        public Builder decodingType(DecodingType type) {
            options.decodingType = type;
            return this;
        }

        public Builder cacheInMemory() {
            options.cacheInMemory = true;
            return this;
        }

        /** The uri's last segment is a MediaStore image id. */
        public Builder showFromThumbnails() {
            options.fromThumbnails = true;
            return this;
        }

        public Builder showEncrypted(boolean encrypted) {
            options.encrypted = encrypted;
            return this;
        }

        public DisplayImageOptions build() {
            return options;
        }
    }
}
