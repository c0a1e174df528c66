/*
 * Fills a friend ListView from one mixed list that holds ContactInfo entries and String letter
 * headers, where indexList records the positions of the headers. For each row, getView checks
 * whether the position is in indexList. A header row shows only the letter TextView, and a contact
 * row shows only the name and head image. Every row inflates the same layout and switches the two
 * parts by visibility, caching the looked-up views in a ViewHolder stored as the view's tag.
 */
package com.lorrato.magiclamp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.domain.ContactInfo;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.roundimageview.RoundedImageView;

import java.util.List;

/**
 * 好友ListView的adapter
 */
public class FriendListViewAdapter extends BaseAdapter {

    /**
     * getView casts this to Activity for image loading, so the constructor must receive an
     * Activity.
     */
    private Context context;
    /** 好友或字母的集合 */
    private List<Object> list;
    /** 在好友或字母集合里，存放字母的位置的集合 */
    private List<Integer> indexList;
    
    /**
     * Both lists are kept by reference, not copied, so every header position in indexList must
     * point at a String in list.
     */
    public FriendListViewAdapter(Context context, List<Object> list, List<Integer> indexList) {
        this.context = context;
        this.list = list;
        this.indexList = indexList;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        
        // A recycled row already carries its ViewHolder in the tag, so views are only looked up
        // for newly inflated rows.
        if (convertView==null) {
            convertView = View.inflate(context, R.layout.friend_listview_item, null);
            vh = new ViewHolder();
            vh.ll = (LinearLayout) convertView.findViewById(R.id.ll_friend_listview_content);
            vh.letter = (TextView) convertView.findViewById(R.id.tv_friend_listview_letter);
            vh.name = (TextView) convertView.findViewById(R.id.tv_friend_listview_name);
            vh.headImage = (RoundedImageView) convertView.findViewById(R.id.iv_friend_listview_head);
            convertView.setTag(vh);
        }
        else {
            vh = (ViewHolder) convertView.getTag();
        }
        
        // Example: with list ["A", c1, c2, "B", c3] and indexList [0, 3], position 3 gives index 1
        // and shows "B", while position 1 gives -1 and shows c1.
        int index = indexList.indexOf(position);
        if (index==-1) {
            //说明这个项不是字母
            //显示item，隐藏letter
            vh.ll.setVisibility(View.VISIBLE);
            vh.letter.setVisibility(View.GONE);
            
            // Any position missing from indexList must hold a ContactInfo, or this cast throws
            // ClassCastException.
            ContactInfo contact = (ContactInfo) list.get(position);
            String name = contact.getName();
            vh.name.setText(name);
            //图片的url地址
            String url = CommonUtil.url+"up/" + contact.getHeadImage();
            CommonUtil.showWebImage(url, (Activity) context, vh.headImage);
        }
        else {
            //这个项是字母
            vh.ll.setVisibility(View.GONE);
            vh.letter.setVisibility(View.VISIBLE);
            
            // Header positions must hold a String.
            String zimu = (String) list.get(position);
            vh.letter.setText(zimu);
        }
        
        return convertView;
    }
    
    
    /**
     * Both parts are looked up once per inflated row, because a recycled row may switch between
     * header and contact.
     */
    class ViewHolder {
        public LinearLayout ll;
        public TextView name;
        public TextView letter;
        public RoundedImageView headImage;
    }
}
