package com.elroza.djremixfullbass2021;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * At xhdpi the preferred grid width of 450dp is 900 px and the 600dp wide screen 1200 px: as the
     * layout manager's comment works out, 3 spans become 4 columns of 300 px, also when the grid is
     * attached again.
     */
    @Test
    @Config(qualifiers = "w600dp-h800dp-xhdpi")
    public void fitsTheColumnsToThePreferredWidthOnceLaidOut() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1200, grid.getWidth());
        assertEquals(4, layoutManager.getSpanCount());

        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
