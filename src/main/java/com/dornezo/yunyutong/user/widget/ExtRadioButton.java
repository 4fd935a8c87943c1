/*
 * A RadioButton whose look follows its checked state. When checked, it can enlarge and fake-bold
 * its text, show up to four compound icons and draw an extra icon near its bottom. When unchecked,
 * it returns to the text size read at construction and shows no compound icons. The constructor
 * reads these from styled attributes, and its own change listener reapplies the style on every
 * change.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * 自定义RadioButton，可以修改选中时的字体大小和文字下面的icon
 */
public class ExtRadioButton extends AppCompatRadioButton {

	public Drawable checkedIcon;
	public Drawable[] compoundIcons;
	public boolean toggleEnabled = true;
	public float checkedTextSize = 0;
	public float uncheckedTextSize = 0;
	public boolean fakeBold = false;
	
	public ExtRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.radioButtonStyle);

		// Indices refer to R.styleable.ExtRadioButton. The compoundIcons slots are ordered
		// left, top, right, bottom, as setCompoundDrawablesWithIntrinsicBounds expects.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtRadioButton, R.attr.radioButtonStyle, 0);
		try
		{
			checkedIcon = a.getDrawable(6);
			// Zero, the defaultValue, means no checked size was given, so the checked state keeps
			// the unchecked size.
			checkedTextSize = a.getDimensionPixelSize(2, defaultValue);
			fakeBold = a.getBoolean(1, false);
			compoundIcons = new Drawable[4];
			compoundIcons[0] = a.getDrawable(3);
			compoundIcons[1] = a.getDrawable(5);
			compoundIcons[2] = a.getDrawable(4);
			compoundIcons[3] = a.getDrawable(0);
			// Read before updateCheckedStyle touches the paint, because getTextSize reports the
			// size of that same paint.
			uncheckedTextSize = getTextSize();
		} finally {
			a.recycle();
		}
		
		updateCheckedStyle(isChecked()); //注意这行顺序必须在上一句之后
		
		// Setting another OnCheckedChangeListener from outside replaces this one and ends the
		// automatic restyling.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateCheckedStyle(isChecked);
			}
		});
	}

	public final void updateCheckedStyle(boolean checked) {
		if (checked)
		{
			if (checkedTextSize != defaultValue)
				getPaint().setTextSize(checkedTextSize);
			if (fakeBold)
				getPaint().setFakeBoldText(true);
			setCompoundDrawablesWithIntrinsicBounds(compoundIcons[0], compoundIcons[1], compoundIcons[2], compoundIcons[3]);
		} else
		{
			getPaint().setTextSize(uncheckedTextSize);
			if (fakeBold)
				getPaint().setFakeBoldText(false);
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isChecked() && checkedIcon!=null)
		{
			// checkedIcon must be a BitmapDrawable for this cast. The icon is centred
			// horizontally, and its top is the height minus the bitmap height plus 5dp. For a
			// 100px view, a 20px bitmap and 5dp as 10px, that gives y 90.
			Bitmap bm = ((BitmapDrawable)checkedIcon).getBitmap();
			int x = (getWidth() - bm.getWidth()) / 2;
			int y = (getHeight() - bm.getHeight()) + AppUtils.dpToPx(getContext(), 5);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawBitmap(bm, x, y, paint);
		}
	}
	
	@Override
	public final void toggle() {
		// CompoundButton clicks go through toggle, so disabling it blocks user clicks while
		// setChecked still works.
		if (toggleEnabled)
			super.toggle();
	}

	public void setCheckedTextSize(float size) {
		// In pixels, as handed to the paint; it takes effect at the next check change.
		checkedTextSize = size;
	}
	
	public void setToggleEnable(boolean enable) {
		toggleEnabled = enable;
	}
	
	public static final int defaultValue = 0;
}
