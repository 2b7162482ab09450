package top.fenvevik.mytv.legacy.activities;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Ct;
import unnamed.Gt;
import unnamed.Oi;
import unnamed.kk;
import unnamed.kw;
import unnamed.pt;
import unnamed.wt;

/**
 * Linear layout manager that remembers the last focused position and moves
 * focus one item at a time when navigating up or down.
 */
public final class FocusAwareLinearLayoutManager extends LinearLayoutManager {
    public int focusedPosition;
    @Override
    public final boolean az(RecyclerView parent, Gt state, View child) {
        Oi.e(parent, "parent");
        Oi.e(state, "state");
        Oi.e(child, "child");
        int position = wt.ac(child);
        // A position of -1 is skipped, so the last known position is kept.
        if (position != -1) {
            this.focusedPosition = position;
        }
        return parent.ak();
    }

    @Override
    public final View an(View focused, int direction, Ct recycler, Gt state) {
        Oi.e(focused, "focused");
        Oi.e(recycler, "recycler");
        Oi.e(state, "state");
        // 130 and 33 are View.FOCUS_DOWN and View.FOCUS_UP. On vertical moves focus returns to the
        // remembered position. With no view there, it stays on focused.
        if (direction == 130 || direction == 33) {
            int target = this.focusedPosition;
            RecyclerView recyclerView = b;
            pt adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            int itemCount = adapter != null ? adapter.a() : 0;
            int clamped = kw.h(target, 0, itemCount - 1);
            View targetView = p(clamped);
            return targetView == null ? focused : targetView;
        }
        return super.an(focused, direction, recycler, state);
    }

    @Override
    public final View ar(View focused, int direction) {
        Oi.e(focused, "focused");
        RecyclerView recyclerView = b;
        pt adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        int itemCount = adapter != null ? adapter.a() : 0;
        // An empty list offers no focus target.
        if (itemCount == 0) {
            return null;
        }
        int position = wt.ac(focused);
        // The focused view has no item position, so focus goes back to the remembered one.
        if (position == -1) {
            int target = this.focusedPosition;
            int clamped = kw.h(target, 0, itemCount - 1);
            View targetView = p(clamped);
            return targetView == null ? focused : targetView;
        }
        this.focusedPosition = position;
        if (direction == 33) {
            // At the first item, and at the last item for down, focus stays put so up and down
            // never leave the list.
            if (position <= 0) {
                return focused;
            }
            int prev = position - 1;
            View prevView = p(prev);
            if (prevView != null) {
                return prevView;
            }
            // The neighbour has no view yet. The fields are set to that position and bi() runs
            // before looking it up again. If it is still missing, focus stays.
            w = prev;
            x = 0;
            kk saved = y;
            if (saved != null) {
                saved.a = -1;
            }
            bi();
            View afterScrollPrev = p(prev);
            return afterScrollPrev == null ? focused : afterScrollPrev;
        }
        if (direction == 130) {
            if (position >= itemCount - 1) {
                return focused;
            }
            int next = position + 1;
            View nextView = p(next);
            if (nextView != null) {
                return nextView;
            }
            // Same as the up case, using the next position.
            w = next;
            x = 0;
            kk saved = y;
            if (saved != null) {
                saved.a = -1;
            }
            bi();
            View afterScrollNext = p(next);
            return afterScrollNext == null ? focused : afterScrollNext;
        }
        // Left, right and other directions return null.
        return null;
    }

    public FocusAwareLinearLayoutManager(Context context) {
        super();
        Oi.e(context, "context");
    }
}
