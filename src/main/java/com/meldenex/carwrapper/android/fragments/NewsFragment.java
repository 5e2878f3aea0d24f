/*
 * Lists the news items of one NewsType and tracks which ones have been read. The type arrives as
 * an int argument from newInstance, is resolved in onCreate, and picks the DAO rows that
 * getNewsAdapter, reloadData and refreshNews load and sort with NewsComparator. Tapping an item
 * opens NewsDetailActivity and records its serverId in the badges preference. refreshBadge counts
 * the items whose id is not in that list and reports the count to the host, which must be a
 * NewsActivity. getNewsAdapter, called from onCreateView, fills newsItemList before
 * onActivityCreated calls refreshBadge.
 */
package com.meldenex.carwrapper.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.NewsActivity;
import com.meldenex.carwrapper.android.NewsDetailActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.helpers.NewsComparator;
import com.meldenex.common.model.NewsItem;
import com.meldenex.common.model.dao.NewsDao;
import com.meldenex.common.views.NewsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsFragment extends Fragment {

    private ListView newsListView;
    private TextView newsStateTextView;
    private NewsAdapter newsAdapter;
    private List<NewsItem> newsItemList;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * NEWS is used when the fragment has no arguments.
     */
    private NewsType newsType = NewsType.NEWS;

    /**
     * The int code is stored under the NewsType class name, the same key onCreate and
     * getNewsAdapter read back.
     */
    public static NewsFragment newInstance(int newsType) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt(NewsType.class.getName(), newsType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newsType = NewsType.getNewsType(getArguments().getInt(NewsType.class.getName()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        newsListView = v.findViewById(R.id.news_listview);
        // Opens the detail screen for the tapped item, then marks the item as read.
        newsListView.setOnItemClickListener((parent, view, position, id) -> {

            startActivity(new Intent(getContext(), NewsDetailActivity.class).putExtra(NewsDetailActivity.EXTRA_NEWS_ITEM, newsAdapter.getNews().get(position)));

            Prefs prefs = Prefs.get(getContext());
            NewsItem item = newsAdapter.getNews().get(position);
            List<Long> readNewsIds = prefs.getBadges();
            // Linear search of the stored read ids. An id that is absent is appended and the list
            // saved again. When nothing is stored (null), a new list holding only this id is
            // saved.
            boolean found = false;
            if (readNewsIds != null && readNewsIds.size() > 0) {
                for (int i = 0; i < readNewsIds.size(); i++) {
                    Long serverId = readNewsIds.get(i);
                    if (item.serverId == serverId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    readNewsIds.add(item.serverId);
                    prefs.setBadges(readNewsIds);
                }
            }else if (readNewsIds == null){
                readNewsIds = new ArrayList<>();
                readNewsIds.add(item.serverId);
                prefs.setBadges(readNewsIds);
            }
            // Redraws the rows and recounts the unread badge after the read list has changed.
            getNewsAdapter().notifyDataSetChanged();
            refreshBadge();
        });

        swipeRefreshLayout = v.findViewById(R.id.news_swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::refreshNews);

        newsStateTextView = v.findViewById(R.id.news_state_textview);
        progressBar = v.findViewById(R.id.news_progressbar);
        // The state text view takes the list's place whenever the adapter is empty.
        newsListView.setEmptyView(newsStateTextView);

        newsListView.setAdapter(getNewsAdapter());
        progressBar.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshBadge();
    }

    /**
     * Loads the rows again and installs a brand-new adapter. Any type other than EVENTS, NEWS or
     * TUTORIALS loads SHOWCASE rows.
     */
    public void reloadData() {
        App app = App.get(getContext());
        NewsDao newsDao = app.getDao().getNewsDao();
        if (newsType == NewsType.EVENTS) {
            newsItemList = newsDao.getAllNews(NewsType.EVENTS.getCode());
        } else if (newsType == NewsType.NEWS) {
            newsItemList = newsDao.getAllNews(NewsType.NEWS.getCode());
        } else if (newsType == NewsType.TUTORIALS) {
            newsItemList = newsDao.getAllNews(NewsType.TUTORIALS.getCode());
        } else {
            newsItemList = newsDao.getAllNews(NewsType.SHOWCASE.getCode());
        }

        Collections.sort(newsItemList, new NewsComparator());

        newsAdapter = new NewsAdapter(getContext(), newsItemList, app.getAppSettings());
        newsListView.setAdapter(newsAdapter);
        refreshBadge();
    }

    /**
     * Example: with 5 items and stored ids matching 2 of them, the badge gets 3. With no stored
     * ids, every item counts as unread. newsItemList must already be loaded.
     */
    public void refreshBadge() {
        int countUnReadNews = 0;
        List<Long> readNewsIds = App.get(getActivity()).getPrefs().getBadges();
        if (readNewsIds != null && readNewsIds.size() != 0) {
            for (int j = 0; j < newsItemList.size(); j++) {
                if (!readNewsIds.contains(newsItemList.get(j).serverId))
                    countUnReadNews++;
            }
            ((NewsActivity) getActivity()).setBadgeTextView(countUnReadNews, newsType);
        } else {
            ((NewsActivity) getActivity()).setBadgeTextView(newsItemList.size(), newsType);
        }
    }

    /**
     * Builds the adapter once and reuses it afterwards. It resolves the type from the arguments
     * again, so the right rows load even if this runs before onCreate.
     */
    public NewsAdapter getNewsAdapter() {
        if (newsAdapter == null) {
            if (getArguments() != null) {
                newsType = NewsType.getNewsType(getArguments().getInt(NewsType.class.getName()));
            }
            App app = App.get(getContext());
            NewsDao newsDao = app.getDao().getNewsDao();
            if (newsType == NewsType.EVENTS) {
                newsItemList = newsDao.getAllNews(NewsType.EVENTS.getCode());
            } else if (newsType == NewsType.NEWS) {
                newsItemList = newsDao.getAllNews(NewsType.NEWS.getCode());
            } else if (newsType == NewsType.TUTORIALS) {
                newsItemList = newsDao.getAllNews(NewsType.TUTORIALS.getCode());
            } else {
                newsItemList = newsDao.getAllNews(NewsType.SHOWCASE.getCode());
            }

            Collections.sort(newsItemList, new NewsComparator());
            newsAdapter = new NewsAdapter(getContext(), newsItemList, app.getAppSettings());
        }
        return newsAdapter;
    }

    /**
     * Swipe-to-refresh handler. It reloads and sorts the rows, then either creates the adapter or
     * hands the new list to the existing one through setNews, and finally stops the refresh
     * indicator.
     */
    private void refreshNews() {
        App app = App.get(getContext());
        NewsDao newsDao = app.getDao().getNewsDao();
        if (newsType == NewsType.EVENTS) {
            newsItemList = newsDao.getAllNews(NewsType.EVENTS.getCode());
        } else if (newsType == NewsType.NEWS) {
            newsItemList = newsDao.getAllNews(NewsType.NEWS.getCode());
        } else if (newsType == NewsType.TUTORIALS) {
            newsItemList = newsDao.getAllNews(NewsType.TUTORIALS.getCode());
        } else {
            newsItemList = newsDao.getAllNews(NewsType.SHOWCASE.getCode());
        }

        Collections.sort(newsItemList, new NewsComparator());

        if (newsAdapter == null) {
            newsAdapter = new NewsAdapter(getActivity(), newsItemList, app.getAppSettings());
            newsListView.setAdapter(newsAdapter);
        } else {
            newsAdapter.setNews(newsItemList);
        }
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.INVISIBLE);
    }

}
