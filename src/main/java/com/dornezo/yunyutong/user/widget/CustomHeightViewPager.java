/*
 * ViewPager whose height follows one chosen page. setCurView records the page and sets the layout
 * height to its natural height. onMeasure then forces an exact height equal to that page's height,
 * measured at the pager's width with no height limit.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * 可自定义高度的ViewPager
 */
public class CustomHeightViewPager extends ViewPager {
    public View curView;// 当前页面

    public CustomHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        // With no current page, height stays 0 and the pager is forced to zero height.
        if (curView != null) {
            curView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = curView.getMeasuredHeight();
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCurView(View view) {
        curView = view;
        // 计算高度
        view.measure(0, 0);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = view.getMeasuredHeight();
        setLayoutParams(params);
    }
}
