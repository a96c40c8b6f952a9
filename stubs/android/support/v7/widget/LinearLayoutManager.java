package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: scrolls and reads the framework
 * ListView that RecyclerView is here.
 */
public class LinearLayoutManager {
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (list != null)
            list.setSelection(position);
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null)
            return RecyclerView.NO_POSITION;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom)
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
