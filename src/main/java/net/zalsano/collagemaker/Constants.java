package net.zalsano.collagemaker;

/**
 * Drawable ids of the collage's thumbnails and masks.
 */
class Constants {

    /**
     * patternsList[count] holds one thumbnail per pattern of Util.getCollagePattern for that image
     * count; counts 0 and 1 have none.
     */
    static final int[][] patternsList = {
            {},
            {},
            {R.drawable.pattern_2_1, R.drawable.pattern_2_2},
            {R.drawable.pattern_3_1, R.drawable.pattern_3_2},
            {R.drawable.pattern_4_1, R.drawable.pattern_4_2},
            {R.drawable.pattern_5_1, R.drawable.pattern_5_2},
            {R.drawable.pattern_6_1, R.drawable.pattern_6_2},
            {R.drawable.pattern_7_1, R.drawable.pattern_7_2},
            {R.drawable.pattern_8_1, R.drawable.pattern_8_2},
            {R.drawable.pattern_9_1, R.drawable.pattern_9_2},
    };

    /**
     * Shapes for masked (type 4) cells, picked by a pattern's mask index.
     */
    static final int[] masksList = {
            R.drawable.mask_0, R.drawable.mask_1, R.drawable.mask_2, R.drawable.mask_3,
            R.drawable.mask_4, R.drawable.mask_5, R.drawable.mask_6, R.drawable.mask_7,
    };

    /**
     * One thumbnail per file in assets/filters, in the order the folder lists them.
     */
    static final int[] filters_res = {
            R.drawable.filter_brighter, R.drawable.filter_darker, R.drawable.filter_inverted,
            R.drawable.filter_warmer,
    };
}
