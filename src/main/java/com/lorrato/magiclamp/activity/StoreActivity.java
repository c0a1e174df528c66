package com.lorrato.magiclamp.activity;

/**
 * 商城界面：与社区界面共用activity_store，由CommunityActivity实现
 */
public class StoreActivity extends CommunityActivity {
}
