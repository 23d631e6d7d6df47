/*
 * A RecyclerView that, on removal from its window, swaps its adapter for null so the adapter is
 * unregistered from this view and the existing item views are removed and recycled.
 */
package com.ixlerel.dev5820.app753271;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter when it is removed from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass teardown; passing true removes and recycles the current item
        // views instead of keeping them for a next adapter.
        swapAdapter(null, true);
    }
}
