// Stand-in for the image loader's listener interface.
package com.nostra13.iuniversalimageloader.core;

public interface ImageLoadingListener {
    void onLoadingStarted();

    void onLoadingFailed();

    void onLoadingComplete();
}
