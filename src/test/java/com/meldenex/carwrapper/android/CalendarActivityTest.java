/*
 * Tests the calendar screen against the events seeded in TestApiServer, with the locale fixed to
 * British English. That locale fixes the month title format and puts Monday first in the weekday
 * legend. The helpers find things in the view tree as a user would: the fully visible month in the
 * calendar RecyclerView, a day cell by its visible number, and the toolbar title. Each action is
 * followed by idling the main looper, so that posted layout and adapter work has run before the
 * assertions.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.meldenex.carwrapper.R;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class CalendarActivityTest {

    /** The days of the month that stubs/server-data/seed.json gives events. */
    private static final List<Integer> EVENT_DAYS = Arrays.asList(6, 15, 24);

    @Rule
    public TestApiServer api = new TestApiServer();

    /**
     * Event days are placed in the current month, so expected dates and dot positions are computed
     * from this value.
     */
    private final LocalDate today = LocalDate.now();

    @Test
    public void opensOnTheCurrentMonthWithItsLegendAndEventDots() throws Exception {
        CalendarActivity activity = open();

        // Formatted with the pattern the toolbar title is expected to use, in the configured
        // locale.
        assertEquals(DateTimeFormatter.ofPattern("MMM yyyy").format(YearMonth.now()), title(activity));
        assertEquals("MON TUE WED THU FRI SAT SUN", legend(activity));
        // The 1st is selected on opening and today is highlighted: neither shows its dot
        for (int day = 2; day <= 28; day++) {
            // Days 29 to 31 are left out because not every month has them. With today the 15th,
            // only days 6 and 24 expect a dot. Hidden dots are INVISIBLE rather than GONE.
            boolean dot = EVENT_DAYS.contains(day) && day != today.getDayOfMonth();
            assertEquals("dot on day " + day, dot ? View.VISIBLE : View.INVISIBLE, dayCell(activity, day).findViewById(R.id.calendarDayDot).getVisibility());
        }
    }

    @Test
    public void tappingADayListsItsEventsOrTheNoEventsText() throws Exception {
        CalendarActivity activity = open();
        RecyclerView events = activity.findViewById(R.id.recyclerView_events);
        TextView noEvents = activity.findViewById(R.id.textView_noEvents);

        tap(activity, 6);
        // The header shows the tapped day as dd.MM.yyyy. dayCell skips the neighbouring months'
        // cells, so day 6 is always in the shown month.
        assertEquals(today.withDayOfMonth(6).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), ((TextView) activity.findViewById(R.id.textView_day)).getText().toString());
        assertEquals(View.GONE, noEvents.getVisibility());
        assertEquals(View.VISIBLE, events.getVisibility());
        // Day 6 has two seeded events, listed in this order. getChildCount counts laid-out rows,
        // which the idle in tap has brought up to date.
        assertEquals(2, events.getChildCount());
        assertEquals("Wrap workshop: matte foils", ((TextView) events.getChildAt(0)).getText().toString());
        assertEquals("Car wrap meet-up", ((TextView) events.getChildAt(1)).getText().toString());

        // Day 10 has no seeded event, so the empty text replaces the list.
        tap(activity, 10);
        assertEquals(View.VISIBLE, noEvents.getVisibility());
        assertEquals(View.GONE, events.getVisibility());
    }

    @Test
    public void theSelectedDayListsTheEventsThatAReloadBrings() throws Exception {
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        CalendarActivity activity = controller.get();
        // getEventsMap stays null until the first load finishes, which makes it the readiness
        // signal.
        MainThread.runUntil("events loaded", () -> activity.getEventsMap() != null);
        tap(activity, 10);
        JsonObject event = new JsonObject();
        event.addProperty("title", "Wrap day");
        event.addProperty("day", 10);
        event.addProperty("time", "9:00:00");
        // The event is added after the first load, so only a new request can bring it; day 10
        // stays selected meanwhile.
        api.server.list("events").add(event);

        // Coming back to the screen reloads the events
        controller.pause().resume();
        // The wait is on the map key rather than the view, because the list is rebuilt only after
        // the data arrives; the extra idle lets that rebuild run.
        MainThread.runUntil("events reloaded", () -> activity.getEventsMap().containsKey(today.withDayOfMonth(10)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        RecyclerView events = activity.findViewById(R.id.recyclerView_events);
        assertEquals(View.VISIBLE, events.getVisibility());
        assertEquals("Wrap day", ((TextView) events.getChildAt(0)).getText().toString());
    }

    @Test
    public void swipingToTheNextMonthShowsItsTitle() throws Exception {
        CalendarActivity activity = open();
        View calendar = activity.findViewById(R.id.calendarView);

        long time = SystemClock.uptimeMillis();
        float y = calendar.getHeight() / 2f;
        // Drags leftward from 10 px inside the right edge in ten 10 ms steps. Each move shifts x
        // by width/20, so the last move ends at width/2 - 10, just before the up event at the
        // centre.
        calendar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, calendar.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            calendar.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, calendar.getWidth() - 10 - step * calendar.getWidth() / 20f, y, 0));
        }
        calendar.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, calendar.getWidth() / 2f, y, 0));
        // Two seconds of looper time let the scroll settle on the next month before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(DateTimeFormatter.ofPattern("MMM yyyy").format(YearMonth.now().plusMonths(1)), title(activity));
    }

    /** Opens the calendar and waits for the events to load from the server. */
    private CalendarActivity open() throws InterruptedException {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        MainThread.runUntil("events loaded", () -> activity.getEventsMap() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static String title(CalendarActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString();
    }

    private static View shownMonth(CalendarActivity activity) {
        RecyclerView calendar = activity.findViewById(R.id.calendarView);
        LinearLayoutManager months = (LinearLayoutManager) calendar.getLayoutManager();
        // The first completely visible position is the shown month; a partly scrolled neighbour is
        // skipped.
        return months.findViewByPosition(months.findFirstCompletelyVisibleItemPosition());
    }

    private static String legend(CalendarActivity activity) {
        ViewGroup legend = shownMonth(activity).findViewById(R.id.legendLayout);
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < legend.getChildCount(); i++) {
            // Joins the legend cells with single spaces, producing the string the first test
            // compares.
            days.append(i == 0 ? "" : " ").append(((TextView) legend.getChildAt(i)).getText());
        }
        return days.toString();
    }

    /** The cell of a day of the shown month: its number shows, unlike the neighbouring months' days. */
    private static View dayCell(CalendarActivity activity, int day) {
        ViewGroup month = (ViewGroup) shownMonth(activity);
        // Child 0 is skipped; only the children after it are searched as week rows.
        for (int w = 1; w < month.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) month.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView text = week.getChildAt(d).findViewById(R.id.calendarDayText);
                // The first visible match is returned. A day that is not found fails with an
                // AssertionError naming it, rather than with a null view later.
                if (text.getVisibility() == View.VISIBLE && text.getText().toString().equals(String.valueOf(day))) {
                    return week.getChildAt(d);
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    private static void tap(CalendarActivity activity, int day) {
        // Clicks the number's TextView itself, then idles 100 ms so the selection and the event
        // list are redrawn before the caller looks.
        dayCell(activity, day).findViewById(R.id.calendarDayText).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
