/*
 * Tests DataUsageActivity against StandInServer. The screen requests getVPNUsageStat and then
 * getFishingStat for day, week, month and year, and the tests pump those requests with
 * TestSupport.runRequestsUntil. After that they read the text views and count the line segments
 * the graph draws in each colour. pumpUntil waits for a view to become visible, periods checks the
 * license of each recorded request and returns their periods, text reads a TextView, and draw
 * renders the LineGraphView into a Canvas that records each line. Each test starts from freshApp
 * and stops its own server in a finally block. The refusal case comes from storing an account
 * number the server doesn't know in VpnPreferences.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brameno.widget.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.util.VpnPreferences;

/** Data usage opened from the menu: both request chains against the stand-in, the graphs, the switches, a refusal. */
@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {

    /**
     * draw keys its counts by paint.getColor(), so these must equal the colours the graph paints
     * its two series with, or the lookups return null.
     */
    private static final int BLUE = Color.parseColor("#4FA3E0");
    private static final int ORANGE = Color.parseColor("#F28C28");

    @Before
    public void forgetEarlierTests() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void usageAndAttackGraphsComeFromTheServerAndARefusalShowsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        // The server starts after sign-in and is stopped in finally, so a failed assertion does
        // not leave it running.
        StandInServer server = TestSupport.startServer();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(BaseActivity.MENU_MY_DATA_USAGE);
            // The menu tap only records the intent, so the test builds the activity from it
            // itself.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(DataUsageActivity.class.getName(), intent.getComponent().getClassName());
            DataUsageActivity activity = Robolectric.buildActivity(DataUsageActivity.class, intent).setup().get();
            // The graph container becomes visible only once the whole request chain has answered.
            pumpUntil(activity, R.id.graphview);

            // The chain asked for every period of both series; the month traffic graph comes first.
            assertEquals(Arrays.asList("day", "week", "month", "year"), periods(server.received("getVPNUsageStat")));
            assertEquals(Arrays.asList("day", "week", "month", "year"), periods(server.received("getFishingStat")));
            assertEquals(app.getString(R.string.data_usage_total_month), text(activity, R.id.total));
            Map<Integer, Integer> lines = draw(activity);
            assertEquals(29, (int) lines.get(BLUE));
            assertEquals(29, (int) lines.get(ORANGE));

            // Week traffic: the data file's seven days of Wi-Fi and 3G for the licence.
            activity.findViewById(R.id.data_of_week_button).performClick();
            assertEquals("- 164 Mb", text(activity, R.id.data_wifi));
            assertEquals("- 56 Mb", text(activity, R.id.data_3g));
            // Switching the period rebuilds the graph, so it is drawn again and the counts come
            // from the new series.
            assertEquals(6, (int) draw(activity).get(BLUE));

            // Malware switches to the attack series for the same week; traffic switches back.
            activity.findViewById(R.id.malware_button).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.attack_layout).getVisibility());
            assertEquals(app.getString(R.string.data_attacks_total_week), text(activity, R.id.total));
            assertEquals("- 12 attacks", text(activity, R.id.attack));
            lines = draw(activity);
            assertEquals(6, (int) lines.get(BLUE));
            // merge adds only colours that were actually drawn, so an attack graph with no orange
            // line has no key for orange, not a count of 0.
            assertEquals(null, lines.get(ORANGE));
            // In malware mode, the period buttons change the attack count that is shown.
            activity.findViewById(R.id.data_of_day_button).performClick();
            assertEquals("- 3 attacks", text(activity, R.id.attack));
            // Switching back to traffic keeps the day period selected, which is why the cellular
            // figure is now the day's value.
            activity.findViewById(R.id.traffic_button).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.data_usage_layout).getVisibility());
            assertEquals("- 10 Mb", text(activity, R.id.data_3g));
            assertEquals(23, (int) draw(activity).get(ORANGE));

            // An account number the server doesn't know is refused: the error layout shows.
            new VpnPreferences(app).setAccountNumber("9999999");
            // The same intent is reused, but the new instance reads the changed account number
            // when it starts.
            DataUsageActivity refused = Robolectric.buildActivity(DataUsageActivity.class, intent).setup().get();
            pumpUntil(refused, R.id.error_layout);
            // On refusal the graph container is hidden and the error layout shows the generic
            // error text.
            assertEquals(View.GONE, refused.findViewById(R.id.graphview).getVisibility());
            assertEquals(app.getString(R.string.notification_error_toast), text(refused, R.id.tv_error));
        } finally {
            server.stop();
        }
    }

    @Test
    public void answersArrivingAroundAPauseStillFinishTheChainAndARefusedAttackAnswerShowsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        StandInServer server = TestSupport.startServer();
        try {
            ActivityController<DataUsageActivity> controller = Robolectric.buildActivity(DataUsageActivity.class).setup();
            DataUsageActivity activity = controller.get();
            // Paused and back while an attack request runs.
            TestSupport.runRequestsUntil(() -> activity.mRequestList.stream().anyMatch(r -> r.getRequestType() == 15));
            // ActivityController returns itself, so pause and resume run back to back while the
            // request is still running.
            controller.pause().resume();
            // Paused while the next answer arrives.
            TestSupport.runRequestsUntil(() -> server.received("getFishingStat").size() == 2);
            // The screen pauses just after the second attack request reaches the server, so that
            // request's answer arrives while paused.
            controller.pause();
            TestSupport.runRequestsUntil(() -> TestSupport.noneRunning(activity.mRequestList));
            controller.resume();
            pumpUntil(activity, R.id.graphview);
            // Exactly four attack requests shows that the pauses neither dropped part of the chain
            // nor sent any period twice.
            assertEquals(4, server.received("getFishingStat").size());

            // The attack requests go out for an account number the server doesn't know.
            DataUsageActivity refused = Robolectric.buildActivity(DataUsageActivity.class).setup().get();
            // The account number changes only after a request with period "year" is queued, so the
            // refusal comes partway through the chain, not on its first request.
            TestSupport.runRequestsUntil(() -> refused.mRequestList.stream().anyMatch(r -> "year".equals(r.getString("period"))));
            new VpnPreferences(app).setAccountNumber("9999999");
            pumpUntil(refused, R.id.error_layout);
            assertEquals(View.GONE, refused.findViewById(R.id.graphview).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** Runs the requests the screen started and delivers their results until the view shows. */
    private static void pumpUntil(DataUsageActivity activity, int viewId) throws Exception {
        // The condition is checked again after each round of requests, so pumping stops as soon as
        // the view is visible.
        TestSupport.runRequestsUntil(() -> activity.findViewById(viewId).getVisibility() == View.VISIBLE);
    }

    /**
     * Every recorded request must carry TestSupport.ACCOUNT as its license. The periods come back
     * in the order they were received, which the list comparison depends on.
     */
    private static List<String> periods(List<Map<String, String>> requests) {
        List<String> periods = new ArrayList<String>();
        for (Map<String, String> request : requests) {
            assertEquals(TestSupport.ACCOUNT, request.get("license"));
            periods.add(request.get("period"));
        }
        return periods;
    }

    private static String text(DataUsageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws the graph on screen and counts the line segments drawn in each colour. */
    private static Map<Integer, Integer> draw(DataUsageActivity activity) {
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.graphview);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof LineGraphView);
        View graph = container.getChildAt(0);
        // A fixed exact 480 by 320 size makes the segment counts independent of any screen size.
        graph.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 480, 320);
        final Map<Integer, Integer> lines = new java.util.HashMap<Integer, Integer>();
        // Only drawLine is overridden, and each call adds one to the count for its paint colour.
        // For example, three blue lines give {BLUE=3}, and every other drawing call goes to the
        // plain Canvas.
        graph.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.merge(paint.getColor(), 1, Integer::sum);
            }
        });
        return lines;
    }
}
