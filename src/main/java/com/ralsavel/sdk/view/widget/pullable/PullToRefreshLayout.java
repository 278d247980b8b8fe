/*
 * A vertical LinearLayout that places a PullableListView between a header tip and a footer tip,
 * and turns drags past the list's top or bottom into refresh or load-more requests.
 * dispatchTouchEvent sees each gesture before the children. Once a drag beyond touch slop finds
 * the list at an edge, it cancels the child's gesture and enters PULL_DOWN or PULL_UP. Releasing
 * beyond the threshold moves to REFRESHING or LOADING and calls the listener; the caller later
 * ends that with refreshFinish or loadmoreFinish. Only tip text and visibility change; the list
 * itself never moves.
 */
package com.ralsavel.sdk.view.widget.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullToRefreshLayout extends LinearLayout {
    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3, LOADING = 4;

    private TextView header, footer;
    private PullableListView listView;
    private OnRefreshListener listener;
    private int state = IDLE;
    private float downY;
    /**
     * touchSlop is the platform drag distance; threshold is 60dp in pixels, so 120 at density 2.
     */
    private int touchSlop, threshold;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * density);
        header = new TextView(context);
        footer = new TextView(context);
        for (TextView tip : new TextView[]{header, footer}) {
            tip.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
            tip.setGravity(Gravity.CENTER);
            tip.setTextColor(0xff666666);
            tip.setVisibility(GONE);
        }
        // Header at index 0 and footer at 1, so every later child goes between them through the
        // override below.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footer, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Other children land just above the footer: with header at 0 and footer at 1, an index of
        // -1 becomes 1 and the footer moves to 2.
        if (child != header && child != footer) {
            int footerIndex = indexOfChild(footer);
            index = index < 1 || index > footerIndex ? footerIndex : index;
            if (child instanceof PullableListView) {
                listView = (PullableListView) child;
                // The list's own params are replaced so it takes height 0 with weight 1 and fills
                // the space between the tips.
                params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            }
        }
        super.addView(child, index, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Taken before this event, so a pull that starts during this move is checked again further
        // down.
        boolean pulling = state == PULL_DOWN || state == PULL_UP;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch while a pull is still open ends it as a zero-distance release, which
                // returns to IDLE.
                if (pulling) {
                    release(0);
                }
                downY = ev.getY();
                // The child still gets the down event, and returning true keeps the rest of the
                // gesture coming here.
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // A pull can also start while REFRESHING or LOADING, because those states do not
                // count as pulling.
                if (!pulling && listView != null && Math.abs(dy) > touchSlop) {
                    // A positive dy means the finger moved down, so the top edge is checked; a
                    // negative dy checks the bottom.
                    if (dy > 0 ? listView.canPullDown() : listView.canPullUp()) {
                        startPull(ev, dy > 0 ? PULL_DOWN : PULL_UP);
                    } else {
                        // Re-anchoring while the list cannot pull means distance is counted from
                        // the point where it reaches the edge.
                        downY = ev.getY();
                    }
                }
                // Once pulling, moves are consumed and the list no longer scrolls.
                if (state == PULL_DOWN || state == PULL_UP) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    // A cancel counts as zero distance, so it never triggers a refresh or a load.
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP ? ev.getY() - downY : 0);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startPull(MotionEvent ev, int pull) {
        state = pull;
        // A copy is cancelled so the original event stays unchanged, and it is recycled after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // Going through super sends the cancel to the children without running this override
        // again.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        TextView tip = pull == PULL_DOWN ? header : footer;
        tip.setText(pull == PULL_DOWN ? "下拉刷新" : "上拉加载更多");
        tip.setVisibility(VISIBLE);
    }

    private void release(float dy) {
        boolean down = state == PULL_DOWN;
        TextView tip = down ? header : footer;
        // The sign flips for pulling up: with a threshold of 120, a drag of 150 down refreshes,
        // while 100 up is too short and returns to IDLE.
        if ((down ? dy : -dy) <= threshold) {
            state = IDLE;
            tip.setVisibility(GONE);
            return;
        }
        state = down ? REFRESHING : LOADING;
        tip.setText(down ? "正在刷新..." : "正在加载...");
        // The tip stays up with its busy text until the matching finish call.
        if (listener != null) {
            if (down) {
                listener.onRefresh(this);
            } else {
                listener.onLoadMore(this);
            }
        }
    }

    public void refreshFinish(int result) {
        finish(REFRESHING, PULL_DOWN, header);
    }

    public void loadmoreFinish(int result) {
        finish(LOADING, PULL_UP, footer);
    }

    private void finish(int busy, int pull, TextView tip) {
        // Only clears the state if it is still busy with this action.
        if (state == busy) {
            state = IDLE;
        }
        // The tip stays visible if the user is already pulling the same edge again.
        if (state != pull) {
            tip.setVisibility(GONE);
        }
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout l);

        void onLoadMore(PullToRefreshLayout l);
    }
}
