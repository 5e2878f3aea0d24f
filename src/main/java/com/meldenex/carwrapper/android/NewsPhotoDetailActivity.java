/*
 * Pages through news pictures given as blob keys in EXTRA_PICTURES, starting on the index in
 * EXTRA_SELECTED_INDEX. onCreate checks that both extras exist, enables the toolbar's Up button,
 * and hands the list to an adapter. The adapter loads each key from the API's blobs endpoint into
 * a PhotoView.
 */
package com.meldenex.carwrapper.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meldenex.carwrapper.R;

import java.util.List;

public class NewsPhotoDetailActivity extends AppCompatActivity {
    public static final String EXTRA_PICTURES = "com.meldenex.carwrapper.android.EXTRA_PICTURES";
    public static final String EXTRA_SELECTED_INDEX = "com.meldenex.carwrapper.android.EXTRA_SELECTED_INDEX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_photo_detail);

        // Both extras are required. Launching without either one fails at once with
        // IllegalArgumentException instead of showing an empty pager.
        if (!getIntent().hasExtra(EXTRA_PICTURES)) {
            throw new IllegalArgumentException("Missing required extra " + EXTRA_PICTURES);
        }

        if (!getIntent().hasExtra(EXTRA_SELECTED_INDEX)) {
            throw new IllegalArgumentException("Missing required extra " + EXTRA_SELECTED_INDEX);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // The action bar is checked for null before enabling Up.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = findViewById(R.id.viewPager_pager);

        viewPager.setAdapter(new NewsDetailPagerAdapter(getIntent().getStringArrayListExtra(EXTRA_PICTURES)));
        // The 0 default is unreachable because the extra was checked above. The index is applied
        // after the adapter, so the pager already has pages to move to.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_SELECTED_INDEX, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes, returning to the screen that launched this one.
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class NewsDetailPagerAdapter extends PagerAdapter {
        private List<String> data;
        private ImageLoader imageLoader;
        private DisplayImageOptions displayImageOptions;

        private NewsDetailPagerAdapter(List<String> data) {
            this.data = data;

            imageLoader = ImageLoader.getInstance();

            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        @Override
        public int getCount() {
            // A null list gives zero pages instead of an exception.
            return data != null ? data.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_newsdetail_pageritem, container, false);

            // Pages here have no click handler. The caching options match the detail screen's
            // pager, so images cached there can be served again.
            imageLoader.displayImage(getImageUri(view.getContext(), data.get(position)), (PhotoView) view.findViewById(R.id.photoView_preview), displayImageOptions);

            container.addView(view);

            return view;
        }

        private String getImageUri(Context context, String key) {
            return String.format("%s/%s/%s", App.get(context).getAppSettings().getApiUrl(), "blobs", key);
        }
    }

}
