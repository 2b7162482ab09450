package top.fenvevik.mytv.legacy.activities;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Linear layout manager that remembers the last focused position and moves
 * focus one item at a time when navigating up or down.
 */
public final class FocusAwareLinearLayoutManager extends LinearLayoutManager {
    public int focusedPosition;
    @Override
    public final boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(child, "child");
        int position = getPosition(child);
        // NO_POSITION is skipped, so the last known position is kept.
        if (position != RecyclerView.NO_POSITION) {
            this.focusedPosition = position;
        }
        return parent.isComputingLayout();
    }

    @Override
    public final View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(focused, "focused");
        Intrinsics.checkNotNullParameter(recycler, "recycler");
        Intrinsics.checkNotNullParameter(state, "state");
        // On vertical moves focus returns to the remembered position. With no view there, it stays
        // on focused.
        if (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) {
            int target = this.focusedPosition;
            int itemCount = getItemCount();
            int clamped = RangesKt.coerceIn(target, 0, itemCount - 1);
            View targetView = findViewByPosition(clamped);
            return targetView == null ? focused : targetView;
        }
        return super.onFocusSearchFailed(focused, direction, recycler, state);
    }

    @Override
    public final View onInterceptFocusSearch(View focused, int direction) {
        Intrinsics.checkNotNullParameter(focused, "focused");
        int itemCount = getItemCount();
        // An empty list offers no focus target.
        if (itemCount == 0) {
            return null;
        }
        int position = getPosition(focused);
        // The focused view has no item position, so focus goes back to the remembered one.
        if (position == RecyclerView.NO_POSITION) {
            int target = this.focusedPosition;
            int clamped = RangesKt.coerceIn(target, 0, itemCount - 1);
            View targetView = findViewByPosition(clamped);
            return targetView == null ? focused : targetView;
        }
        this.focusedPosition = position;
        if (direction == View.FOCUS_UP) {
            // At the first item, and at the last item for down, focus stays put so up and down
            // never leave the list.
            if (position <= 0) {
                return focused;
            }
            int prev = position - 1;
            View prevView = findViewByPosition(prev);
            if (prevView != null) {
                return prevView;
            }
            // The neighbour has no view yet. The list scrolls to that position before it is looked
            // up again. If it is still missing, focus stays.
            scrollToPositionWithOffset(prev, 0);
            View afterScrollPrev = findViewByPosition(prev);
            return afterScrollPrev == null ? focused : afterScrollPrev;
        }
        if (direction == View.FOCUS_DOWN) {
            if (position >= itemCount - 1) {
                return focused;
            }
            int next = position + 1;
            View nextView = findViewByPosition(next);
            if (nextView != null) {
                return nextView;
            }
            // Same as the up case, using the next position.
            scrollToPositionWithOffset(next, 0);
            View afterScrollNext = findViewByPosition(next);
            return afterScrollNext == null ? focused : afterScrollNext;
        }
        // Left, right and other directions return null.
        return null;
    }

    public FocusAwareLinearLayoutManager(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
