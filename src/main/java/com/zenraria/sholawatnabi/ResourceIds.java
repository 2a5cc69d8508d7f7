package com.zenraria.sholawatnabi;

/**
 * Resource ids the views read, under the names they use.
 */
final class ResourceIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
