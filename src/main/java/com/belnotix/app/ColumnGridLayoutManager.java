package com.belnotix.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager for a RecyclerView that, on large screens, picks the span count whose
 * column width is closest to the screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive. It refers to null
     * while detached.
     */
    protected WeakReference<RecyclerView> mRecyclerView;
    protected int mSpanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView mView;

        public SpanUpdateListener(RecyclerView view) {
            mView = view;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener fires only once per registration.
            RecyclerView view = mView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Assumes the view's layout manager is a GridLayoutManager; the cast throws otherwise.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) mView.getLayoutManager();
            // The requested count is kept, so each computation starts from it, not from the last
            // result.
            int requestedSpanCount = mSpanCount;
            gridLayoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
            mSpanCount = requestedSpanCount;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Constructor

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        mRecyclerView = new WeakReference<>(null);
    }

    // ------------------------------------------------------------------------------------------
    // GridLayoutManager methods

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        mSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(mSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        mRecyclerView = new WeakReference<>(null);
    }

    /**
     * Returns the optimal number of columns.
     *
     * If the RecyclerView width is not yet known, just return the span count as fallback,
     * and then set up a layout listener that will update the span count as soon as the RecyclerView
     * is laid out.
     */
    protected final int computeSpanCount(int fallbackSpanCount) {
        RecyclerView view = mRecyclerView.get();
        if (view == null)
            return fallbackSpanCount;

        // Width is 0 before the first layout pass, so the computation is deferred to a one-shot
        // layout listener.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(view));
            return fallbackSpanCount;
        }

        Context context = view.getContext();
        int newSpanCount = fallbackSpanCount;
        if (ScreenUtils.isLargeScreen(context)) {
            // The RecyclerView width is known. Compute the best span count.
            int numSpans = fallbackSpanCount;
            int width = view.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // fallbackSpanCount must be positive, or this divides by zero. The loop tries the
            // requested count up to 8 more and stops once the difference starts growing, so the
            // result is never below the requested count. Example: screen 1200, width 1600, span 3
            // gives a desired width of 400. The loop then sees 533 (off by 133), 400 (off by 0)
            // and 320 (off by 80, which stops it), and picks 4.
            int desiredColumnWidth = screenWidth / newSpanCount;
            int resultingColumnWidth;
            int minimumColumnWidthDelta = Integer.MAX_VALUE;
            int lastColumnWidthDelta = Integer.MAX_VALUE;
            for (int n = 0; n < 9; n++) {
                resultingColumnWidth = width / (numSpans + n);
                int columnWidthDelta = Math.abs(resultingColumnWidth - desiredColumnWidth);
                if (columnWidthDelta < minimumColumnWidthDelta) {
                    minimumColumnWidthDelta = columnWidthDelta;
                    newSpanCount = numSpans + n;
                } else if (columnWidthDelta > lastColumnWidthDelta) {
                    break;
                }
                lastColumnWidthDelta = columnWidthDelta;
            }
        }
        return newSpanCount;
    }
}
