/*
 * Shows a line graph of network traffic or of attack counts for a day, week, month or year,
 * fetched through the request manager. On creation getDataUsage asks for the day's usage. Each
 * response reaching onRequestFinished is stored in a map under the current mTimeRange, which then
 * moves on to week, month and year and sends the next request. After that the same chain runs for
 * attack counts, and the month traffic graph is drawn. mTimeRange therefore names the period of
 * the request in flight while loading, and the selected period afterwards. Button clicks only
 * change mode or period and redraw from the two maps through showDataGraph and updateData.
 */
package zensato.com.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.velritro.model.DataUsageDay;
import com.foxykeep.datadroid.requestmanager.Request;
import com.brameno.widget.graphview.GraphView;
import com.brameno.widget.graphview.GraphViewSeries;
import com.brameno.widget.graphview.LineGraphView;

import java.util.HashMap;
import java.util.List;

import zensato.com.R;
import zensato.com.util.Format;
import zensato.com.util.Logger;

/**
 * Data usage activity
 */
public class DataUsageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DataUsageActivity.class.getSimpleName();

    /** Time range */
    public static final String DAY = "day";
    /**
     * Together with DAY, these strings serve as keys of both maps, as the "period" parameter sent
     * with each request, and as the range handed to LineGraphView.
     */
    public static final String WEEK = "week";
    public static final String MONTH = "month";
    public static final String YEAR = "year";

    /** Time range now */
    private String mTimeRange;

    /** Data usage day list */
    private List<DataUsageDay> mDataList;
    /** Hash map for Data usage */
    private HashMap<String, List<DataUsageDay>> mDataMap;

    /** Attack list */
    private List<Integer> mAttackList;
    /** Hash map for Attack */
    private HashMap<String, List<Integer>> mAttackMap;

    /**
     * True draws traffic (Wi-Fi plus 3G, 3G used, 3G saved) and false draws attack counts. It is
     * set true in onCreate and cannot change while loading, because every button is disabled then.
     */
    private boolean mIsTraffic;

    /**
     * Four period buttons and two mode buttons. All use this activity as click listener, are
     * disabled while the requests run and are re-enabled in showDataGraph.
     */
    private Button mDayButton;
    private Button mWeekButton;
    private Button mMonthButton;
    private Button mYearButton;
    private Button mTrafficButton;
    private Button mMalwareButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_usage_activity);
        mDayButton = (Button) findViewById(R.id.data_of_day_button);
        mWeekButton = (Button) findViewById(R.id.data_of_week_button);
        mMonthButton = (Button) findViewById(R.id.data_of_month_button);
        mYearButton = (Button) findViewById(R.id.data_of_year_button);
        mTrafficButton = (Button) findViewById(R.id.traffic_button);
        mMalwareButton = (Button) findViewById(R.id.malware_button);
        mDayButton.setOnClickListener(this);
        mWeekButton.setOnClickListener(this);
        mMonthButton.setOnClickListener(this);
        mYearButton.setOnClickListener(this);
        mTrafficButton.setOnClickListener(this);
        mMalwareButton.setOnClickListener(this);

        // The flag must be set before loading, because the last attack response draws the graph in
        // whatever mode it holds.
        mIsTraffic = true;
        // Starts the chain of eight requests, four for usage and four for attacks; the buttons
        // stay disabled until the last one is answered.
        getDataUsage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Add the BaseActivity as a RequestListener for all of its registered requests
        for (int i = 0; i < mRequestList.size(); i++) {
            Request request = mRequestList.get(i);
            // A usage or attack request that is still running gets this activity back as its
            // listener, and the loading state is shown again, because nothing can be drawn until
            // the chain's last response arrives.
            if (mRequestManager.isRequestInProgress(request)
                    && (request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_DATA_USAGE
                            || request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_GET_FISHING_ATTACK)) {
                mRequestManager.addRequestListener(this, request);
                mDayButton.setEnabled(false);
                mWeekButton.setEnabled(false);
                mMonthButton.setEnabled(false);
                mYearButton.setEnabled(false);
                mTrafficButton.setEnabled(false);
                mMalwareButton.setEnabled(false);
                findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.graphview).setVisibility(View.GONE);
                findViewById(R.id.error_layout).setVisibility(View.GONE);
            } else if (!mRequestManager.isRequestInProgress(request)) {
                // Replayed while still listed, so onRequestFinished takes it, then removed. Other
                // running requests (a country download) stay with the listener BaseActivity gave
                // them back.
                mRequestManager.callListenerWithCachedData(this, request);
                mRequestList.remove(request);
                // The removal shifts the next element into slot i, and stepping back keeps it from
                // being skipped. With finished requests at 0 and 1, removing index 0 moves the
                // second to 0, and i-- followed by i++ revisits 0.
                i--;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Mode buttons and period buttons each change only one of the two settings. The graph
        // therefore combines the last chosen mode with the last chosen period.
        switch (view.getId()) {
            case R.id.traffic_button:
                mIsTraffic = true;
                break;

            case R.id.malware_button:
                mIsTraffic = false;
                break;

            case R.id.data_of_day_button:
                mTimeRange = DAY;
                break;

            case R.id.data_of_week_button:
                mTimeRange = WEEK;
                break;

            case R.id.data_of_month_button:
                mTimeRange = MONTH;
                break;

            case R.id.data_of_year_button:
                mTimeRange = YEAR;
                break;

            default:
                break;
        }
        // Every click, including an unmatched id, redraws from data already in the maps; no
        // request is sent.
        showDataGraph();
    }

    /**
     * Re-enables all buttons and highlights the active mode button. It then copies the list for
     * mTimeRange from the matching map into mDataList or mAttackList, which updateData reads, so
     * it must run before updateData.
     */
    void showDataGraph() {
        mDayButton.setEnabled(true);
        mWeekButton.setEnabled(true);
        mMonthButton.setEnabled(true);
        mYearButton.setEnabled(true);
        mTrafficButton.setEnabled(true);
        mMalwareButton.setEnabled(true);

        if (mIsTraffic) {
            mTrafficButton.setTextColor(Color.parseColor(getString(R.color.green)));
            mTrafficButton.setBackgroundResource(R.drawable.btn_bg);
            mMalwareButton.setTextColor(Color.parseColor(getString(R.color.white)));
            mMalwareButton.setBackgroundDrawable(null);

            // Each list entry is one graph point. maxY is the largest per-point Wi-Fi plus 3G
            // total, so the top series fits. Example: totals 3, 9 and 4 give maxX 3 and maxY 9.
            mDataList = mDataMap.get(mTimeRange);
            int maxX = mDataList.size();
            long maxY = 0;
            for (DataUsageDay day : mDataList) {
                long dataTotal = day.getWiFiData() + day.get3gDataUsed();
                if (dataTotal > maxY) {
                    maxY = dataTotal;
                }
            }
            // An empty list skips updateData and leaves the visible layouts as they were.
            if (mDataList.size() != 0 && maxY >= 0) {
                updateData(maxX, maxY);
            }
        } else {
            mMalwareButton.setTextColor(Color.parseColor(getString(R.color.green)));
            mMalwareButton.setBackgroundResource(R.drawable.btn_bg);
            mTrafficButton.setTextColor(Color.parseColor(getString(R.color.white)));
            mTrafficButton.setBackgroundDrawable(null);

            // The same scan over attack counts; maxY is the highest single count, so counts 0, 2,
            // 1 give maxX 3 and maxY 2.
            mAttackList = mAttackMap.get(mTimeRange);
            int maxX = mAttackList.size();
            long maxY = 0;
            for (int attack : mAttackList) {
                if (attack > maxY) {
                    maxY = attack;
                }
            }
            if (mAttackList.size() != 0 && maxY >= 0) {
                updateData(maxX, maxY);
            }
        }
    }

    /**
     * Rebuilds the graph for the current mode and period from mDataList or mAttackList, both set
     * by showDataGraph, and fills the totals text below it.
     */
    private void updateData(int maxX, long maxY) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.graphview).setVisibility(View.VISIBLE);
        findViewById(R.id.error_layout).setVisibility(View.GONE);

        // Add the custom Linegraph View
        LinearLayout graphContainer = (LinearLayout) findViewById(R.id.graphview);
        // Clears the graph from the previous draw; without this each click would add another graph
        // to the container.
        graphContainer.removeAllViews();

        // All period buttons are reset first, so only the one matching mTimeRange ends up
        // highlighted. A value outside the four constants leaves none highlighted.
        mDayButton.setTextColor(Color.parseColor(getString(R.color.white)));
        mDayButton.setBackgroundDrawable(null);
        mWeekButton.setTextColor(Color.parseColor(getString(R.color.white)));
        mWeekButton.setBackgroundDrawable(null);
        mMonthButton.setTextColor(Color.parseColor(getString(R.color.white)));
        mMonthButton.setBackgroundDrawable(null);
        mYearButton.setTextColor(Color.parseColor(getString(R.color.white)));
        mYearButton.setBackgroundDrawable(null);

        if (mTimeRange.equals(DAY)) {
            mDayButton.setTextColor(Color.parseColor(getString(R.color.green)));
            mDayButton.setBackgroundResource(R.drawable.btn_bg);
        } else if (mTimeRange.equals(WEEK)) {
            mWeekButton.setTextColor(Color.parseColor(getString(R.color.green)));
            mWeekButton.setBackgroundResource(R.drawable.btn_bg);
        } else if (mTimeRange.equals(MONTH)) {
            mMonthButton.setTextColor(Color.parseColor(getString(R.color.green)));
            mMonthButton.setBackgroundResource(R.drawable.btn_bg);
        } else if (mTimeRange.equals(YEAR)) {
            mYearButton.setTextColor(Color.parseColor(getString(R.color.green)));
            mYearButton.setBackgroundResource(R.drawable.btn_bg);
        }

        // The mode flag goes to the graph view as well as choosing which series are built below.
        LineGraphView graphView = new LineGraphView(this, mIsTraffic);
        graphView.setTimeRange(mTimeRange);
        // Points sit at x = 0 to maxX - 1, so the x range is one less than the count: 7 week
        // points give a range of 6.
        graphView.setRangeX(maxX - 1);
        // The y range is the maximum from showDataGraph, so the tallest point reaches the top: 9
        // in that example.
        graphView.setRangeY(maxY);
        graphContainer.addView(graphView);
        // Builds three series over the same x positions and, in the same loop, sums each quantity
        // across the period for the text labels.
        if (mIsTraffic) {
            GraphView.GraphViewData[] total_data = new GraphView.GraphViewData[mDataList.size()];
            GraphView.GraphViewData[] used_3g_data = new GraphView.GraphViewData[mDataList.size()];
            GraphView.GraphViewData[] saved_data = new GraphView.GraphViewData[mDataList.size()];
            long data_of_3g = 0;
            long data_of_wifi = 0;
            long data_of_3g_saved = 0;
            for (int i = 0; i < mDataList.size(); i++) {
                DataUsageDay day = mDataList.get(i);
                // The total is Wi-Fi plus 3G used, the same sum that showDataGraph used for maxY,
                // so this series is the highest line.
                total_data[i] = new GraphView.GraphViewData(i, day.getWiFiData() + day.get3gDataUsed());
                used_3g_data[i] = new GraphView.GraphViewData(i, day.get3gDataUsed());
                saved_data[i] = new GraphView.GraphViewData(i, day.get3gDataSaved());
                data_of_3g += day.get3gDataUsed();
                data_of_wifi += day.getWiFiData();
                data_of_3g_saved += day.get3gDataSaved();
            }

            GraphViewSeries total_series = new GraphViewSeries(new GraphViewSeries.GraphViewStyle(Color
                    .parseColor(getString(R.color.light_blue))), total_data);
            graphView.addSeries(total_series);

            GraphViewSeries used_3g_series = new GraphViewSeries(new GraphViewSeries.GraphViewStyle(Color
                    .parseColor(getString(R.color.orange))), used_3g_data);
            graphView.addSeries(used_3g_series);

            GraphViewSeries saved_series = new GraphViewSeries(new GraphViewSeries.GraphViewStyle(Color
                    .parseColor(getString(R.color.green))), saved_data);
            graphView.addSeries(saved_series);

            // In traffic mode only the usage text block is shown and the attack block is hidden;
            // the else branch does the reverse.
            findViewById(R.id.data_usage_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.attack_layout).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.total)).setText(total());
            ((TextView) findViewById(R.id.data_3g)).setText("- " + Format.convertSize(data_of_3g));
            ((TextView) findViewById(R.id.data_wifi)).setText("- " + Format.convertSize(data_of_wifi));
            ((TextView) findViewById(R.id.data_3g_saved)).setText("- " + Format.convertSize(data_of_3g_saved));
        } else {
            // One series of attack counts; their sum fills the attack label, so counts 1, 0, 2
            // give "- 3 attacks".
            GraphView.GraphViewData[] attack_data = new GraphView.GraphViewData[mAttackList.size()];
            long attack = 0;
            for (int i = 0; i < mAttackList.size(); i++) {
                attack_data[i] = new GraphView.GraphViewData(i, mAttackList.get(i));
                attack = attack + mAttackList.get(i);
            }

            GraphViewSeries attack_series = new GraphViewSeries(new GraphViewSeries.GraphViewStyle(Color
                    .parseColor(getString(R.color.light_blue))), attack_data);
            graphView.addSeries(attack_series);

            findViewById(R.id.data_usage_layout).setVisibility(View.GONE);
            findViewById(R.id.attack_layout).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.total)).setText(total());
            ((TextView) findViewById(R.id.attack))
                    .setText("- " + String.valueOf(attack) + " attacks");
        }
    }

    /**
     * Picks the heading for the totals from the period and mode, matching the period
     * case-insensitively. Any range that is not day, week or month gets the year string.
     */
    private String total() {
        String total = "";
        if (mTimeRange.equalsIgnoreCase(DAY)) {
            if (mIsTraffic) {
                total = getString(R.string.data_usage_total_day);
            } else {
                total = getString(R.string.data_attacks_total_day);
            }
        } else if (mTimeRange.equalsIgnoreCase(WEEK)) {
            if (mIsTraffic) {
                total = getString(R.string.data_usage_total_week);
            } else {
                total = getString(R.string.data_attacks_total_week);
            }
        } else if (mTimeRange.equalsIgnoreCase(MONTH)) {
            if (mIsTraffic) {
                total = getString(R.string.data_usage_total_month);
            } else {
                total = getString(R.string.data_attacks_total_month);
            }
        } else {
            if (mIsTraffic) {
                total = getString(R.string.data_usage_total_year);
            } else {
                total = getString(R.string.data_attacks_total_year);
            }
        }
        return total;
    }

    /**
     * Puts the screen into its loading state, discards earlier results by creating new maps, and
     * sends the first request of the chain for the day period. onRequestFinished sends each
     * following request. Adding the request to mRequestList makes the callbacks and onResume treat
     * it as this activity's own.
     */
    public void getDataUsage() {
        mDayButton.setEnabled(false);
        mWeekButton.setEnabled(false);
        mMonthButton.setEnabled(false);
        mYearButton.setEnabled(false);
        mTrafficButton.setEnabled(false);
        mMalwareButton.setEnabled(false);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.graphview).setVisibility(View.GONE);
        findViewById(R.id.error_layout).setVisibility(View.GONE);

        mDataMap = new HashMap<String, List<DataUsageDay>>();
        mAttackMap = new HashMap<String, List<Integer>>();
        // mTimeRange must be DAY here, because onRequestFinished reads it to tell which period a
        // response belongs to.
        mTimeRange = DAY;

        Logger.d(TAG, "getDataUsage");
        Request dataUsageRequest = BaseRequestFactory.getDataUsageRequest();
        // Every request in the chain carries the account number from the preferences as "license"
        // and the current range as "period".
        dataUsageRequest.put("license", mVpnPreferences.getAccountNumber());
        dataUsageRequest.put("period", mTimeRange);

        mRequestManager.execute(dataUsageRequest, this);
        mRequestList.add(dataUsageRequest);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // If this request was registered, remove it after the response was received
        if (mRequestList.contains(request)) {
            // The boolean under "type" is the success flag. A country list response goes to the
            // base class.
            boolean result = resultData.getBoolean("type");
            boolean debug = false;

            // Only registered requests reach this switch. A usage or attack response is stored
            // under mTimeRange, which still names the period that was just requested.
            switch (request.getRequestType()) {

                case BaseRequestFactory.REQUEST_TYPE_GET_COUNTRIES:
                    // Country list responses are handed to the base class.
                    super.onRequestFinished(request, resultData);
                    break;

                case BaseRequestFactory.REQUEST_TYPE_DATA_USAGE:
                    // Removed before the next request is added, so mRequestList holds at most one
                    // request of the chain at a time.
                    mRequestList.remove(request);
                    Logger.d(TAG, "onRequestFinished " + mTimeRange);

                    // A false success flag or a missing range shows the error and sends no further
                    // request, so the chain stops here.
                    if (result && mTimeRange != null) {
                        if (mTimeRange.equals(DataUsageActivity.DAY)) {
                            List<DataUsageDay> dataUsageList = resultData
                                    .getParcelableArrayList("data_usage_list");
                            if (debug) {
                                for (int i = 0; i < dataUsageList.size(); i++) {
                                    dataUsageList.get(i)
                                            .set3gDataUsed(
                                                    (int) (Math.random() * 400 + Math.random() * 200) * 10000);
                                    dataUsageList.get(i)
                                            .setWiFiData(
                                                    (int) (Math.random() * 500 + Math.random() * 300) * 10000);
                                }
                            }
                            // Stored under the period just answered. mTimeRange then moves to the
                            // next period before the next request is built, because that request's
                            // "period" is read from it.
                            mDataMap.put(mTimeRange, dataUsageList);

                            mTimeRange = DataUsageActivity.WEEK;
                            Request dataUsageRequest = BaseRequestFactory.getDataUsageRequest();
                            dataUsageRequest.put("license", mVpnPreferences.getAccountNumber());
                            dataUsageRequest.put("period", mTimeRange);
                            mRequestManager.execute(dataUsageRequest, this);
                            mRequestList.add(dataUsageRequest);

                        } else if (mTimeRange.equals(DataUsageActivity.WEEK)) {
                            List<DataUsageDay> dataUsageList = resultData
                                    .getParcelableArrayList("data_usage_list");
                            if (debug) {
                                for (int i = 0; i < dataUsageList.size(); i++) {
                                    dataUsageList.get(i)
                                            .set3gDataUsed(
                                                    (int) (Math.random() * 1200 + Math.random() * 600) * 50000);
                                    dataUsageList.get(i)
                                            .setWiFiData(
                                                    (int) (Math.random() * 2000 + Math.random() * 1200) * 50000);
                                }
                            }
                            mDataMap.put(mTimeRange, dataUsageList);

                            mTimeRange = DataUsageActivity.MONTH;
                            Request dataUsageRequest = BaseRequestFactory.getDataUsageRequest();
                            dataUsageRequest.put("license", mVpnPreferences.getAccountNumber());
                            dataUsageRequest.put("period", mTimeRange);
                            mRequestManager.execute(dataUsageRequest, this);
                            mRequestList.add(dataUsageRequest);

                        } else if (mTimeRange.equals(DataUsageActivity.MONTH)) {

                            List<DataUsageDay> dataUsageList = resultData
                                    .getParcelableArrayList("data_usage_list");
                            if (debug) {
                                for (int i = 0; i < dataUsageList.size(); i++) {
                                    dataUsageList.get(i)
                                            .set3gDataUsed(
                                                    (int) (Math.random() * 1200 + Math.random() * 600) * 50000);
                                    dataUsageList.get(i)
                                            .setWiFiData(
                                                    (int) (Math.random() * 2000 + Math.random() * 1200) * 50000);
                                }

                                List<DataUsageDay> dataUsageListWeek = mDataMap.get("week");
                                for (int i = dataUsageList.size() - 1, j = dataUsageListWeek.size() - 1; j >= 0; i--, j--) {
                                    dataUsageList.set(i, dataUsageListWeek.get(j));
                                }
                            }
                            mDataMap.put(mTimeRange, dataUsageList);

                            mTimeRange = DataUsageActivity.YEAR;
                            Request dataUsageRequest = BaseRequestFactory.getDataUsageRequest();
                            dataUsageRequest.put("license", mVpnPreferences.getAccountNumber());
                            dataUsageRequest.put("period", mTimeRange);
                            mRequestManager.execute(dataUsageRequest, this);
                            mRequestList.add(dataUsageRequest);

                        } else if (mTimeRange.equals(DataUsageActivity.YEAR)) {
                            List<DataUsageDay> dataUsageList = resultData
                                    .getParcelableArrayList("data_usage_list");
                            if (debug) {
                                for (int i = 0; i < dataUsageList.size(); i++) {
                                    dataUsageList.get(i)
                                            .set3gDataUsed(
                                                    (int) (Math.random() * 100 + Math.random() * 50) * 1000000);
                                    dataUsageList.get(i)
                                            .setWiFiData(
                                                    (int) (Math.random() * 350 + Math.random() * 100) * 1000000);
                                }
                            }
                            mDataMap.put(mTimeRange, dataUsageList);

                            // After the year of traffic, the range goes back to day and the attack
                            // chain starts with the same license and period parameters.
                            mTimeRange = DataUsageActivity.DAY;
                            Request fishingAttackRequest = BaseRequestFactory.getFishingAttackRequest();
                            fishingAttackRequest.put("license", mVpnPreferences.getAccountNumber());
                            fishingAttackRequest.put("period", mTimeRange);
                            mRequestManager.execute(fishingAttackRequest, this);
                            mRequestList.add(fishingAttackRequest);
                        }
                    } else {
                        showError();
                    }
                    break;

                case BaseRequestFactory.REQUEST_TYPE_GET_FISHING_ATTACK:
                    // Attack responses follow the same day, week, month, year order and fill
                    // mAttackMap.
                    mRequestList.remove(request);
                    Logger.d(TAG, "REQUEST_TYPE_GET_FISHING_ATTACK " + mTimeRange);

                    if (result && mTimeRange != null) {
                        if (mTimeRange.equals(DataUsageActivity.DAY)) {
                            List<Integer> fishingAttackList = resultData
                                    .getIntegerArrayList("fishing_attack_list");
                            if (debug) {
                                for (int i = 0; i < fishingAttackList.size(); i++) {
                                    fishingAttackList.set(i, (int) (Math.random() * 2));
                                }
                            }
                            mAttackMap.put(mTimeRange, fishingAttackList);

                            mTimeRange = DataUsageActivity.WEEK;
                            Request fishingAttackRequest = BaseRequestFactory.getFishingAttackRequest();
                            fishingAttackRequest.put("license", mVpnPreferences.getAccountNumber());
                            fishingAttackRequest.put("period", mTimeRange);
                            mRequestManager.execute(fishingAttackRequest, this);
                            mRequestList.add(fishingAttackRequest);
                        } else if (mTimeRange.equals(DataUsageActivity.WEEK)) {
                            List<Integer> fishingAttackList = resultData
                                    .getIntegerArrayList("fishing_attack_list");
                            if (debug) {
                                for (int i = 0; i < fishingAttackList.size(); i++) {
                                    fishingAttackList.set(i, (int) (Math.random() * 5 + Math.random() * 3));
                                }
                            }
                            mAttackMap.put(mTimeRange, fishingAttackList);

                            mTimeRange = DataUsageActivity.MONTH;
                            Request fishingAttackRequest = BaseRequestFactory.getFishingAttackRequest();
                            fishingAttackRequest.put("license", mVpnPreferences.getAccountNumber());
                            fishingAttackRequest.put("period", mTimeRange);
                            mRequestManager.execute(fishingAttackRequest, this);
                            mRequestList.add(fishingAttackRequest);

                        } else if (mTimeRange.equals(DataUsageActivity.MONTH)) {
                            List<Integer> fishingAttackList = resultData
                                    .getIntegerArrayList("fishing_attack_list");
                            if (debug) {
                                for (int i = 0; i < fishingAttackList.size(); i++) {
                                    fishingAttackList.set(i, (int) (Math.random() * 5 + Math.random() * 3));
                                }
                            }
                            mAttackMap.put(mTimeRange, fishingAttackList);

                            mTimeRange = DataUsageActivity.YEAR;
                            Request fishingAttackRequest = BaseRequestFactory.getFishingAttackRequest();
                            fishingAttackRequest.put("license", mVpnPreferences.getAccountNumber());
                            fishingAttackRequest.put("period", mTimeRange);
                            mRequestManager.execute(fishingAttackRequest, this);
                            mRequestList.add(fishingAttackRequest);

                        } else if (mTimeRange.equals(DataUsageActivity.YEAR)) {
                            List<Integer> fishingAttackList = resultData
                                    .getIntegerArrayList("fishing_attack_list");
                            if (debug) {
                                for (int i = 0; i < fishingAttackList.size(); i++) {
                                    fishingAttackList.set(i, (int) (Math.random() * 20 + Math.random() * 5));
                                }
                            }
                            mAttackMap.put(mTimeRange, fishingAttackList);

                            // All eight responses have arrived. Month becomes the first period
                            // shown, in the mode mIsTraffic holds, and showDataGraph re-enables
                            // the buttons.
                            mTimeRange = DataUsageActivity.MONTH;
                            showDataGraph();
                        }
                    } else {
                        showError();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // If this request was registered, remove it after the error was received
        if (mRequestList.contains(request)) {
            // Removed first, so onResume will not replay it later.
            mRequestList.remove(request);
            // Only the chain's request types show the error layout. The chain does not resume,
            // because the next request is sent only from onRequestFinished.
            if (request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_DATA_USAGE
                    || request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_GET_FISHING_ATTACK) {
                showError();
            }
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        // If this request was registered, remove it after the error was received
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
            // Same handling as a connection error. Only the data usage and attack requests show
            // the error layout.
            if (request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_DATA_USAGE
                    || request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_GET_FISHING_ATTACK) {
                showError();
            }
        }
    }

    /**
     * Hides progress and graph and shows the error text. The buttons are left as they are, so
     * after a failed load they keep the disabled state that getDataUsage gave them.
     */
    private void showError() {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.graphview).setVisibility(View.GONE);
        findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_error)).setText(R.string.notification_error_toast);
    }

    /** ActionBar */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True reports the item as handled.
        boolean result = true;
        switch (item.getItemId()) {
            // The data usage item is consumed with no action. Every other item goes to the base class.
            case MENU_MY_DATA_USAGE:
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
