package com.ixlerel.dev5820.app753271;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that, on large screens, re-picks its span count from the RecyclerView width so that
 * columns stay near a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This field has no initializer. An initializer would run after the superclass constructor and
     * overwrite any value setSpanCount stored during it.
     */
    protected int spanCount;
    /** The span count given at construction, the base that every recompute starts from. */
    private final int baseSpanCount;
    /**
     * A weak reference keeps the layout manager from holding a detached RecyclerView alive. While
     * it is empty, computeSpanCount returns the initial count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Computes the span count based on the recycler view width. The column width is derived from
     * the screen width divided by the initial span count; up to nine span counts starting at the
     * initial one are tried, and the one whose column width comes closest to it is chosen.
     *
     * @param initialSpanCount Initial span count to use.
     * @return Chosen span count to use.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return initialSpanCount;
        } else if(recyclerView.getWidth() == 0) {
            // Not laid out yet, so the width is 0. Wait until the layout process.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if(DisplayUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            // initialSpanCount must be positive, since both divisions use it or a larger
            // candidate. For example, screen 1200 with initial 3 gives a target of 400. A view
            // 1600 wide gives diffs 133, 0 and 80 for candidates 3, 4 and 5, so the result is 4.
            int minColWidth = DisplayUtils.getScreenWidth(context) / initialSpanCount;
            int minDiff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = initialSpanCount;
            // The bound is exclusive, so nine candidates are tried: initial through initial + 8.
            int maxSpanIndex = initialSpanCount + 9;
            for(int candidate = initialSpanCount; candidate < maxSpanIndex; candidate++) {
                int curDiff = Math.abs((width / candidate) - minColWidth);
                if(curDiff < minDiff) {
                    bestSpanCount = candidate;
                    minDiff = curDiff;
                } else if(curDiff > prevDiff) {
                    return bestSpanCount;
                }
                prevDiff = curDiff;
            }
            return bestSpanCount;
        } else {
            recyclerView.getWidth();
            return initialSpanCount;
        }
    }

    /**
     * Attaches the {@link ColumnGridLayoutManager} to the given {@link RecyclerView}, and updates
     * the number of columns.
     *
     * @param recyclerView The recycler view to attach to.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Keep track of the last used recycler view.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The span count given at construction is the base, so repeated attaches give the same count.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    /**
     * Detaches the {@link ColumnGridLayoutManager} from the given {@link RecyclerView}, and sets
     * the last recycler view field back to <code>null</code>.
     *
     * @param view The recycler view being detached.
     * @param recycler The recycler used in the detachment procedure.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clear the reference to the last used recycler view.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Overridden method to keep track of the span count that is set.
     *
     * @param spanCount Span count to set.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Simple <tt>OnGlobalLayoutListener</tt> that updates the span count of the layout manager from
     * the given recycler view hosting this layout manager.
     */
    protected final class GlobalLayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Remove the listener so the span count is only updated once.
            View view = this.recyclerView;
            // Before JELLY_BEAN only the older removeGlobalOnLayoutListener name exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The result goes to whatever grid layout manager the view holds at callback time. The
            // base count is this manager's initial span count.
            GridLayoutManager glm = (GridLayoutManager)this.recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
