package com.elroza.djremixfullbass2021;

import android.content.Context;

/**
 * The display settings of the track grid, read from the resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True when the grid fits its column count to the preferred grid width */
    static boolean usesColumnLayout(Context context) {
        return context.getResources().getBoolean(R.bool.uses_column_layout);
    }

    /** The width in pixels that the grid's default number of columns should fill */
    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
