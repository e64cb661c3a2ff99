/*
 * Sizes an ad view from the screen width; setScale must run before the getters or setClickIcon,
 * which otherwise see 0.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class AdScaleManage {

	private int adLayoutWidth = 0, adLayoutHeight = 0;
	public Context context;
	
	public AdScaleManage(Context context){
		this.context = context;
	}
	
	public void setScale(int mWidth, int mHeight, double scale){
		
		Activity activity = (Activity)context;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		adLayoutWidth = (int) (displayMetrics.widthPixels * scale);
		// Keeps the mWidth:mHeight ratio with integer division: 1080 px, scale 0.5 and 320x50 give
		// 540 by 84. An mWidth of 0 throws.
		adLayoutHeight = (int) (displayMetrics.widthPixels * scale) * mHeight / mWidth;
	}
	
	/**
	 * Returns a square sized from the ad width, for example 540 × 0.1 = 54 px.
	 */
	public RelativeLayout.LayoutParams setClickIcon(double scale){
		
		return new RelativeLayout.LayoutParams((int)(adLayoutWidth * scale), (int)(adLayoutWidth * scale));
	}

	public int getAdLayoutWidth(){
    	return adLayoutWidth;
    }
    
    public int getAdLayoutHeight(){
    	return adLayoutHeight;
    }
}
