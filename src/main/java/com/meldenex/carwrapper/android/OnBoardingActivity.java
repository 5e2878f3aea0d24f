/*
 * Shows a swipeable introduction of six pages, each with a picture, a set of words and a hashtag,
 * under a circle page indicator. onCreate builds the page data into the items field before
 * attaching the adapter, because the adapter reads that field for its count and its contents. The
 * close button records in the app preferences that the introduction was shown, then finishes the
 * activity.
 */
package com.meldenex.carwrapper.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldenex.carwrapper.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;

public class OnBoardingActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate and read by the adapter. It is null before that, so the adapter must
     * not be attached any earlier.
     */
    private List<OnBoardingItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        items = getItems();

        // The shown flag is written here, on close. Reaching the last page does not set it.
        findViewById(R.id.imageButton_close).setOnClickListener(view -> {
            App.get(this).getPrefs().setOnBoardingShown(true);

            finish();
        });

        ViewPager viewPager = findViewById(R.id.viewPager);
        OnBoardingPageAdapter adapter = new OnBoardingPageAdapter();

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        CirclePageIndicator circlePageIndicator = findViewById(R.id.pageIndicator);

        // Unselected dots are drawn black with a black stroke, and the current page's dot is
        // white.
        circlePageIndicator.setPageColor(getResources().getColor(R.color.black));
        circlePageIndicator.setStrokeColor(getResources().getColor(R.color.black));
        circlePageIndicator.setFillColor(getResources().getColor(R.color.white));
        // Bound after setAdapter so the indicator can read the page count from the pager.
        circlePageIndicator.setViewPager(viewPager);
    }

    /**
     * Returns a fixed-size list of six items. The strings are resolved from resources at call
     * time, so this needs the activity's context and runs from onCreate. The resource numbering 2
     * to 7 maps to list positions 0 to 5; for example, the on_boarding_4 strings belong to page
     * index 2.
     */
    private List<OnBoardingItem> getItems() {
        return Arrays.asList(
                new OnBoardingItem(R.drawable.gcwa_onboard_2,
                        Arrays.asList(
                                getString(R.string.on_boarding_2_1),
                                getString(R.string.on_boarding_2_2),
                                getString(R.string.on_boarding_2_3),
                                getString(R.string.on_boarding_2_4),
                                getString(R.string.on_boarding_2_5)
                        ),
                        getString(R.string.on_boarding_hashtag_2)),
                new OnBoardingItem(R.drawable.gcwa_onboard_3,
                        Arrays.asList(
                                getString(R.string.on_boarding_3_1),
                                getString(R.string.on_boarding_3_2),
                                getString(R.string.on_boarding_3_3),
                                getString(R.string.on_boarding_3_4)
                        ),
                        getString(R.string.on_boarding_hashtag_3)),
                new OnBoardingItem(R.drawable.gcwa_onboard_4,
                        Arrays.asList(
                                getString(R.string.on_boarding_4_1),
                                getString(R.string.on_boarding_4_2),
                                getString(R.string.on_boarding_4_3),
                                getString(R.string.on_boarding_4_4),
                                getString(R.string.on_boarding_4_5),
                                getString(R.string.on_boarding_4_6)
                        ),
                        getString(R.string.on_boarding_hashtag_4)),
                new OnBoardingItem(R.drawable.gcwa_onboard_5,
                        Arrays.asList(
                                getString(R.string.on_boarding_5_1),
                                getString(R.string.on_boarding_5_2),
                                getString(R.string.on_boarding_5_3),
                                getString(R.string.on_boarding_5_4),
                                getString(R.string.on_boarding_5_5),
                                getString(R.string.on_boarding_5_6)
                        ),
                        getString(R.string.on_boarding_hashtag_5)),
                new OnBoardingItem(R.drawable.gcwa_onboard_6,
                        Arrays.asList(
                                getString(R.string.on_boarding_6_1),
                                getString(R.string.on_boarding_6_2),
                                getString(R.string.on_boarding_6_3),
                                getString(R.string.on_boarding_6_4)
                        ),
                        getString(R.string.on_boarding_hashtag_6)),
                new OnBoardingItem(R.drawable.gcwa_onboard_7,
                        Arrays.asList(
                                getString(R.string.on_boarding_7_1),
                                getString(R.string.on_boarding_7_2),
                                getString(R.string.on_boarding_7_3),
                                getString(R.string.on_boarding_7_4)
                        ),
                        getString(R.string.on_boarding_hashtag_7))
        );
    }

    /**
     * Immutable data for one page: the drawable id, the words that each get their own TextView,
     * and the hashtag text.
     */
    private static class OnBoardingItem {
        private final int imageResourceId;
        private final List<String> words;
        private final String hashTag;

        public OnBoardingItem(int imageResourceId, List<String> words, String hashTag) {
            this.imageResourceId = imageResourceId;
            this.words = words;
            this.hashTag = hashTag;
        }
    }

    private class OnBoardingPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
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
            // position ranges over the indexes reported by getCount, 0 to 5 for the six items.
            OnBoardingItem onBoardingItem = items.get(position);

            // Inflated with attachToRoot false and added explicitly below, because instantiateItem
            // must both add the view and return it as the page key.
            View view = LayoutInflater.from(OnBoardingActivity.this).inflate(R.layout.fragment_page_onboarding, container, false);

            ((TextView) view.findViewById(R.id.textView_hashTag)).setText(onBoardingItem.hashTag);

            ((ImageView) view.findViewById(R.id.imageView_sample)).setImageResource(onBoardingItem.imageResourceId);

            setWordsToLayout(view.findViewById(R.id.layout_wordsLeft), onBoardingItem.words);

            container.addView(view);

            return view;
        }

        private void setWordsToLayout(LinearLayout linearLayout, List<String> words) {
            // Cleared first so children already in the inflated layout do not sit beside the
            // generated words.
            linearLayout.removeAllViews();

            for (String word : words) {
                TextView textView = new TextView(OnBoardingActivity.this);

                textView.setText(word);
                // getDimension already returns pixels, so the unit is PX to avoid scaling the size
                // a second time as sp.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.on_boarding_space_text_size));
                textView.setTextColor(getResources().getColor(R.color.black));
                textView.setBackgroundResource(R.drawable.bg_on_boarding_text);
                // These padding values and the margins below are raw pixels, not dp, so they
                // shrink visually on denser screens.
                textView.setPadding(4, 8, 4, 8);
                textView.setAllCaps(true);
                textView.setTypeface(null, Typeface.BOLD);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.setMargins(0, 8, 0, 8);

                textView.setLayoutParams(layoutParams);

                // Words are added in list order, so the first string in getItems appears first.
                linearLayout.addView(textView);
            }
        }
    }
}
