/*
 * Runs the chest continuous-temperature screen: a slide bar starts or ends a measurement, a
 * SeekArc holds the alarm range and shows the latest reading, and a line chart plots the readings.
 * Readings arrive as DataEvent strings through onEvent, which updates the arc and appends a chart
 * point. Saved preferences hold state across visits: the open flag, the range bounds and the
 * semicolon-separated reading history, which onCreate replays into the chart and onResume uses to
 * restore the current value. Sliding to unlock sends the device a stop then a start signal and
 * starts ContinueService; sliding back stops it and clears the saved readings and chart.
 */
package com.solderio.egg;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.UIUtils;
import com.solderio.egg.view.SlideToUnlock;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.triggertrap.seekarc.SeekArc;

import java.util.Timer;
import java.util.TimerTask;

public class ChestContinuousMeasureActivity extends BaseActivity {

    private SlideToUnlock                                       unlockBar;
    private ImageView                                           batteryView;

    private LineChart                                           lineChartView = null;
    private TextView                                            rangeView;
    private SeekArc                                             seekArc;

    /**
     * Recomputed on every touch of the slide bar, so it only reflects the state at the latest
     * touch event.
     */
    private boolean                                             canSlide      = false;

    /**
     * Switches the battery icon on the bluetooth connect and disconnect actions; any other action
     * string leaves it unchanged.
     */
    public void onEvent(final EventConst.BluetoothStateChangeEvent event) {
        String action = event.getData().toString();
        if (action.equals("UART.ACTION_GATT_CONNECTED")) {
            showPower(batteryView, true);
        } else if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {
            showPower(batteryView, false);
        }
    }

    /**
     * The payload is a single reading as text; a non-numeric string makes Float.parseFloat throw.
     * The same value goes to both the arc and the chart.
     */
    public void onEvent(final EventConst.DataEvent event) {
        String temperatures = (String) event.getData();
        // 设置 温度到seekbar上
        seekArc.setCurrentValue(Float.parseFloat(temperatures));
        addEntry(Float.valueOf(temperatures));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continuous_measurement);
        initView();
        initChartView();
        // Sets the battery icon from the current connection, since connect events that came before
        // this screen existed are not replayed.
        boolean isConnect = ((BabyApplication) getApplication()).isConnect();
        showPower(batteryView, isConnect);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        // 进入时判断是否开启了监听
        boolean isContinueOpen = SharedPrefsManager.getBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", false);
        // When a measurement is still open, the service is started again and the bar is put at
        // full progress so it shows the ended-measurement position; otherwise the bar is reset to
        // the start position.
        if (isContinueOpen) {
            Intent intent = new Intent(this, ContinueService.class);
            startService(intent);
            unlockBar.seekbar.setProgress(100);
            unlockBar.setLeftViewText("滑动结束测量");
            unlockBar.setRightViewText("");
            resetCurrentTemperature();
        } else {
            unlockBar.seekbar.setProgress(0);
            unlockBar.setLeftViewText("");
            unlockBar.setRightViewText("滑动开始测量");
        }
    }

    /**
     * Expects the saved history as values each followed by ';', and shows only the last one on the
     * arc. An empty or missing history leaves the arc unchanged and only logs.
     */
    private void resetCurrentTemperature() {
        String continuousTemperature = SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_DATA");
        if (continuousTemperature != null && !continuousTemperature.equals("")) {
            // Searches back from the second-to-last character so the trailing ';' is skipped. For
            // "36.5;36.7;" (length 10) the search from index 8 finds 4, and substring(5, 9) gives
            // "36.7"; for "36.5;" it finds -1 and substring(0, 4) gives "36.5".
            int last = continuousTemperature.lastIndexOf(';', continuousTemperature.length() - 2);
            String lastTemperature = continuousTemperature.substring(last + 1, continuousTemperature.length() - 1);
            seekArc.setCurrentValue(Float.parseFloat(lastTemperature));
        } else {
            Log.e("ContinuousActivity", "temperature data null!");
        }
    }

    @Override
    protected void onPause() {
        AVAnalytics.onPause(this);
        super.onPause();
    }

    private void initView() {

        findViewById(R.id.continuous_header_right_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAlert(ChestContinuousMeasureActivity.this, "胸前连续测温", R.drawable.icon_help_03,
                        "胸前连续测温功能的使用方法：将宝蛋儿与磁性吸扣配合，夹住衣服，固定在合适的测温位置，建议胸前或者腋下。在连续测温页面设置报警阈值，然后滑动开始测量滑块开始测量。在宝蛋儿采集的数据连续3个值超过所设置的报警阈值时触发报警，高温情况意味着宝宝发烧，需及时降温或者就医，低温有可能是宝蛋儿脱落，需及时矫正。");
            }
        });

        unlockBar = (SlideToUnlock) findViewById(R.id.continuous_measurement_lock);
        batteryView = (ImageView) findViewById(R.id.continuous_measure_battery);
        batteryView.setBackgroundResource(R.drawable.icon_bluetooth_break);

        rangeView = (TextView) findViewById(R.id.temperature_range);
        seekArc = (SeekArc) findViewById(R.id.seekArc);

        UIUtils.setStatusBarColor(this, R.color.back_dark_green);

        // Each range change is written straight to preferences, so the saved bounds follow the arc
        // while it is being dragged.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekArc seekArc, float minprogress, float maxprogress) {
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {}

            @Override
            public void onProgressChanged(SeekArc seekArc, float minprogress, float maxprogress, boolean fromUser) {
                rangeView.setText(String.format("%.1f", minprogress) + "-" + String.format("%.1f", maxprogress));

                SharedPrefsManager.setFloatPreference(ChestContinuousMeasureActivity.this,
                        "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", maxprogress);
                SharedPrefsManager.setFloatPreference(ChestContinuousMeasureActivity.this,
                        "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", minprogress);

            }
        });

        // Both thumbs start from the saved bounds, defaulting to 33 and 41, converted to angles by
        // calculate.
        seekArc.setMinInitAngle(calculate(SharedPrefsManager.getFloatPreference(this,
                "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 33f)));

        seekArc.setMaxInitAngle(calculate(SharedPrefsManager.getFloatPreference(this,
                "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41f)));

        rangeView.setText(String.format("%.1f",
                SharedPrefsManager.getFloatPreference(this, "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 33f))
                + "-"
                + String.format("%.1f",
                        SharedPrefsManager.getFloatPreference(this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41f)));

        // The bar text changes before any connection check, so it shows the measuring state even
        // when no device is connected.
        unlockBar.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {

            @Override
            public void onUnlock() {
                unlockBar.setLeftViewText("滑动结束测量");
                unlockBar.setRightViewText("");
                // The reminder dialog shows unless its checkbox was ticked earlier, because that
                // preference defaults to true.
                boolean showAlert = SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this,
                        "PREF_NO_MORE_SHOW_CHEST", true);
                Log.d("Chest", "isShowAlert = " + showAlert);
                if (showAlert) {
                    showNoMoreShowDialog();
                }
                boolean isConnect = ((BabyApplication) getApplication()).isConnect();
                // Only when connected: the byte named stop is sent at once and the byte named
                // start 300 ms later on a timer thread. The service starts either way.
                if (isConnect) {
                    final byte[] stop = { 0x07 };
                    final byte[] start = { 0x03 };
                    CommonUtil.sendSignal(ChestContinuousMeasureActivity.this, stop);
                    final Timer startTimer = new Timer();
                    startTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            CommonUtil.sendSignal(ChestContinuousMeasureActivity.this, start);
                            // The timer runs one task and is then cancelled so its thread ends.
                            startTimer.cancel();
                        }
                    }, 300);
                }
                // 启动解析服务
                Intent intent = new Intent(ChestContinuousMeasureActivity.this, ContinueService.class);
                startService(intent);
            }

            // Cleanup clears both the saved history and the chart, so the next measurement starts
            // from an empty plot.
            @Override
            public void onLock() {
                // 关闭测量滑块，恢复到初始状态
                unlockBar.setLeftViewText("");
                unlockBar.setRightViewText("滑动开始测量");
                // Cleanup happens if ActivityManager lists the service as running, or if the open
                // flag is still set after the system has ended the service.
                if (isContinueServiceRunning() || SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this,
                        "PREF_CHEST_CONTINUE_OPEN", false)) {
                    // 关闭服务
                    Intent intent = new Intent(ChestContinuousMeasureActivity.this, ContinueService.class);
                    stopService(intent);
                    // 修改状态
                    SharedPrefsManager.setBooleanPreference(ChestContinuousMeasureActivity.this,
                            "PREF_CHEST_CONTINUE_OPEN", false);
                    // 清空数据
                    SharedPrefsManager.setStringPreference(ChestContinuousMeasureActivity.this, "PREF_BLUETOOTH_DATA",
                            "");
                    // The saved string is emptied rather than removed, which the null-or-empty
                    // checks elsewhere treat as no data.
                    lineChartView.clearValues();
                }
            }
        });

        unlockBar.setTextViewColor(R.color.back_dark_green);
        unlockBar.seekbar.setThumb(getResources().getDrawable(R.drawable.slide_button_dark));

        // 判断蓝牙连接状况
        unlockBar.seekbar.setOnTouchListener(new View.OnTouchListener() {

            // Blocks the slide bar when there is no device connection and no measurement open.
            // Consuming down, move and up stops the bar from moving, and only up shows the toast.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean isConnect = ((BabyApplication) getApplicationContext()).isConnect();
                boolean isContinueOpen = SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this,
                        "PREF_CHEST_CONTINUE_OPEN", false);
                // 当蓝牙连接了，那就可以开始
                if (isConnect) {
                    canSlide = true;
                } else if (isContinueOpen) {
                    canSlide = true;
                } else {
                    canSlide = false;
                }
                // Other actions, such as cancel, fall through to false even when sliding is
                // blocked.
                if (!canSlide && event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else if (!canSlide && event.getAction() == MotionEvent.ACTION_UP) {
                    Toast.makeText(ChestContinuousMeasureActivity.this, "蓝牙设备未连接", Toast.LENGTH_SHORT).show();
                    return true;
                } else if (!canSlide && event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                // Returning false lets the seek bar handle the event itself.
                return false;
            }
        });
    }

    /**
     * The dialog is informational; dismissing it with the button changes nothing. Only the
     * checkbox changes state.
     */
    private void showNoMoreShowDialog() {
        final AlertDialog alert = new AlertDialog.Builder(ChestContinuousMeasureActivity.this).setTitle("重要提示")
                .setMessage("请将宝蛋儿APP加入手机后台白名单，并确保手机没有处于省电模式，否则将无法持续监测").setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setView(R.layout.no_more_show).create();
        alert.show();
        // Looked up after show(), since the custom view set with setView is only in the window
        // once the dialog is showing.
        CheckBox checkBox = (CheckBox) alert.getWindow().findViewById(R.id.no_more_show);

        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("Chest", "onCheckedChanged isCheck = " + isChecked);
                    // The value is stored inverted: ticking the box saves false, which onUnlock
                    // reads as do not show.
                    SharedPrefsManager.setBooleanPreference(ChestContinuousMeasureActivity.this,
                            "PREF_NO_MORE_SHOW_CHEST", !isChecked);
                }
            });
        } else {
            Log.d("Chest", "findviewbyid null");
        }

    }

    /**
     * The chart is fixed in place, with touch, drag and scale off, and an empty LineData is set
     * before the legend is read.
     */
    private void initChartView() {
        lineChartView = (LineChart) findViewById(R.id.continuous_measurement_line_chart_view);

        lineChartView.getDescription().setEnabled(true);
        lineChartView.setTouchEnabled(false);

        lineChartView.setDragEnabled(false);
        lineChartView.setScaleEnabled(false);

        lineChartView.setDrawGridBackground(false);

        lineChartView.setDescription(null);

        lineChartView.setPinchZoom(true);
        lineChartView.setBackgroundColor(getResources().getColor(R.color.white));

        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);

        lineChartView.setData(data);

        // get the legend (only possible after setting data)
        Legend l = lineChartView.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.BLACK);

        XAxis xl = lineChartView.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setDrawLabels(false);
        xl.setEnabled(true);

        YAxis leftAxis = lineChartView.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        // The fixed 33–41 axis matches the default alarm range and the span calculate maps onto
        // the arc.
        leftAxis.setAxisMaximum(41f);
        leftAxis.setAxisMinimum(33f);
        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);

        leftAxis.setDrawLimitLinesBehindData(false);

        YAxis rightAxis = lineChartView.getAxisRight();
        rightAxis.setEnabled(false);

        // 加载数据
        String continuousTemperature = SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_DATA");
        // 如果正在测量，则进行展示之前的数据
        if (continuousTemperature != null && !continuousTemperature.equals("")) {
            // split drops the trailing empty piece after the final ';', so "36.5;36.7;" replays
            // two points. A non-numeric piece makes parseFloat throw.
            String[] content = continuousTemperature.split(";");
            if (content.length > 0) {
                for (String s : content) {
                    addEntry(Float.parseFloat(s));
                }
            }
        }
    }

    /**
     * Appends one point to data set 0, creating it on first use, then refreshes the chart and
     * scrolls it to the newest point.
     */
    private void addEntry(float temperatures) {
        LineData data = lineChartView.getData();
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }
            // The x value is the set's current entry count, so points land at 0, 1, 2 and so on in
            // arrival order.
            data.addEntry(new Entry(set.getEntryCount(), temperatures), 0);
            // The data and the chart are both notified before the visible range is limited to 120
            // points and the view is moved to the end.
            data.notifyDataChanged();
            // let the chartView know it's data has changed
            lineChartView.notifyDataSetChanged();
            // limit the number of visible entries
            lineChartView.setVisibleXRangeMaximum(120);
            // move to the latest entry
            lineChartView.moveViewToX(data.getEntryCount());
        }
    }

    /**
     * Builds the single green line set with value labels off; the fill drawable is used only on
     * API 18 and above.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(getResources().getColor(R.color.app_green));
        set.setCircleColor(getResources().getColor(R.color.app_green));
        set.setLineWidth(0.5f);
        set.setCircleRadius(2f);
        set.setDrawFilled(true);
        set.setFillAlpha(65);
        set.setFillColor(R.color.app_green);
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setDrawValues(false);
        set.setValueTextColor(Color.BLACK);
        set.setValueTextSize(9f);
        set.setDrawValues(false);

        if (Utils.getSDKInt() >= 18) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
            set.setFillDrawable(drawable);
        } else {
            set.setFillColor(Color.BLACK);
        }
        return set;
    }

    /**
     * Scans every running service the system reports and matches ContinueService by its full class
     * name.
     */
    private boolean isContinueServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.solderio.egg.service.ContinueService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a temperature linearly onto a 0–240 degree arc over 33–41: 37 gives (4 / 8) × 240 =
     * 120, and 41 gives 240. Values outside the range map outside 0–240.
     */
    private float calculate(float f) {
        return (f - 33f) / 8f * 240f;
    }

}
