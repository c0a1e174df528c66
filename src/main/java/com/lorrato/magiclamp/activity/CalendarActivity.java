/*
 * Shows a month calendar in a ViewPager backed by three reusable CalendarCardView pages, marks the
 * days that have sleep reports, and opens a report when one of those days is tapped. On each page
 * change, measureDirection compares the new position with mCurrentIndex, and updateCalendarView
 * then tells the card at position modulo 3 to slide. Each card reports its month back through
 * changeDate. changeDate fetches that month's report dates into the shared CommonUtil.gpList once
 * per new month and redraws the cards. clickDate looks the tapped day up in that list, posts its
 * reportID with the token, and passes the parsed report to SleepReportActivity.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.adapter.CalendarViewAdapter;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.CustomDate;
import com.lorrato.magiclamp.domain.GreenPoint;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.CalendarCardView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历界面
 */
public class CalendarActivity extends BaseActivity implements CalendarCardView.OnCellClickListener {

    private ViewPager vp_calendar_month;
    private ImageButton ib_calendar_premonth, ib_calendar_nextmonth, ib_calendar_close;
    private TextView tv_calendar_currentdate;

    private CalendarViewAdapter<CalendarCardView> adapter;// 日历Adapter
    /**
     * Refreshed from adapter.getAllItems() on every page change, before a card is picked by
     * position modulo the array length.
     */
    private CalendarCardView[] mShowViews;
    /**
     * Last selected pager position. It starts at 498 to match the initial setCurrentItem(498), so
     * the first swipe is measured against the real starting page; for example, a swipe to 499
     * reads as RIGHT.
     */
    private int mCurrentIndex = 498;
    private SlideDirection mDirection = SlideDirection.NO_SILDE;// 初始无方向
    enum SlideDirection {RIGHT, LEFT, NO_SILDE;} // 枚举：右侧滑动、左侧滑动、没有动
    private LinearLayout ll_calendar_bg;
    /**
     * Month, in yyyy-MM form, whose report dates were last requested. changeDate compares against
     * it so that repeated callbacks for the same month send no new request. It starts null, so the
     * first month always triggers a request.
     */
    private String greenPointMonth;// 已获取日期标记的月份

    /**-------------------------- onCreate()方法 --------------------------**/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        init();
    }

    /**
     * 初始化CalendarActivity实例
     * */
    private void init() {
        //1 对控件实例初始化
        vp_calendar_month = (ViewPager) findViewById(R.id.vp_calendar_month);
        ib_calendar_premonth = (ImageButton) findViewById(R.id.ib_calendar_premonth);
        ib_calendar_nextmonth = (ImageButton) findViewById(R.id.ib_calendar_nextmonth);
        ib_calendar_close = (ImageButton) findViewById(R.id.ib_calendar_close);
        tv_calendar_currentdate = (TextView) findViewById(R.id.tv_calendar_currentdate);
        ll_calendar_bg = (LinearLayout) findViewById(R.id.ll_calendar_bg);
        //2 对控件添加监听
        ib_calendar_premonth.setOnClickListener(this);
        ib_calendar_nextmonth.setOnClickListener(this);
        ib_calendar_close.setOnClickListener(this);

        //3 ViewPager添加adapter
        CalendarCardView[] views = new CalendarCardView[3];
        // Three cards are enough because updateCalendarView addresses them by position % 3, so any
        // three consecutive positions map to three different cards.
        for (int i = 0; i < 3; i++) {
            // Each card gets this activity both as its context and as its OnCellClickListener, so
            // the cards' clickDate and changeDate calls land here.
            views[i] = new CalendarCardView(this, this);
        }
        adapter = new CalendarViewAdapter<CalendarCardView>(views);
        setViewPager();
    }

    /**
     * 设置vp_calendar_month
     */
    private void setViewPager() {
        //添加adapter
        vp_calendar_month.setAdapter(adapter);
        //设置显示的数据为系统当前时间
        vp_calendar_month.setCurrentItem(498);

        // Starting the pager at 498, equal to mCurrentIndex's initial value, keeps the two in
        // step. Only onPageSelected reacts to page changes; the other two callbacks are empty.
        vp_calendar_month.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Direction must be measured before the update, because updateCalendarView reads
            // mDirection and then resets it to NO_SILDE.
            @Override
            public void onPageSelected(int position) {
                //测量position和mCurrentIndex，判断方向
                measureDirection(position);
                //更新日历
                updateCalendarView(position);
            }
        });
    }

    /**
     * OnClickListener接口，重写onClick()方法
     * */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_calendar_close:
                this.finish();
                break;
            case R.id.ib_calendar_premonth:
                // Moving one page fires onPageSelected, so a button press goes through the same
                // direction and slide logic as a swipe.
                vp_calendar_month.setCurrentItem(vp_calendar_month.getCurrentItem() - 1);
                break;
            case R.id.ib_calendar_nextmonth:
                vp_calendar_month.setCurrentItem(vp_calendar_month.getCurrentItem() + 1);
                break;
            default:
                break;
        }
    }
    /**
     * OnCellClickListener接口，重写clickDate()方法
     * */
    @Override
    public void clickDate(CustomDate date) {
        //拼接所选日期，格式为yyyy-MM-dd
        StringBuilder sb = new StringBuilder(date.year + "-");
        // Zero-pads month and day so the key matches the yyyy-MM-dd form kept in
        // GreenPoint.upLoadDate; for example, month 3 and day 7 give -03-07.
        if (date.month < 10) {
            sb.append("0");
        }
        sb.append(date.month + "-");
        if (date.day < 10) {
            sb.append("0");
        }
        sb.append(date.day);
        System.out.println(sb.toString());


        // Each entry whose date equals the tapped day sends its own request. A day with no entry
        // does nothing, and duplicate entries produce one request each.
        for (GreenPoint gp : CommonUtil.gpList) {
            if (sb.toString().equals(gp.upLoadDate)) {
                //根据选择的日期上传报告的ID获取报告
                RequestParams params = new RequestParams("utf-8");
                params.addBodyParameter("reportID", gp.reportID);
                params.addBodyParameter("Token", CommonUtil.token);
                CommonUtil.showLoading(CalendarActivity.this);
                // The callback runs after the response arrives, and the loading indicator shown
                // above is hidden in both outcomes.
                CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/baogaoxq", params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException e, String s) {
                        CommonUtil.hideLoading();
                        System.out.println(e);
                        Toast.makeText(getApplicationContext(), "获取报告失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        CommonUtil.hideLoading();
                        String result = response.result;
                        System.out.println(result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Field a is the status. A value of 1 means field b carries the report
                            // as a JSON string, -1 leads to the relogin prompt, and any other
                            // value is silently ignored.
                            int code = jsonObject.getInt("a");
                            if (code == 1) {
                                String data = jsonObject.getString("b");
                                //解析数据
                                JSONObject jb = new JSONObject(data);
                                // getString throws JSONException when a key is missing. That lands
                                // in the catch below and shows the bad-data toast instead of
                                // opening the report.
                                String wakeUpTime = jb.getString("wakeuptime");
                                String sleepReportDate = jb.getString("uploaddate");
                                String sleepBeginTime = jb.getString("starttimfae");
                                String endTime = jb.getString("endtime");
                                String openSleepImprove = jb.getString("sleepimprovement");
                                String openDreamControl = jb.getString("Dreammanipulation");
                                String sleepReport = jb.getString("Sleepreport");

                                //跳转到睡眠报告
                                Intent intent = new Intent(CalendarActivity.this, SleepReportActivity.class);
                                intent.putExtra("ROUSETIME", wakeUpTime);
                                intent.putExtra("SLEEPREPORTDATE", sleepReportDate);
                                intent.putExtra("SLEEPBEGINTIME", sleepBeginTime);
                                intent.putExtra("ENDTIME", endTime);
                                intent.putExtra("OPENSLEEPIMPROVE", openSleepImprove);
                                intent.putExtra("OPENDREAMCONTROL", openDreamControl);
                                intent.putExtra("SLEEPREPORT", sleepReport);
                                // optString returns an empty string when score is absent, so a
                                // missing score does not abort the navigation.
                                intent.putExtra("SCORE", jb.optString("score"));

                                intent.putExtra("WHO_OPEN_SLEEPREPORT", 2);
                                startActivity(intent);
                            } else if (code == -1) {
                                CommonUtil.showRelogin(CalendarActivity.this);
                            }

                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * 根据改变的日期更新日历
     * 一般是日历滚动的时候调用该方法
     * */
    @Override
    public void changeDate(CustomDate date) {
        // The header shows the month unpadded, while the request key uses %02d; for example, month
        // 4 becomes -04, matching the yyyy-MM form sent as uploaddate.
        tv_calendar_currentdate.setText(date.year + "年" + date.month + "月");
        String month = String.format("%d-%02d", date.year, date.month);
        // greenPointMonth is updated before the request is sent, so later callbacks for the same
        // month are skipped even while the request is in flight.
        if (!month.equals(greenPointMonth)) {
            greenPointMonth = month;
            webGreenPoint(month);
        }
    }

    /**
     * 比较position和mCurrentIndex，判断滑动方向
     * @param position viewPager当前的位置
     * */
    private void measureDirection(int position) {
        // Equal positions leave mDirection unchanged, so updateCalendarView then slides nothing.
        if (position > mCurrentIndex) {
            mDirection = SlideDirection.RIGHT;
        } else if(position < mCurrentIndex) {
            mDirection = SlideDirection.LEFT;
        }
        mCurrentIndex = position;
    }

    /**
     * viewPager滑动完成后，刷新上个月或下个月日历
     * @param position 当前的位置
     * */
    private void updateCalendarView(int position) {
        mShowViews = adapter.getAllItems();
        // position % 3 selects the card now shown; for example, position 499 gives card 1 and
        // position 497 gives card 2. That card is then told to rightSlide or leftSlide.
        if (mDirection == SlideDirection.RIGHT) {
            mShowViews[position % mShowViews.length].rightSlide();
        } else if (mDirection == SlideDirection.LEFT){
            mShowViews[position % mShowViews.length].leftSlide();
        }
        // Resetting to NO_SILDE means a later selection with no measured change does not repeat
        // the previous slide.
        mDirection = SlideDirection.NO_SILDE;
    }

    @Override
    protected void onResume() {
        // The skin is applied to the background on every resume, so a skin changed on another
        // screen shows on return.
        CommonUtil.changeSkin(ll_calendar_bg);
        super.onResume();
    }

    /**
     * 联Ｗｅｂ端
     * 功能：获取具有睡眠数据的日期
     * */
    private void webGreenPoint(String month) {
        RequestParams params = new RequestParams("utf-8");
        params.addBodyParameter("Token", CommonUtil.token);
        params.addBodyParameter("uploaddate", month);
        CommonUtil.showLoading(CalendarActivity.this);
        CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/degnlurq", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                CommonUtil.hideLoading();
                System.out.println(e);
                Toast.makeText(getApplicationContext(), "获取日期标记信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                CommonUtil.hideLoading();
                String result = responseInfo.result;
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("a");
                    if (code == 1) {
                        // The shared list is cleared only after a status of 1, so a failed or
                        // rejected request keeps the previous marks.
                        CommonUtil.gpList.clear();//清除原数据
                        String data = object.getString("b");
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            GreenPoint point = new GreenPoint();
                            JSONObject jb = array.getJSONObject(i);
                            point.reportID = jb.getString("reportID");
                            // Only the first 10 characters, the yyyy-MM-dd part, are kept so they
                            // compare directly with the key built in clickDate. A value shorter
                            // than 10 characters throws StringIndexOutOfBoundsException.
                            point.upLoadDate = jb.getString("uploaddate").substring(0, 10);
                            CommonUtil.gpList.add(point);
                        }
                        // All three cards are invalidated so each one redraws using the refreshed
                        // list.
                        for (CalendarCardView view : adapter.getAllItems()) {
                            view.invalidate();
                        }
                    } else if(code == -1){
                        CommonUtil.showRelogin(CalendarActivity.this);
                    }
                } catch (JSONException e) {
                    // Parse errors here are only logged; unlike in clickDate, no toast is shown.
                    e.printStackTrace();
                }
            }
        });
    }

}
