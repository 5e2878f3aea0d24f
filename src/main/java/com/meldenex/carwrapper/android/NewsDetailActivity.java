/*
 * Shows one news item received through the launching Intent: a title, a publisher and date line,
 * the message text, a website button, and either a YouTube player or a swipeable picture pager
 * with dot tabs. onCreate binds the views and then hands the item to setNews. setNews stores the
 * item in the newsItem field, which the website button and getVideoId read later. With a video
 * link, the embedded player is initialized and the result arrives through the YouTube listener
 * callbacks. Otherwise the player fragment is hidden and the pager is filled, and tapping a
 * picture opens NewsPhotoDetailActivity on the same list.
 */
package com.meldenex.carwrapper.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meldenex.carwrapper.R;
import com.meldenex.common.model.NewsItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class NewsDetailActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {
    public static final String EXTRA_NEWS_ITEM = "com.meldenex.carwrapper.android.EXTRA_NEWS_ITEM";

    private YouTubePlayerFragment youTubePlayerFragment;
    private TextView titleTextView;
    private TextView dateTextView;
    private TextView descriptionTextView;
    private ViewPager viewPager_pager;
    private TabLayout tabLayout_tabDots;
    private Button websiteButton;
    private NewsItem newsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);

        titleTextView = findViewById(R.id.news_detail_title_textview);
        dateTextView = findViewById(R.id.news_detail_date_textview);
        descriptionTextView = findViewById(R.id.news_description_textview);
        viewPager_pager = findViewById(R.id.viewPager_pager);
        tabLayout_tabDots = findViewById(R.id.tabLayout_tabDots);
        // Passing true lets the dot tabs rebuild whenever the pager's adapter changes, which
        // matters because the adapter is attached later, in setNews.
        tabLayout_tabDots.setupWithViewPager(viewPager_pager, true);
        websiteButton = findViewById(R.id.website_button);

        // Reads the field at click time, not the local below, so it sees the item that setNews
        // stored.
        websiteButton.setOnClickListener(view -> {
            if (newsItem.hyperLinkUrl != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.hyperLinkUrl)));
            }
        });

        // This local shadows the field; the field is only assigned inside setNews, which must run
        // before the button or the player callbacks read it.
        NewsItem newsItem = getIntent().getParcelableExtra(EXTRA_NEWS_ITEM);

        setNews(newsItem);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setNews(NewsItem newsItem) {
        this.newsItem = newsItem;

        if (newsItem == null) {
            return;
        }

        if (this.newsItem.subject != null) {
            titleTextView.setText(this.newsItem.subject);
        }

        // With a publisher the line reads "publisher / date". A null or unparsable date formats as
        // "", so a publisher "Daily" with no date shows "Daily / ". With neither value the
        // layout's text stays.
        if (this.newsItem.publisher != null) {
            dateTextView.setText(String.format("%s / %s", this.newsItem.publisher, getFormattedDate(this.newsItem.publishDate)));
        } else if (this.newsItem.publishDate != null) {
            dateTextView.setText(getFormattedDate(this.newsItem.publishDate));
        }

        // INVISIBLE hides the button but keeps its space in the layout.
        if (TextUtils.isEmpty(this.newsItem.hyperLinkUrl)) {
            websiteButton.setVisibility(View.INVISIBLE);
        }

        // An item with only a single pictureBlobKey becomes a one-element array, so the pager has
        // one path. That element may itself be null.
        if (this.newsItem.pictureBlobKeys == null) {
            this.newsItem.pictureBlobKeys = new String[1];

            this.newsItem.pictureBlobKeys[0] = this.newsItem.pictureBlobKey;
        }

        // An empty array hides the pager. The dots appear only for two or more pictures, and a
        // wrapped single key counts as one.
        viewPager_pager.setVisibility(this.newsItem.pictureBlobKeys.length > 0 ? View.VISIBLE : View.GONE);
        tabLayout_tabDots.setVisibility(this.newsItem.pictureBlobKeys.length > 1 ? View.VISIBLE : View.GONE);

        // The pager receives its adapter only in this branch. With a video, the player is
        // initialized with this activity as the listener, and the pager gets no adapter.
        if (TextUtils.isEmpty(this.newsItem.videoLinkUrl)) {
            getFragmentManager().beginTransaction().hide(youTubePlayerFragment).commit();

            viewPager_pager.setAdapter(new NewsDetailPagerAdapter(this.newsItem.pictureBlobKeys));
        } else {
            youTubePlayerFragment.initialize(NewsDetailActivity.class.getName(), this);
        }

        if (this.newsItem.message != null) {
            descriptionTextView.setText(this.newsItem.message);
        }
    }

    /**
     * Parses a UTC timestamp and renders it in the device time zone as, for example, "Mar 05,
     * 2020". Returns "" when there is no date or parsing fails.
     */
    private static String getFormattedDate(String dateString) {
        // The input must include milliseconds. The instant is read as UTC but the day is taken in
        // the device zone, so 02:00 UTC prints as the previous day on a device at UTC-5.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsedDate = null;

        try {
            parsedDate = dateString != null ? parseFormat.parse(dateString) : null;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat finalFormat = new SimpleDateFormat("MMM dd, yyyy");

        finalFormat.setTimeZone(TimeZone.getDefault());

        return parsedDate != null ? finalFormat.format(parsedDate) : "";
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // The video is cued only on a fresh player, so a restored
        // player keeps its own state. cueVideo loads without starting playback.
        if (!wasRestored) {
            youTubePlayer.cueVideo(getVideoId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // A failure is only logged; the player area is not hidden.
        Log.d("youtube", youTubeInitializationResult.toString());
    }

    /**
     * Takes the text after the first '=' up to the next '&'. For example, "...watch?v=ID&t=5"
     * yields "ID". A link without '=', such as "youtu.be/ID" or ".../embed/ID", yields its last
     * path segment.
     */
    private String getVideoId() {
        if (newsItem.videoLinkUrl != null) {
            String[] split = newsItem.videoLinkUrl.split("\\=");
            return split.length > 1 ? split[1].split("\\&")[0] : Uri.parse(newsItem.videoLinkUrl).getLastPathSegment();
        }

        return "";
    }

    /**
     * Each page loads one blob key from the server's blobs endpoint into a PhotoView. Tapping a
     * page opens the photo viewer on the whole list.
     */
    private class NewsDetailPagerAdapter extends PagerAdapter {
        private String[] data;
        private ImageLoader imageLoader;
        private DisplayImageOptions displayImageOptions;

        private NewsDetailPagerAdapter(String[] data) {
            this.data = data;

            imageLoader = ImageLoader.getInstance();

            // Memory and disk caching let a page that is rebuilt after swiping reuse the loaded
            // image.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a view matches only its
            // own key.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_newsdetail_pageritem, container, false);

            imageLoader.displayImage(getImageUri(view.getContext(), data[position]), (PhotoView) view.findViewById(R.id.photoView_preview), displayImageOptions);

            view.findViewById(R.id.photoView_preview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The start index is the pager's current item, which is the page on screen,
                    // rather than the position captured here. The keys are copied into an
                    // ArrayList, the type this extra needs.
                    startActivity(new Intent(NewsDetailActivity.this, NewsPhotoDetailActivity.class)
                            .putStringArrayListExtra(NewsPhotoDetailActivity.EXTRA_PICTURES,
                                    new ArrayList<>(Arrays.asList(data)))
                            .putExtra(NewsPhotoDetailActivity.EXTRA_SELECTED_INDEX, viewPager_pager.getCurrentItem()));
                }
            });

            container.addView(view);

            return view;
        }

        /**
         * Joins the configured API URL, "blobs" and the key, so base B and key k1 give
         * "B/blobs/k1". A null key is formatted as "null".
         */
        private String getImageUri(Context context, String key) {
            return String.format("%s/%s/%s", App.get(context).getAppSettings().getApiUrl(), "blobs", key);
        }
    }
}
