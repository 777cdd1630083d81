/*
 * Grid layout manager that, when attached to a RecyclerView, picks a column count whose column
 * width comes closest to a preferred width taken from DisplayUtils. If the view has no width yet,
 * it registers a one-shot global layout listener that recomputes the count once layout is done.
 * The RecyclerView is held weakly and dropped on detach, and every recompute starts from the count
 * given to the constructor.
 */
package com.elroza.djremixfullbass2021;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Re-sizes to optimum column widths at the start.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(
            null);
    /**
     * Mirror of the count last passed to setSpanCount.
     */
    protected int spanCount;
    /** The constructor's count, from which each recompute starts */
    private final int defaultSpanCount;
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    @Override
    public void onAttachedToWindow( RecyclerView recycler ){
        super.onAttachedToWindow(recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(recycler);
        // Starts from the constructor's count, not the last computed one, so attaching again
        // gives the same count.
        setSpanCount( computeSpanCount(defaultSpanCount) );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler){
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // A width of 0 means layout has not happened yet, so a listener is added to retry later
        // and the starting count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutSpanUpdater(recyclerView));
            return defaultSpanCount;
        }
        final Context context = recyclerView.getContext();
        if(DisplayUtils.usesColumnLayout(context)) {

            final int width = recyclerView.getWidth();
            // Preferred width of one column: the preferred grid width split over the starting
            // count.
            final int preferredColumnWidth = DisplayUtils.getPreferredGridWidth(context)
                    / defaultSpanCount;
            final int couldSpanCount = 9;
            int spanCount = 0;
            int nextSpanCount = defaultSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int nextDiff = Integer.MAX_VALUE;
            // try span counts until the column width stops getting closer to the preferred one
            while (spanCount < couldSpanCount) {
                // Example with width 1000, preferred grid width 600 and a starting count of 2
                // (target 300): count 2 gives 500 (diff 200), count 3 gives 333 (diff 33, best so
                // far), count 4 gives 250 (diff 50, more than 33), so 3 is returned. At most 9
                // counts are tried, from the start up to the start plus 8.
                final int optSpanCount = nextSpanCount;
                final int columnWidth = width / (defaultSpanCount + spanCount);
                final int diff = Math.abs(columnWidth - preferredColumnWidth);
                if (diff < lastDiff) {
                    nextSpanCount = defaultSpanCount + spanCount;
                    lastDiff = diff;
                } else if (diff > nextDiff) {
                    // optSpanCount holds the best count found before this pass, since
                    // nextSpanCount was not changed on it.
                    return optSpanCount;
                }
                nextDiff = diff;
                spanCount++;
            }
            return nextSpanCount;
        }
        return defaultSpanCount;
    }

    protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once, using the method name from before API 16
            // where needed.
            final View target = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                target.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                target.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView
                    .getLayoutManager();
            // Recomputes through the outer manager's weak reference, so if the manager was
            // detached in between, the starting count is applied.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
