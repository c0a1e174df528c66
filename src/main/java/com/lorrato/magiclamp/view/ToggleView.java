/*
 * Draws an on/off switch from two bitmaps, a background and a slider, with the slider drawn at the
 * left edge for off and the right edge for on. The two-argument constructor reads the resource ids
 * and the initial state from layout attributes, and the two setters decode the bitmaps. Both
 * bitmaps must be set before the view is measured or drawn, because onMeasure and onDraw read them
 * directly. While a finger is down the slider follows it. On release, the side of the center picks
 * the new state, and the listener is told only when that state differs from the old one.
 */
package com.lorrato.magiclamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ToggleView extends View {
	//控件的背景
	private Bitmap switchBackgroundBitmap;
	//滑块的背景
	private Bitmap slideBitmap;
	
	//当前按钮的状态
	private boolean currentState =false;
	//记录当前触摸点位置
	private int currentX;
	//记录当前是否正在滑动
	private boolean isSliding =false;
	
	private OnToggleStateListener mOnToggleStateListener;	
	public ToggleView(Context context) {
		super(context);
	}
	public ToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		/**
		 * 作用:根据提供的命名空间和属性名称来寻找属性值的资源id
		 * 参数1：命名空间-->http://schemas.android.com/apk/res/(包名)
		 * 参数2：属性名称
		 * 参数3：默认值
		 * 返回值：成功找到-->属性值的资源id
		 */
		//注意是包名
		String namespace = "http://schemas.android.com/apk/res/com.lorrato.magiclamp";		
		// Both attributes fall back to -1 when they are absent from the layout tag.
		int switchbackgroundValue = attrs.getAttributeResourceValue(namespace, "switchbackground",-1);
		int slidgebackgroundValue = attrs.getAttributeResourceValue(namespace, "slidgebackground", -1);
		currentState = attrs.getAttributeBooleanValue(namespace, "state", false);
		
		setToggleBackgroundResource(switchbackgroundValue);
		setToggleSlideResource(slidgebackgroundValue);
	}
	public ToggleView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);		
	}
	
	//设置背景的图片
	public void setToggleBackgroundResource(int switchBackground) {    	
    	switchBackgroundBitmap = BitmapFactory.decodeResource(getResources(), switchBackground);
	}
	
	//设置滑块的图片
	public void setToggleSlideResource(int slideBackground) {    	
		slideBitmap = BitmapFactory.decodeResource(getResources(), slideBackground);
	}	
	//配置按钮的开关状态
	public void setToggleState(boolean b){
		// This does not notify the listener; only a touch release does.
		currentState =b;
	   	invalidate();
    }
	@Override	
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view always takes exactly the background bitmap's size, whatever the parent's
        // measure specs ask for.
        setMeasuredDimension(switchBackgroundBitmap.getWidth(),switchBackgroundBitmap.getHeight());
    }
	@Override
    protected void onDraw(Canvas canvas) {
    	canvas.drawBitmap(switchBackgroundBitmap, 0, 0, null);
    	if (isSliding) {
    		// While dragging, the slider is centered on the finger and clamped inside the
    		// background. With a background 100 wide and a slider 40 wide, a finger at 10 gives
    		// -10, clamped to 0, and a finger at 90 gives 70, clamped to rightAlign 60.
    		int left =currentX-slideBitmap.getWidth()/2;
    		int rightAlign = switchBackgroundBitmap.getWidth()-slideBitmap.getWidth();
    		
    		if(left<0){
    			left=0;
    		}else if (left>rightAlign) {
    			left=rightAlign;
			}
			canvas.drawBitmap(slideBitmap, left, 0, null);
		}else {
			if (currentState) {
				int left = switchBackgroundBitmap.getWidth()-slideBitmap.getWidth();
				canvas.drawBitmap(slideBitmap,left, 0, null);
			}
			else {
				canvas.drawBitmap(slideBitmap, 0, 0, null);
			}
		}
        super.onDraw(canvas);
    }
	@Override   
	public boolean onTouchEvent(MotionEvent event) {		
		boolean state =false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentX=(int) event.getX();
			isSliding=true;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX=(int) event.getX();
			break;
		case MotionEvent.ACTION_UP:
			currentX=(int) event.getX();
			isSliding=false;			
		
			// Only a release strictly right of the midpoint means on. With a width of 100 the
			// center is 50, so a release at 50 is off and a release at 51 is on.
			int center =switchBackgroundBitmap.getWidth()/2;
			if (currentX>center) {
				state = true;
			}else {
				state= false;
			}
			// Releasing on the same side as the current state changes nothing and fires no
			// callback.
			if (currentState != state && mOnToggleStateListener != null) {
				mOnToggleStateListener.onToggleStateChange(state);
			}
			currentState = state;
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel stops dragging without changing the state, so the next draw puts the slider
			// back at the side given by currentState.
			isSliding=false;
			break;
		default:
			break;
		}
		// Every event redraws the view. Returning true consumes the gesture, so the later MOVE and
		// UP events keep arriving here.
		invalidate();
		return true;
	}
	public interface OnToggleStateListener{
		void onToggleStateChange (boolean state);
	}
	public void setOnToggleStateListener (OnToggleStateListener listener) {
		mOnToggleStateListener = listener;
	}
}
