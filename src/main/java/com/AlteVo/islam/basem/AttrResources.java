package com.AlteVo.islam.basem;

/**
 * The view attribute arrays that aapt generates in R, under the names the views read them by.
 */
final class AttrResources {
    static final class Styleable {
        /** Indices: 0 mode flags, 1 height ratio, 2 reference id, 3 width ratio (see attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
