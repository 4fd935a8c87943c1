/*
 * Wraps a ViewPager with a row of radio-button dots overlaid at its bottom centre, one dot per
 * page. Two listeners keep them in step: selecting a page checks the dot at that index, and
 * checking a dot moves the pager to that dot's index. setAdapter builds the dots; with one page or
 * none the row is hidden.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

/**
 * 自带指示器标志的ViewPager
 */
public class ExViewPager extends RelativeLayout {

	public ViewPager viewPager;
	public RadioGroup pointGroup;

	public ExViewPager(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		viewPager = new ViewPager(getContext());
		viewPager.addOnPageChangeListener(
				new OnPageChangeListener() {
					
					// RadioButton.toggle only ever checks, so an already checked dot stays
					// checked, and the RadioGroup unchecks the rest.
					@Override
					public void onPageSelected(int position) {
						((RadioButton)pointGroup.getChildAt(position)).toggle();
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {}
		
		});
		
		pointGroup = new RadioGroup(getContext());
		pointGroup.setOrientation(LinearLayout.HORIZONTAL);
		pointGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked id back to its child position, which equals the page index
				// because dots are added in page order.
				viewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		
		// The pager is added first so the dots draw over it.
		addView(viewPager);

		RelativeLayout.LayoutParams pgLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pgLp.addRule(ALIGN_PARENT_BOTTOM);
		pgLp.addRule(CENTER_HORIZONTAL);
		addView(pointGroup, pgLp);
	}
	
	public void setAdapter(PagerAdapter adapter) {
		viewPager.setAdapter(adapter);
		pointGroup.removeAllViews();
		if (adapter.getCount() > 1)
		{
			pointGroup.setVisibility(View.VISIBLE);
			for(int i=0; i<adapter.getCount(); ++i) 
			{
				RadioButton rb = new RadioButton(getContext());
				rb.setButtonDrawable(R.drawable.selector_point_6dp);
				pointGroup.addView(rb);
				
				if (i == 0) rb.toggle();
				else {
					// Layout params exist only after addView, which gives the RadioGroup's
					// LinearLayout params. Every dot but the first gets a 4dp left gap, so three
					// pages put gaps before the second and third dots.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)rb.getLayoutParams();
					lp.leftMargin = AppUtils.dpToPx(getContext(), 4.0F);
				}
			}
		} else
			pointGroup.setVisibility(View.GONE);
	}
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
	}
	
}
