package com.meldenex.common.views;

import static org.junit.Assert.assertEquals;

import com.meldenex.carwrapper.android.MainThread;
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

        assertEquals(Arrays.asList("Red car wrap"), search(adapter, "CAR red"));
        assertEquals(Arrays.asList("Red bike"), search(adapter, "bike"));
        assertEquals(Arrays.asList("Red car wrap", "Red bike", "Blue car"), search(adapter, ""));
    }

    private static List<String> search(NewsAdapter adapter, String words) throws InterruptedException {
        boolean[] done = {false};
        adapter.getFilter().filter(words, count -> done[0] = true);
        MainThread.runUntil("the search's results", () -> done[0]);
        List<String> subjects = new ArrayList<>();
        for (NewsItem item : adapter.getNews()) {
            subjects.add(item.subject);
        }
        return subjects;
    }
}
