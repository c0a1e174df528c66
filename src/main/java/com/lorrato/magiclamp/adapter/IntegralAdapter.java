/*
 * Supplies the two pages of the points screen: page 0 is a friend ranking list with score and time
 * toggle buttons, and page 1 summarizes the user's own rank, level, experience and points. Page 1
 * reads all its data from CommonUtil static state. Page 0 shows the list passed to the constructor
 * through the inner PaimingAdapter. The buttons call back into IntegralActivity.changeListData
 * with the score or time ranking. The static isCore flag records which mode is selected, so the
 * mode outlives any one adapter instance. PaimingAdapter reads that flag to format each row as
 * points or as hours and minutes.
 */
package com.lorrato.magiclamp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.IntegralActivity;
import com.lorrato.magiclamp.domain.FriendPK;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.FillColorView;
import com.lorrato.magiclamp.view.roundimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * 积分页面左右两个viewpagerfragment的adapter
 */
public class IntegralAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Reassigned each time page 0 is instantiated.
     */
    private ListView lv_integralleft_paiming;
    /** false为时间排行 */
    private static boolean isCore = true;
    /**
     * Held by reference and read by PaimingAdapter for both row count and row data.
     */
    private ArrayList<FriendPK> list;
    private Button btn_integralleft_core;
    private Button btn_integralleft_time;
    /**
     * Cast to Activity for image loading and to IntegralActivity in onClick, so it must be an
     * IntegralActivity.
     */
    private Context context;
    
    public IntegralAdapter(Context context, ArrayList<FriendPK> list) {
        this.list = list;
        this.context = context;
    }
    
    @Override
    public int getCount() {
        // The page count is fixed at two.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as the key, so an identity check is enough.
        return view == object;
    }

    /**
     * Removes the same View that instantiateItem added and returned.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public Object instantiateItem(ViewGroup container, int position) {

        View view;
        if (position == 0) {
            view = View.inflate(context, R.layout.fragment_integralleft, null);
            // A new PaimingAdapter is set each time this page is created.
            lv_integralleft_paiming = (ListView) view.findViewById(R.id.lv_integralleft_paiming);
            
            //排名排行
            lv_integralleft_paiming.setAdapter(new PaimingAdapter());
            
            //积分和时间两个按钮
            btn_integralleft_core = (Button) view.findViewById(R.id.tv_integralleft_core);
            btn_integralleft_time = (Button) view.findViewById(R.id.tv_integralleft_time);
            
            //判断状态
            if (isCore) {
                // Button selection is restored from the static isCore, so a recreated page keeps
                // the last chosen mode.
                btn_integralleft_core.setSelected(true);
                btn_integralleft_time.setSelected(false);
            }
            else {
                btn_integralleft_core.setSelected(false);
                btn_integralleft_time.setSelected(true);
            }
            
            //设置监听器
            btn_integralleft_core.setOnClickListener(this);
            // Both buttons share this adapter as listener, and onClick tells them apart by view
            // id.
            btn_integralleft_time.setOnClickListener(this);
            
            
            
        }
        else {
            // The right page is filled once here from CommonUtil.user, so it only reflects values
            // present at instantiation.
            view = View.inflate(context, R.layout.fragment_integralright, null);
            
            TextView tv_integralright_integral = (TextView) view.findViewById(R.id.tv_integralright_integral);
            RoundedImageView iv_integralright_head = (RoundedImageView) view.findViewById(R.id.iv_integralright_head);
            TextView tv_integralright_grade = (TextView) view.findViewById(R.id.tv_integralright_grade);
            TextView tv_integralright_title = (TextView) view.findViewById(R.id.tv_integralright_title);
            FillColorView fcv_integralright_core = (FillColorView) view.findViewById(R.id.fcv_integralright_core);
            TextView tv_integralright_experience = (TextView) view.findViewById(R.id.tv_integralright_experience);
            TextView tv_integralright_upgrade = (TextView) view.findViewById(R.id.tv_integralright_upgrade);
            TextView tv_integralright_todaycore = (TextView) view.findViewById(R.id.tv_integralright_todaycore);
            TextView tv_integralright_historycore = (TextView) view.findViewById(R.id.tv_integralright_historycore);
            TextView tv_integralright_showexperience = (TextView) view.findViewById(R.id.tv_integralright_showexperience);
            
            //设置世界排名
            tv_integralright_integral.setText(String.valueOf(CommonUtil.user.rankInWorld));
            
            
            
            //头像
            // The head image is only replaced when a cached bitmap exists. Otherwise the layout's
            // default image stays.
            if(CommonUtil.headBitmap != null){
              Drawable dr = new BitmapDrawable(CommonUtil.headBitmap);
                iv_integralright_head.setImageDrawable(dr);
            }
            
            //计算用户的等级
            int grade = CommonUtil.getGradeFromExperience(CommonUtil.user.experience);
            
            //等级名称
            String title = CommonUtil.getTitle(grade);
            // The level title and "Lv" plus the number come from the same computed grade.
            tv_integralright_title.setText(title);
            //等级
            tv_integralright_grade.setText("Lv" + grade);
            
            // This is the user's total experience, not experience within the current level.
            int currentExperience = CommonUtil.user.experience;
            int totalExperience;
            // Picks the experience target for the current grade. For example, at grade 2 with 500
            // experience, this shows 500/800 with 300 still needed. Any grade outside 1 to 5 falls
            // to the default target.
            switch (grade) {
            case 1:
                totalExperience = 300;
                break;

            case 2:
                totalExperience = 800;
                break;

            case 3:
                totalExperience = 1500;
                break;

            case 4:
                totalExperience = 3000;
                break;

            case 5:
                totalExperience = 5000;
                break;

            default:
                totalExperience = 1000000;
                break;
            }
            
            //经验进度显示
            fcv_integralright_core.setCurrentCount(currentExperience, totalExperience);
            
            // The same target feeds the progress bar, the "current/total" text and the
            // remaining-experience count below.
            tv_integralright_showexperience.setText(currentExperience+"/" + totalExperience);
            
            //还需经验多少
            tv_integralright_experience.setText(String.valueOf(totalExperience - currentExperience));
            
            //下一级叫什么
            tv_integralright_upgrade.setText(CommonUtil.getTitle(grade + 1));
            
            //今日积分
            tv_integralright_todaycore.setText(CommonUtil.todayCore + "分");
            
            //历史积分
            tv_integralright_historycore.setText(String.valueOf(CommonUtil.user.totalScore) + "分");
            
        }
        // The page must be added to the container before it is returned as the key.
        container.addView(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Fails with ClassCastException if the adapter was built with any other Context.
        IntegralActivity ia = (IntegralActivity) context;
        switch (v.getId()) {
        
        // Shows the score ranking.
        case R.id.tv_integralleft_core:
            // isCore changes before changeListData so the rebuilt rows are formatted as scores
            // rather than times.
            isCore = true;
            ia.changeListData(CommonUtil.friendRankingScorePK);
            break;
            
        // Shows the time ranking.
        case R.id.tv_integralleft_time:
            isCore = false;
            ia.changeListData(CommonUtil.friendRankingTimePK);
            break;
            
        default:
            break;
        }
    }
    
    
    
    /**
     * listview的adapter
     */
    class PaimingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per FriendPK in the outer list.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read directly from list in getView, so getItem and getItemId return
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Only row 0 uses the first-place layout, and every other row uses the ranked layout.
            return position==0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, so that recycled
            // views match their layout.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // getItemViewType only returns 0 or 1, so one of the cases always assigns vh.
            int viewType = getItemViewType(position);
            
            switch (viewType) {
            
            
            case 0:
                if (convertView==null) {
                    // The first-place layout has no ranking view, so ranking stays null in this
                    // holder.
                    convertView = View.inflate(context, R.layout.item_integralleft_lvitem1, null);
                    vh = new ViewHolder();
                    
                    vh.name = (TextView) convertView.findViewById(R.id.tv_integralleft_name1);
                    vh.grade = (TextView) convertView.findViewById(R.id.tv_integralleft_grade1);
                    vh.score = (TextView) convertView.findViewById(R.id.tv_integralleft_core1);
                    vh.head = (RoundedImageView) convertView.findViewById(R.id.iv_integralleft_head1);
                    convertView.setTag(vh);
                }
                else {
                    vh = (ViewHolder) convertView.getTag();
                }
                break;
                
            case 1:
                if (convertView==null) {
                    // The ranked layout also binds the ranking TextView.
                    convertView = View.inflate(context, R.layout.item_integralleft_lvitem2, null);
                    vh = new ViewHolder();
                    
                    vh.name = (TextView) convertView.findViewById(R.id.tv_integralleft_name2);
                    vh.grade = (TextView) convertView.findViewById(R.id.tv_integralleft_grade2);
                    vh.score = (TextView) convertView.findViewById(R.id.tv_integralleft_core2);
                    vh.head = (RoundedImageView) convertView.findViewById(R.id.iv_integralleft_head2);
                    vh.ranking = (TextView) convertView.findViewById(R.id.tv_integralleft_item2_ranking);
                    convertView.setTag(vh);
                }
                else {
                    vh = (ViewHolder) convertView.getTag();
                }
                break;
            }
            
            // Each row binds name, level, score or time, and head image.
            FriendPK f = list.get(position);
            
            //设置好友的姓名
            vh.name.setText(f.name);
            
            //设置好友的等级
            vh.grade.setText("Lv" + f.grade);
            
            //设置好友的积分或时间
            if (isCore) {
                //积分为null，应该显示成0
                if("null".equals(f.score)){
                  // A score holding the text "null" shows as a bare "0", without the points
                  // suffix.
                  vh.score.setText("0");
                }else{
                  vh.score.setText(String.valueOf(f.score) + "分");
                }
            }
            else {
                // time is split into hours and minutes with each part padded to two digits. For
                // example, 135 gives "02小时15分钟" and 605 gives "10小时05分钟". Hours are not capped, so
                // 6000 gives "100小时00分钟".
                int hour = f.time/60;
                int minute = f.time%60;
                StringBuilder sb = new StringBuilder();
                if (hour<10) sb.append("0" + hour + "小时");
                else sb.append(String.valueOf(hour) + "小时");
                if (minute<10) sb.append("0" + minute + "分钟");
                else sb.append(String.valueOf(minute) + "分钟");
                vh.score.setText(sb.toString());
            }
            // The image URL is built the same way as in FriendListViewAdapter: CommonUtil.url,
            // then "up/", then the head image name.
            String url = CommonUtil.url+"up/" + f.headImage;
            CommonUtil.showWebImage(url, (Activity) context, vh.head);
            // vh.ranking is only bound for type 1 rows, so this check keeps the top row from
            // touching a null field. The displayed rank is position + 1, so position 4 shows 5.
            if (getItemViewType(position)==1) {
                // Rank is position + 1 because row 0 is first place.
                int rank = position + 1;
                
                vh.ranking.setText(String.valueOf(rank)); 
            }
            
            
            
            
            // The same convertView is returned, whether it was recycled or newly inflated.
            return convertView;
        }
        
        
        
        
        /**
         * One holder class serves both row types, with ranking left unset for row 0.
         */
        class ViewHolder {
            public TextView name;
            public TextView grade;
            /** 积分或时间 */
            public TextView score;
            /** 头像 */
            public RoundedImageView head;
            /**  名次*/
            public TextView ranking;
        }
        
        
        
    }
    
}
