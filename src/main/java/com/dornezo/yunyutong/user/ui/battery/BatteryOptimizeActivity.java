/*
 * Shows the battery optimization steps for this phone. launchBatteryOptimizeActivity asks the
 * server for them by device brand, and on success passes the returned list as the itemData extra
 * to a new instance. onCreate reads that extra, lets ItemModel.convertData process it, and loads
 * it into the adapter. onResume runs convertData again and redraws all rows, including once right
 * after onCreate.
 */
package com.dornezo.yunyutong.user.ui.battery;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.MainLooperHandler;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.net.HttpParam;

import api.ApiUrls;

import json.GsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryOptimizeActivity extends BaseActivity {
	private List<ItemModel> rcyData = new ArrayList<>();
	private BatteryRecycleAdapter adapter;

	private void getRecycleData() {

		// With no itemData extra the list stays empty and the screen shows no rows.
		ArrayList<Parcelable> parcelableArrayListExtra = this.getIntent().getParcelableArrayListExtra("itemData");
		if (parcelableArrayListExtra!=null) {
			for (Parcelable p : parcelableArrayListExtra) {
				rcyData.add((ItemModel) p);
			}
		}

		// 对数据进行一些处理
		ItemModel.convertData(rcyData,this);
	}

	public static void launchBatteryOptimizeActivity(final Context context){
		final List<HttpParam> requestList = new ArrayList<>();
		// The brand is sent lower-cased, or as an empty string when Build.BRAND is null.
		requestList.add(new HttpParam("system",Build.BRAND == null ? "" : Build.BRAND.toLowerCase()));
		requestList.add(new HttpParam("phoneType",1));

		DialogUtils.showLoadingDialog(context, R.string.waiting);
		ApiClient.send(ApiUrls.appPhoneInfoByPhoneTypeUrl, new MainLooperHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject result = new LenientJsonObject(content);
					// A response without success set to true shows nothing, and the finally block
					// still closes the dialog.
					if (result.optBoolean("success")) {

						JSONArray data = result.optJSONArray("data");
						if (data != null) {
							Intent  intent=new Intent();
							intent.putExtra("itemData", (ArrayList)GsonUtils.fromJsonList(data.toString(), ItemModel.class));
							// Debounce is off so the start is not dropped because of a launch made
							// within the last second.
							BaseActivity.launch(context, intent, BatteryOptimizeActivity.class, false);
						}else{
							// A success response with no data array means there is nothing to
							// optimize, which is shown as a toast.
							Toast.makeText(context,  "您的设备无需设置优化内容。", Toast.LENGTH_SHORT).show();
						}

					}
				} catch (JSONException e) {
					Log.e("BatteryOptimizeActivity", "Failed to parse phone info response", e);
				}finally {
					// Runs on every path through onSuccess, including a parse error, so onSuccess
					// always closes the loading dialog.
					DialogUtils.cancelLoadingDialog();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failure only closes the dialog; no message is shown.
				DialogUtils.cancelLoadingDialog();
			}
		}, new RequestParams(requestList).toString(),true);



	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_optimize);
		getRecycleData();
		RecyclerView recyclerView = findViewById(R.id.rcyBatteryConfigList);
		TitleBar titleBar = findViewById(R.id.title_bar);
		titleBar.setLeftClickListener(new OptimizeClickListener(this, 0));
		adapter = new BatteryRecycleAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		adapter.addAll(rcyData);
	}

	@Override
	public void onResume() {
		super.onResume();
		ItemModel.convertData(rcyData,this);
		adapter.notifyDataSetChanged();
	}

	void onBackClick(View v) {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
