/*
 * Pages through the image URLs passed in extra image_urls, starting at image_index, and keeps a
 * "position/total" label in step through the page-change listener. Each page is a fresh ImageView
 * that closes the activity on tap and is removed from the pager when destroyed.
 */
package com.ralsavel.sdk.view.widget.photoview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavel.sdk.image.ImageUtil;
import com.ralsavel.sdk.util.ResourceHelper;

public class ImagePagerActivity extends Activity {
    private String[] urls;
    private TextView indexText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_image_pager"));
        urls = getIntent().getStringArrayExtra("image_urls");
        // A missing extra becomes an empty array so the counts and the label still work.
        if (urls == null) {
            urls = new String[0];
        }
        // Clamps into range: with 3 URLs, index 5 gives 2 and -1 gives 0; with none, min gives -1
        // and max lifts it to 0.
        int index = Math.max(0, Math.min(getIntent().getIntExtra("image_index", 0), urls.length - 1));

        indexText = (TextView) findViewById(ResourceHelper.getViewId(this, "sdk_tv_image_index"));
        ViewPager pager = (ViewPager) findViewById(ResourceHelper.getViewId(this, "sdk_vp_images"));
        pager.setAdapter(new ImageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // The label is set directly for the starting page rather than left to the listener.
        pager.setCurrentItem(index);
        showIndex(index);
    }

    private void showIndex(int position) {
        // Labels are 1-based, so position 2 of 3 reads "3/3"; with no images the label is empty.
        indexText.setText(urls.length == 0 ? "" : (position + 1) + "/" + urls.length);
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object for a page is its view, because instantiateItem returns the ImageView
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(ImagePagerActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ImageUtil.display(image, urls[position],
                    ResourceHelper.getDrawableId(ImagePagerActivity.this, "cqsdk_conversation_default"));
            // The view must be in the container before it is returned as the page key.
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
