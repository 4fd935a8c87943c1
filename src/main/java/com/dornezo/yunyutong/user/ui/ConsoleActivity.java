/*
 * Shows one checkbox bound to the production_env preference, which defaults to true when nothing
 * is stored. Any toggle saves the new value, returns RESULT_OK to the caller and leaves the
 * screen.
 */
package com.dornezo.yunyutong.user.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.YytApplication;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

import util.Prefs;

/**
 * 控制中心
 */
public class ConsoleActivity extends BaseActivity {

	private CheckBox cbModel;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_console);
		cbModel = ((CheckBox) findViewById(R.id.cbModel));
		String runEnv = YytApplication.appVersion;
		// Starts with the stored value.
		cbModel.setChecked(Prefs.preferences.getBoolean("production_env", true));
		cbModel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = Prefs.preferences.edit();
				editor.putBoolean("production_env", isChecked);
				// commit writes synchronously, so the new value is stored before the caller
				// handles RESULT_OK.
				editor.commit();
				setResult(RESULT_OK);
				onBackPressed();
			}
		});
    }
}
