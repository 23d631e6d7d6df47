/*
 * Tests for the grid widgets and the Glide setup. It checks the column count
 * ColumnGridLayoutManager picks on xlarge and normal screens, and that DetachingRecyclerView drops
 * its adapter when removed from its parent. It also reads Glide's private decodeFormat field by
 * reflection to check ARGB_8888.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** A grid 1600 px wide, started with three columns, on a screen 1200 px wide, attached that many times. */
    private static int columnsOfWideGrid(int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView grid = new DetachingRecyclerView(activity);
        // Starts with three columns. On xlarge the 1600 px grid ends with 4 columns of 400 px
        // each; on normal it keeps 3.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layout);
        for (int i = 0; i < attaches; i++) {
            // Removing first makes each round a real detach and reattach. In the first round the
            // grid has no parent yet, so the removal does nothing.
            root.removeView(grid);
            // At mdpi 1 dp is 1 px, so the grid is 1600 px wide on a screen 1200 px wide.
            root.addView(grid, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
            Broadcasts.idle(0);
        }
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksTheColumnsNearestTheTargetWidth() {
        assertEquals(4, columnsOfWideGrid(1));
        // Three attaches give the same count as one, so recounting on reattach does not build on
        // the count from the last attach.
        assertEquals(4, columnsOfWideGrid(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheColumnsGiven() {
        assertEquals(3, columnsOfWideGrid(1));
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView grid = new DetachingRecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(grid);
        assertNotNull(grid.getAdapter());

        root.removeView(grid);

        // The adapter was set before attaching; only removing the view clears it.
        assertNull(grid.getAdapter());
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Depends on the name of Glide's private field. If the library renames that field, this
        // line throws NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
