/*
 * Title bar view that inflates its own children and exposes the title text and the two back
 * controls.
 */
package com.ralsavel.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;

public class TitleBar extends RelativeLayout {
    private ImageButton mGoBackIb;
    private TextView mTitleTv;
    private Button mGoBackGameBt;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB colour with full alpha, set before the layout is inflated into this view.
        setBackgroundColor(0xff86bf13);
        // attachToRoot true adds the inflated views as children of this layout, so the
        // findViewById calls below search inside it. Any id absent from the layout leaves its
        // field null.
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "cqsdk_title_bar"), this, true);
        mGoBackIb = (ImageButton) findViewById(ResourceHelper.getViewId(context, "sdk_ib_go_back"));
        mTitleTv = (TextView) findViewById(ResourceHelper.getViewId(context, "sdk_tv_title"));
        mGoBackGameBt = (Button) findViewById(ResourceHelper.getViewId(context, "sdk_bt_go_back_game"));
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    /**
     * Returned for callers to attach their own click handlers; this class sets none on either
     * button.
     */
    public Button getmGoBackGameBt() {
        return mGoBackGameBt;
    }

    public ImageButton getmGoBackIb() {
        return mGoBackIb;
    }
}
