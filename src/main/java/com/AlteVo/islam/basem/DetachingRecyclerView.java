/*
 * Drops its adapter whenever the list is detached from its window. The three constructors only
 * pass their arguments to RecyclerView.
 */
package com.AlteVo.islam.basem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views while the adapter is replaced
        // by null.
        swapAdapter(null, true);
    }
}
