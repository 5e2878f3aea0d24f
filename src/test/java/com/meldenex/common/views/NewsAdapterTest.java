/*
 * Checks NewsAdapter's search filter and its row views. The search helper runs the adapter's
 * filter, waits until the filter's listener has fired, and returns the subjects that the adapter
 * then holds, so each assertion sees the filtered list.
 */
package com.meldenex.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.MainThread;
import com.meldenex.common.R;
import com.meldenex.common.model.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {

    @Test
    public void searchKeepsItemsWithEveryWordAndAlwaysSearchesTheWholeList() throws InterruptedException {
        List<NewsItem> items = new ArrayList<>();
        for (String subject : new String[]{"Red car wrap", "Red bike", "Blue car"}) {
            NewsItem item = new NewsItem();
            item.subject = subject;
            items.add(item);
        }
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication(), items, null);

        // Words match regardless of case and order, and an item must contain all of them: "Blue
        // car" lacks red and "Red bike" lacks car.
        assertEquals(Arrays.asList("Red car wrap"), search(adapter, "CAR red"));
        // Each search starts again from the whole list; filtering the previous result, which held
        // only "Red car wrap", would find nothing.
        assertEquals(Arrays.asList("Red bike"), search(adapter, "bike"));
        // An empty search gives back every item in its first order.
        assertEquals(Arrays.asList("Red car wrap", "Red bike", "Blue car"), search(adapter, ""));
    }

    @Test
    public void aSearchAfterNewNewsSearchesTheNewList() throws InterruptedException {
        NewsItem old = new NewsItem();
        old.subject = "Red bike";
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(old), null);
        search(adapter, "bike");
        NewsItem fresh = new NewsItem();
        fresh.subject = "Blue bike";

        // The earlier search narrowed the list to "Red bike"; after setNews the next search must
        // look only in the new list.
        adapter.setNews(Arrays.asList(fresh));

        assertEquals(Arrays.asList("Blue bike"), search(adapter, "bike"));
    }

    @Test
    public void aRecycledRowOfAnItemWithoutThumbnailShowsNoPicture() {
        App app = (App) RuntimeEnvironment.getApplication();
        NewsItem withThumbnail = new NewsItem();
        withThumbnail.thumbnailBlobKey = "news-thumbnail-1.png";
        NewsAdapter adapter = new NewsAdapter(app, Arrays.asList(withThumbnail, new NewsItem()), app.getAppSettings());
        ListView list = new ListView(app);

        View row = adapter.getView(0, null, list);
        // The row made for item 0 is passed back as the recycled view for item 1, which has no
        // thumbnail key, so its picture must be cleared.
        adapter.getView(1, row, list);

        assertNull(((ImageView) row.findViewById(R.id.news_item_imageview)).getDrawable());
    }

    private static List<String> search(NewsAdapter adapter, String words) throws InterruptedException {
        boolean[] done = {false};
        adapter.getFilter().filter(words, count -> done[0] = true);
        // Filter works off the calling thread and delivers its results through that thread's
        // looper, so the main thread is run until the listener has set the flag.
        MainThread.runUntil("the search's results", () -> done[0]);
        List<String> subjects = new ArrayList<>();
        for (NewsItem item : adapter.getNews()) {
            subjects.add(item.subject);
        }
        return subjects;
    }
}
