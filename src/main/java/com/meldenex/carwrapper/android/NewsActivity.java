/*
 * Shows four tabbed pages of NewsFragment (tutorials, news, events, showcase) in a ViewPager, each
 * tab with a custom view that holds a count badge. onCreate sets up the pager, builds the tabs
 * from it, swaps in the badge views, registers a receiver for UpdateManager.ACTION_INFO and then
 * asks the update manager to download news. A badge-changed broadcast reloads all four fragments,
 * and search text filters all four adapters. SectionsPagerAdapter keeps one reference per page,
 * and the activity's search, reload and badge code all go through those references.
 */
package com.meldenex.carwrapper.android;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fragments.NewsFragment;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.enums.NewsType;

public class NewsActivity extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Read by setBadgeTextView and setCustomViewWithBadges after onCreate assigns it.
     */
    TabLayout tabLayout;
    private UpdateReceiver updateReceiver;

    /**
     * Assigned only by SectionsPagerAdapter.getTabView, so they stay null until
     * setCustomViewWithBadges has run.
     */
    private TextView badgeTextViewNews, badgeTextViewEvents, badgeTextViewTutorials, badgeTextViewShowcase;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        updateReceiver = new UpdateReceiver();
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        this.getApplication().registerReceiver(updateReceiver, new IntentFilter(UpdateManager.ACTION_INFO));

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 3 with 4 pages keeps all the other pages alive whichever page is shown.
        mViewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.tabs);
        // The tabs exist only after this call, so setCustomViewWithBadges has to come after it.
        tabLayout.setupWithViewPager(mViewPager);

        setCustomViewWithBadges();

        App.get(getBaseContext()).getUpdateManager().downloadNews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the application context would keep
        // the receiver, and the activity it refers to, alive.
        this.getApplication().unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_news_activity, menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Removes the width cap so the expanded search view can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String newText) {
                setSearchText(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return true;
    }

    /**
     * A count of 0 or less hides the badge. A positive count shows the number. The badge is relaid
     * out after the pass under way, because a page the ViewPager makes while it measures sets it,
     * and the layout it asks for then is lost.
     */
    public void setBadgeTextView(int numberOfNews, NewsType type) {
        // All four cases follow the same pattern, and a type outside these four changes nothing.
        // The badge fields must already be set by setCustomViewWithBadges.
        switch (type) {

            case NEWS:
                if(numberOfNews > 0) {
                    badgeTextViewNews.setVisibility(View.VISIBLE);
                    badgeTextViewNews.setText(String.valueOf(numberOfNews));
                }else{
                    badgeTextViewNews.setVisibility(View.GONE);
                }
                badgeTextViewNews.post(badgeTextViewNews::requestLayout);
                // Redraws the tab strip so the changed badge shows.
                tabLayout.invalidate();
                break;

            case EVENTS:
                if(numberOfNews > 0) {
                    badgeTextViewEvents.setVisibility(View.VISIBLE);
                    badgeTextViewEvents.setText(String.valueOf(numberOfNews));
                }else{
                    badgeTextViewEvents.setVisibility(View.GONE);
                }
                badgeTextViewEvents.post(badgeTextViewEvents::requestLayout);
                tabLayout.invalidate();
                break;

            case TUTORIALS:

                if(numberOfNews > 0) {
                    badgeTextViewTutorials.setVisibility(View.VISIBLE);
                    badgeTextViewTutorials.setText(String.valueOf(numberOfNews));
                }else{
                    badgeTextViewTutorials.setVisibility(View.GONE);
                }
                badgeTextViewTutorials.post(badgeTextViewTutorials::requestLayout);
                tabLayout.invalidate();
                break;

            case SHOWCASE:

                if(numberOfNews > 0) {
                    badgeTextViewShowcase.setVisibility(View.VISIBLE);
                    badgeTextViewShowcase.setText(String.valueOf(numberOfNews));
                }else{
                    badgeTextViewShowcase.setVisibility(View.GONE);
                }
                badgeTextViewShowcase.post(badgeTextViewShowcase::requestLayout);
                tabLayout.invalidate();
                break;
        }
    }

    void setCustomViewWithBadges() {

        // Each call inflates fresh tab views and points the badge fields at the new TextViews,
        // replacing any earlier ones.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(mSectionsPagerAdapter.getTabView(i));
        }
    }

    public void setSearchText(final String text) {
        // Goes through the getters, which return the instances that instantiateItem recorded.
        // Filter.filter works asynchronously, so each list updates after this returns.
        mSectionsPagerAdapter.getNewsFragment().getNewsAdapter().getFilter().filter(text);
        mSectionsPagerAdapter.getEventsFragment().getNewsAdapter().getFilter().filter(text);
        mSectionsPagerAdapter.getTutorialsFragment().getNewsAdapter().getFilter().filter(text);
        mSectionsPagerAdapter.getShowcasesFragment().getNewsAdapter().getFilter().filter(text);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity instead of going to a declared parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only ACTION_INFO is handled; any other action falls through and does nothing.
            switch (intent.getAction()) {

                case UpdateManager.ACTION_INFO:

                    // Only the badge-changed type causes a reload, and the reload covers all four
                    // pages.
                    if (intent.getStringExtra(UpdateManager.EXTRA_TYPE).equals(UpdateManager.TYPE_BADGE_CHANGED)) {

                        mSectionsPagerAdapter.notifyFragmentsAdapterDataSetChanged();

                    }
                    break;
            }

        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private NewsFragment newsFragment, eventsFragment, tutorialsFragment, showcasesFragment;

        public SectionsPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public View getTabView(int position) {
            // Inflated without a parent because the tab attaches the view itself.
            View v = LayoutInflater.from(NewsActivity.this).inflate(R.layout.news_tab_item, null);
            TextView tv = v.findViewById(R.id.tab_textview);
            // The position order (0 tutorials, 1 news, 2 events, 3 showcase) must match getItem,
            // getPageTitle and instantiateItem, or badges and titles would land on the wrong page.
            switch (position) {

                case 0:
                    tv.setText(getString(R.string.leftViewTutorials));
                    badgeTextViewTutorials =  v.findViewById(R.id.textView_badge);
                    break;

                case 1:
                    tv.setText(getString(R.string.leftViewNews));
                    badgeTextViewNews = v.findViewById(R.id.textView_badge);
                    break;

                case 2:
                    tv.setText(getString(R.string.leftViewEvents));
                    badgeTextViewEvents = v.findViewById(R.id.textView_badge);
                    break;

                case 3:
                    tv.setText(getString(R.string.leftViewShowcase));
                    badgeTextViewShowcase = v.findViewById(R.id.textView_badge);
                    break;
            }

            return v;
        }

        /**
         * Each fragment is created once and then reused, so getItem, search and reload all act on
         * the same instance. After the activity is recreated, the fragment manager hands back the
         * fragments that it restored without calling getItem, and they are kept here too.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass returns a fragment the manager already holds for this position, or
            // else one from getItem.
            NewsFragment fragment = (NewsFragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    tutorialsFragment = fragment;
                    break;
                case 1:
                    newsFragment = fragment;
                    break;
                case 2:
                    eventsFragment = fragment;
                    break;
                case 3:
                    showcasesFragment = fragment;
                    break;
            }
            return fragment;
        }

        /**
         * Creates the fragment on first use, for example when search or reload runs before the
         * pager has asked for the page.
         */
        public NewsFragment getNewsFragment() {
            if (newsFragment == null) {
                newsFragment = NewsFragment.newInstance(NewsType.NEWS.getCode());
            }
            return newsFragment;
        }

        public NewsFragment getEventsFragment() {
            if (eventsFragment == null) {
                eventsFragment = NewsFragment.newInstance(NewsType.EVENTS.getCode());
            }
            return eventsFragment;
        }

        public NewsFragment getTutorialsFragment() {
            if (tutorialsFragment == null) {
                tutorialsFragment = NewsFragment.newInstance(NewsType.TUTORIALS.getCode());
            }
            return tutorialsFragment;
        }

        public NewsFragment getShowcasesFragment() {
            if (showcasesFragment == null) {
                showcasesFragment = NewsFragment.newInstance(NewsType.SHOWCASE.getCode());
            }
            return showcasesFragment;
        }

        @Override
        public Fragment getItem(final int position) {

            switch (position) {

                case 0:
                    return getTutorialsFragment();

                case 1:
                    return getNewsFragment();

                case 2:
                    return getEventsFragment();

                case 3:
                    return getShowcasesFragment();

            }
            // Positions outside 0 to 3 fall back to tutorials; getCount keeps the pager within
            // that range.
            return getTutorialsFragment();
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(final int position) {

            switch (position) {
                case 0:
                    return getString(R.string.leftViewTutorials);
                case 1:
                    return getString(R.string.leftViewNews);
                case 2:
                    return getString(R.string.leftViewEvents);
                case 3:
                    return getString(R.string.leftViewShowcase);
            }
            // Positions outside 0 to 3 have no title.
            return null;
        }

        /**
         * Asks each of the four fragments to reload its data, creating any that do not exist yet
         * through the getters.
         */
        public void notifyFragmentsAdapterDataSetChanged() {
            getNewsFragment().reloadData();
            getTutorialsFragment().reloadData();
            getEventsFragment().reloadData();
            getShowcasesFragment().reloadData();
        }

        /**
         * Asks each page's fragment to refresh its own badge, using the same getters.
         */
        public void refreshBadges() {
            getNewsFragment().refreshBadge();
            getTutorialsFragment().refreshBadge();
            getEventsFragment().refreshBadge();
            getShowcasesFragment().refreshBadge();
        }
    }
}
