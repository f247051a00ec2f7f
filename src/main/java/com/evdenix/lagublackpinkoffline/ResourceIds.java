package com.evdenix.lagublackpinkoffline;

/**
 * Resource ids that widgets read by role.
 */
final class ResourceIds {

    static final class Styleables {
        /** Attributes 0 fixedDimension, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
