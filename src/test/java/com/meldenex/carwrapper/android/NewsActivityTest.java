/*
 * Exercises the news screen and its detail screens against the data served by the TestApiServer
 * rule: the four tabs with their lists and unread badges, word search, reading items, pictures and
 * videos. openNews sets the device time zone, builds NewsActivity and waits until the News tab
 * lists its two rows, so every test starts with loaded lists. restoreTimeZone then puts the saved
 * default back. Helpers reach each tab's list through the fragment tag the pager gives it, build
 * row views straight from the adapter, and turn a row click into a started NewsDetailActivity.
 * Reading an item changes the badges and the stored read state, and later assertions in the same
 * test see that change.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meldenex.carwrapper.R;
import com.meldenex.common.model.NewsItem;
import com.meldenex.server.TestApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The news screens against the server stand-in's seeded news, on a device west of UTC, where the
 * server's timestamps (UTC) still fall on the same day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsActivityTest {
    /**
     * Tab indexes in the order the tab layout and the pager hold them; the loops walk from
     * TUTORIALS up to SHOWCASE.
     */
    private static final int TUTORIALS = 0, NEWS = 1, EVENTS = 2, SHOWCASE = 3;

    @Rule
    public TestApiServer api = new TestApiServer();

    /**
     * Captured when JUnit builds the test instance, before openNews changes the default, so
     * restoreTimeZone can undo the change. A new instance for each test keeps each capture fresh.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private NewsActivity news;

    @Before
    public void openNews() throws Exception {
        // Set before the activity is built so that the dates it formats use this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // Only the News tab is waited on. The other tabs' lists are read right after this, and
        // tests that need a later state wait again.
        MainThread.runUntil("the news listed", () -> list(NEWS).getCount() == 2);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void theFourTabsListTheServersItemsOfEachTypeNewestFirstWithUnreadBadges() {
        TabLayout tabs = news.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int tab = TUTORIALS; tab <= SHOWCASE; tab++) {
            // Each tab label is its title, a space and its badge text, which is empty when the
            // badge is hidden.
            titles.add(Ui.text(tabs.getTabAt(tab).getCustomView(), R.id.tab_textview) + " " + badge(tab));
        }
        // Every item starts unread, so each badge shows its tab's full count of two.
        assertEquals(Arrays.asList("Tutorials 2", "News 2", "Events 2", "Showcase 2"), titles);

        assertEquals(Arrays.asList("Post-heating edges", "Wrapping a mirror"), rows(TUTORIALS));
        assertEquals(Arrays.asList("New sample car", "Satin Series in the store"), rows(NEWS));
        assertEquals(Arrays.asList("Carbon workshop", "Wrap Days"), rows(EVENTS));
        assertEquals(Arrays.asList("Orange roadster", "Matte grey coupe"), rows(SHOWCASE));
        // The event row shows a start-to-end range after the publisher, while the tutorial row
        // below shows a single day.
        assertEquals("Car Wrapper / Jun 14, 2024 - Jun 15, 2024", Ui.text(row(EVENTS, 1), R.id.news_item_date_textview));
        assertEquals("Car Wrapper / Feb 10, 2024", Ui.text(row(TUTORIALS, 1), R.id.news_item_date_textview));
    }

    @Test
    public void everyTabShowsItsWholeUnreadBadge() throws Exception {
        TabLayout tabs = news.findViewById(R.id.tabs);
        // Polled because the badge's size and place settle only after layout. Before that, a
        // zero-size badge makes the rect empty and the check false.
        MainThread.runUntil("every tab's badge whole in its tab", () -> {
            boolean whole = true;
            for (int tab = TUTORIALS; tab <= SHOWCASE; tab++) {
                View badge = tabs.getTabAt(tab).getCustomView().findViewById(R.id.textView_badge);
                Rect inTab = new Rect(0, 0, badge.getWidth(), badge.getHeight());
                // Moves the badge's own bounds into the tab view's coordinates, so left and right
                // can be compared with the tab's width; a right edge past that width means the
                // badge is clipped.
                tabs.getTabAt(tab).view.offsetDescendantRectToMyCoords(badge, inTab);
                whole &= !inTab.isEmpty() && inTab.left >= 0 && inTab.right <= tabs.getTabAt(tab).view.getWidth();
            }
            return whole;
        });
    }

    @Test
    public void searchFiltersEveryTabByWords() throws Exception {
        Toolbar toolbar = news.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // The upper-case query still matches "New sample car" and "Carbon workshop", so matching
        // ignores case and also takes a title word that begins with the query. Passing false
        // leaves the query unsubmitted.
        search.setQuery("CAR", false);

        // The wait is on the showcases, which must drop both their rows, before the other tabs are
        // read.
        MainThread.runUntil("the showcases filtered", () -> list(SHOWCASE).getCount() == 0);
        assertEquals(Arrays.asList(), rows(TUTORIALS));
        assertEquals(Arrays.asList("New sample car"), rows(NEWS));
        assertEquals(Arrays.asList("Carbon workshop"), rows(EVENTS));
    }

    @Test
    public void afterTheScreenIsRecreatedSearchStillFiltersTheShownTabs() throws Exception {
        // The field is replaced by a recreated activity, so the helpers read its restored
        // fragments and not the first screen's.
        news = Robolectric.buildActivity(NewsActivity.class).setup().recreate().get();
        MainThread.runUntil("the news listed again", () -> list(NEWS).getCount() == 2);
        Toolbar toolbar = news.findViewById(R.id.toolbar);

        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("CAR", false);

        MainThread.runUntil("the showcases filtered", () -> list(SHOWCASE).getCount() == 0);
        assertEquals(Arrays.asList("New sample car"), rows(NEWS));
    }

    @Test
    public void openingAnItemShowsItsTextAndPagedPicturesFromTheServerAndCountsItAsRead() throws Exception {
        // Opening SHOWCASE row 1 counts that item as read, so the tab's badge falls from 2 to 1.
        NewsDetailActivity detail = open(SHOWCASE, 1);

        assertEquals("1", badge(SHOWCASE));
        assertEquals("Matte grey coupe", text(detail, R.id.news_detail_title_textview));
        assertEquals("Car Wrapper / Mar 30, 2024", text(detail, R.id.news_detail_date_textview));
        assertEquals("A coupe in Matte Grey with a carbon roof.", text(detail, R.id.news_description_textview));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.website_button).getVisibility());

        ViewPager pager = detail.findViewById(R.id.viewPager_pager);
        TabLayout dots = detail.findViewById(R.id.tabLayout_tabDots);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(2, dots.getTabCount());
        // Paging without animation and then idling the main looper lets the dots follow the page
        // change.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dots.getSelectedTabPosition());

        // Pictures load asynchronously, so each page waits until its ImageView holds a bitmap.
        for (int page = 0; page < 2; page++) {
            ImageView picture = (ImageView) pager.getChildAt(page);
            MainThread.runUntil("the picture loaded", () -> picture.getDrawable() instanceof BitmapDrawable);
        }
        // Pager children are not kept in page order, so each expected blob only has to match one
        // of the two pages; sameAs compares the decoded pixels.
        for (String blob : Arrays.asList("news-picture-1.png", "news-picture-3.png")) {
            boolean shown = false;
            for (int page = 0; page < 2; page++) {
                shown |= ((BitmapDrawable) ((ImageView) pager.getChildAt(page)).getDrawable()).getBitmap().sameAs(decode(blob));
            }
            assertTrue(blob, shown);
        }
    }

    @Test
    public void aVideoItemCuesItsVideoAndItsWebsiteButtonOpensItsLink() {
        NewsDetailActivity detail = open(TUTORIALS, 0);

        assertEquals("Car Wrapper / Feb 24, 2024", text(detail, R.id.news_detail_date_textview));
        View video = detail.getFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
        // The video fragment's view is a TextView that holds the cued video's id, taken from the
        // item's link.
        assertEquals("post-heating", ((TextView) video).getText().toString());

        // The website button starts an ACTION_VIEW intent for the item's link.
        detail.findViewById(R.id.website_button).performClick();
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/tutorials/post-heating"), link.getData());
    }

    @Test
    public void anUndatedItemWithAShortVideoLinkShowsItsPublisherAndCuesTheVideo() {
        // A hand-built item with no dates or pictures and the short link form, handed straight to
        // the detail screen through EXTRA_NEWS_ITEM.
        NewsItem item = new NewsItem();
        item.subject = "Wrap film";
        item.publisher = "Car Wrapper";
        item.videoLinkUrl = "https://youtu.be/wrap-film";
        Intent intent = new Intent(news, NewsDetailActivity.class).putExtra(NewsDetailActivity.EXTRA_NEWS_ITEM, item);

        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();

        // With no date, the text keeps the publisher and the separator and ends there.
        assertEquals("Car Wrapper / ", text(detail, R.id.news_detail_date_textview));
        View video = detail.getFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
        // For the short link form, the path after the host becomes the cued id.
        assertEquals("wrap-film", ((TextView) video).getText().toString());
    }

    @Test
    public void tappingAPictureOpensItFullScreenAtThatIndex() {
        NewsDetailActivity detail = open(SHOWCASE, 1);
        ViewPager pager = detail.findViewById(R.id.viewPager_pager);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After the move to page 1, the shown page is the child whose left edge equals the pager's
        // scroll offset; that child is the one clicked.
        for (int child = 0; child < pager.getChildCount(); child++) {
            if (pager.getChildAt(child).getLeft() == pager.getScrollX()) {
                pager.getChildAt(child).performClick();
            }
        }

        Intent full = shadowOf(detail).getNextStartedActivity();
        NewsPhotoDetailActivity photos = Robolectric.buildActivity(NewsPhotoDetailActivity.class, full).setup().get();
        ViewPager photoPager = photos.findViewById(R.id.viewPager_pager);
        assertEquals(2, photoPager.getAdapter().getCount());
        // The full-screen pager gets both pictures and opens at the tapped index.
        assertEquals(1, photoPager.getCurrentItem());
    }

    @Test
    public void anItemIsNewUntilReadAndReadingItAgainCountsOnce() {
        // The same item is opened twice to show that a repeat read counts only once.
        open(NEWS, 0);
        open(NEWS, 0);

        // The badge falls from 2 to 1, not to 0. The read row loses its new marker and the other
        // row keeps it.
        assertEquals("1", badge(NEWS));
        assertEquals(View.GONE, row(NEWS, 0).findViewById(R.id.news_item_new_textview).getVisibility());
        assertEquals(View.VISIBLE, row(NEWS, 1).findViewById(R.id.news_item_new_textview).getVisibility());
        // The stored list holds exactly one id after both reads.
        assertEquals(Arrays.asList(1002L), App.get(news).getPrefs().getBadges());
    }

    private NewsDetailActivity open(int tab, int position) {
        // performItemClick goes through the list's click listener, which starts the detail screen.
        // Its intent is then built into a real activity.
        shadowOf(list(tab)).performItemClick(position);
        Intent intent = shadowOf(news).getNextStartedActivity();
        return Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
    }

    private ListView list(int tab) {
        // The tag has the form the pager adapter gives each page fragment, made from the container
        // id and the tab index.
        return news.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab)
                .getView().findViewById(R.id.news_listview);
    }

    private View row(int tab, int position) {
        ListView list = list(tab);
        // Builds a fresh row view with nothing to reuse, so a row can be read whether or not the
        // list has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> rows(int tab) {
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < list(tab).getCount(); position++) {
            titles.add(Ui.text(row(tab, position), R.id.news_item_title_textview));
        }
        return titles;
    }

    private String badge(int tab) {
        View badge = ((TabLayout) news.findViewById(R.id.tabs)).getTabAt(tab).getCustomView().findViewById(R.id.textView_badge);
        // A hidden badge reads as an empty string, so callers see "" and not a stale number.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap decode(String blob) {
        try {
            // The path is relative to the working directory of the test run.
            byte[] bytes = Files.readAllBytes(new File("stubs/server-data/blobs", blob).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            // A missing or unreadable file fails the test, with the IOException as the cause.
            throw new AssertionError(e);
        }
    }
}
