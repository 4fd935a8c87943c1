package com.dornezo.yunyutong.user.ui.guardservice;

import android.view.View;

// Dispatches a click to one of two RenewActivity handlers, chosen by clickType
public final class RenewClickListener implements View.OnClickListener {
	public final int clickType;
	public final RenewActivity activity;

	public RenewClickListener(RenewActivity activity, int clickType) {
		this.clickType = clickType;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// A clickType of 0 goes to the back handler. Every other value, including negatives,
		// goes to the buy one.
		switch (clickType) {
			case 0:
				activity.onBackClick(view);
				return;
			default:
				activity.onBuyClick(view);
				return;
		}
	}
}
