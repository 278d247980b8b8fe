/*
 * A ListView that reports whether it sits at its top or bottom edge, which PullToRefreshLayout
 * checks before starting a pull. When pageSize is positive, pulling up is allowed only when the
 * item count is an exact multiple of it.
 */
package com.ralsavel.sdk.view.widget.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullableListView extends ListView {
    private int pageSize;

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean canPullDown() {
        // An empty list, or one not laid out yet, counts as at the top.
        if (getCount() == 0 || getChildCount() == 0) {
            return true;
        }
        // At the top only when row 0 is showing and its top is not above the top padding.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    public boolean canPullUp() {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        // Headers and footers are excluded from the count: with pageSize 10, 20 items allow a pull
        // up, while 23 do not because 23 % 10 is 3.
        int items = count - getHeaderViewsCount() - getFooterViewsCount();
        if (items <= 0 || (pageSize > 0 && items % pageSize != 0)) {
            return false;
        }
        if (getChildCount() == 0) {
            return true;
        }
        View last = getChildAt(getChildCount() - 1);
        // The last position includes footers, and the last child must end inside the bottom
        // padding.
        return getLastVisiblePosition() == count - 1 && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
