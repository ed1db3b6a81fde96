// Stand-in for the image loader's decoding type: how far a picture is subsampled.
package com.nostra13.iuniversalimageloader.core;

public enum DecodingType {
    /** Power-of-2 subsampling, the result no smaller than the view (or a third of the screen). */
    FAST,
    /** Power-of-2 subsampling until the result fits inside the view (or the screen). */
    SMALLEST,
    /** Power-of-2 subsampling, the result no smaller than the view (or the screen). */
    MEMORY_SAVING_HIGH
}
