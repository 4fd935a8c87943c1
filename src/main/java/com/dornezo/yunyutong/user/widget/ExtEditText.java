/*
 * An EditText that reports taps on its compound drawables. onTouchEvent rebuilds each drawable's
 * area from its bounds and the view's size and padding. It tests the touch point against the left,
 * top, right and bottom drawables in that order and passes the first hit's position constant to
 * the listener. Without a listener, every event goes straight to normal EditText handling.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ExtEditText extends AppCompatEditText {

	public ExtEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (drawableClickListener != null)
		{
			Drawable left = getCompoundDrawables()[0];
			Drawable top = getCompoundDrawables()[1];
			Drawable right = getCompoundDrawables()[2];
			Drawable bottom = getCompoundDrawables()[3];
			if (left != null)
			{
				// copyBounds returns a copy, so offsetting it leaves the drawable alone. The left
				// icon keeps its own x and is centred vertically: a 40px icon in a 100px view is
				// shifted by 30 and covers y 30 to 70.
				Rect rect = left.copyBounds();
				rect.offset(0, (getHeight()-rect.height()) / 2);
				if (rect.contains((int)event.getX(), (int)event.getY())) {
					drawableClickListener.onClick(LEFT);
					// Every action type is tested, not only a release. On a hit, the event is
					// returned as not handled and the EditText's own touch handling is skipped.
					return false;
				}
			}
			if (top != null)
			{
				Rect rect = top.copyBounds();
				// Top and bottom icons are centred horizontally and placed against the top or
				// bottom padding edge.
				rect.offset((getWidth()-rect.width()) / 2, getPaddingTop());
				if (rect.contains((int)event.getX(), (int)event.getY())) {
					drawableClickListener.onClick(TOP);
					return false;
				}
			}
			if (right != null)
			{
				Rect rect = right.copyBounds();
				// With bounds starting at 0, a width of 300, a 40px icon and 10px right padding
				// give x 250 to 290.
				rect.offset(getWidth()-rect.width()-getPaddingRight(), (getHeight()-rect.height()) / 2);
				if (rect.contains((int)event.getX(), (int)event.getY())) {
					drawableClickListener.onClick(RIGHT);
					return false;
				}
			}
			if (bottom != null)
			{
				Rect rect = bottom.copyBounds();
				rect.offset((getWidth()-rect.width()) / 2,getHeight()-rect.height()-getPaddingBottom());
				if (rect.contains((int)event.getX(), (int)event.getY())) {
					drawableClickListener.onClick(BOTTOM);
					return false;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 参考{@link #setOnDrawableClickListener(OnDrawableClickListener) }.
	 */
	public static final int LEFT = 0;
	/**
	 * Each value equals the drawable's index in the getCompoundDrawables array.
	 */
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;
	
	/**
	 * Drawable点击监听器
	 */
	public interface OnDrawableClickListener {
		
		/**
		 * 
		 * @param position: {@link #LEFT}, {@link #TOP}, {@link #RIGHT} or {@link #BOTTOM}
		 */
		public void onClick(int position);
	}
	
	public OnDrawableClickListener drawableClickListener;
	
	public void setOnDrawableClickListener(OnDrawableClickListener listener) {
		drawableClickListener = listener;
	}
	
}
