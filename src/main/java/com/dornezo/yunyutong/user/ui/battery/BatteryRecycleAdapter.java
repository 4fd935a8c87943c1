/*
 * Renders each ItemModel as a title, a description and one action button. The item's showBtn
 * decides both how the button looks and what a tap does. Finished states only show a toast, the
 * tutorial state opens the item's content in WebViewActivity, and the quick-setting state uses the
 * item's code to open a system settings page or a vendor's power or startup manager. The adapter
 * keeps the BatteryOptimizeActivity itself so that it can start a settings screen for a result.
 */
package com.dornezo.yunyutong.user.ui.battery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import rom.RomUtils;

import launch.IntentUtils;

import util.BatteryOptimizeUtil;

public class BatteryRecycleAdapter extends BaseAdapter<BatteryRecycleAdapter.ViewHolder> {

	private final BatteryOptimizeActivity mContext;

	public BatteryRecycleAdapter(BatteryOptimizeActivity context) {
		mContext = context;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ItemModel itemModel = (ItemModel) getItem(position);
		final String title = itemModel.getTitle();
		final String des = itemModel.getDes();
		final String content=itemModel.getContent();
		final OptimizeType showBtn = itemModel.getShowBtn();
		final CodeType code = itemModel.getCode();

		holder.content.setText(des);
		holder.title.setText(title);
		switch (showBtn) {
			case CLOSED:
				// Clearing the background makes the button read as a plain green label for states
				// that are already done.
				holder.btn.setBackground(null);
				holder.btn.setTextColor(mContext.getResources().getColor(R.color.color_green));
				holder.btn.setText("✔已关闭");
				break;
			case IGNORED:
				holder.btn.setBackground(null);
				holder.btn.setTextColor(mContext.getResources().getColor(R.color.color_green));
				holder.btn.setText("✔已忽略");
				break;
			case QUICK_SETTING:
				holder.btn.setBackgroundResource(R.drawable.bg_battery_turtoal);
				holder.btn.setTextColor(mContext.getResources().getColor(R.color.black_trans36));
				holder.btn.setText("快速设置");
				break;
			case CHECK_TUTORIAL:
				holder.btn.setBackgroundResource(R.drawable.bg_battery_turtoal);
				holder.btn.setTextColor(mContext.getResources().getColor(R.color.black_trans36));
				holder.btn.setText("查看教程");
				break;
			default:
				break;
		}

		// The lambda captures showBtn and code from this bind, and rebinding the holder replaces
		// the listener.
		holder.btn.setOnClickListener((v) -> {

			switch (showBtn) {
				case CHECK_TUTORIAL:
					WebViewActivity.launch(mContext, title, content);
					break;
				case CLOSED:
				case IGNORED:
					Toast.makeText(mContext, "您已设置完成", Toast.LENGTH_SHORT).show();
					break;
				case QUICK_SETTING:
					switch (code) {

						case CLOSE_BATTERY_OPTIMIZE:
						case CLOSE_BATTERY_OPTIMIZE_QUICK_START:
							// open the vendor's own startup / power manager screen
							if (RomUtils.isHuawei()) {
								// If opening the startup manager throws, the boot-start screen of
								// the same package is tried instead.
								try {
									IntentUtils.openComponent(mContext, "com.huawei.systemmanager",
											"com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
								} catch (Exception e) {
									IntentUtils.openComponent(mContext, "com.huawei.systemmanager",
											"com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
								}
							} else if (RomUtils.isLetv()) {
								IntentUtils.openComponent(mContext, "com.letv.android.letvsafe",
										"com.letv.android.letvsafe.AutobootManageActivity");
							} else if (RomUtils.isMeizu()) {
								IntentUtils.openApp(mContext, "com.meizu.safe");
							} else if (RomUtils.isOppo()) {
								IntentUtils.openOppoStartupManager(mContext);
							} else if (RomUtils.isVivo()) {
								IntentUtils.openApp(mContext, "com.iqoo.secure");
							} else if (RomUtils.isXiaomi()) {
								IntentUtils.openComponent(mContext, "com.miui.securitycenter",
										"com.miui.powercenter.savemode.PowerSaveActivity");
							} else if (Build.BRAND != null && Build.BRAND.equalsIgnoreCase("samsung")) {
								// Samsung has no RomUtils check and is matched by brand; the China
								// package is tried first, then the global one. A device that
								// matches none of these branches gets no action.
								try {
									IntentUtils.openApp(mContext, "com.samsung.android.sm_cn");
								} catch (Exception e) {
									IntentUtils.openApp(mContext, "com.samsung.android.sm");
								}
							}
							break;
						case IGNORE_BATTERY_OPTIMIZE:
							try {
								// Asks the system to exempt this package from battery
								// optimization. The result comes back to the activity with code
								// 101, and a failure to start, such as no screen handling the
								// action, is only logged.
								Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
								intent.setData(Uri.parse("package:" + mContext.getPackageName()));
								mContext.startActivityForResult(intent, 101);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case CONNECT_NET:
						case BACKEND_GET_DATE: {
							//连接互联网;后台获取数据
							Context context = mContext;
							Intent intent = new Intent();
							// Both codes open this app's system details page.
							intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							intent.setData(Uri.fromParts("package", context.getPackageName(), null));
							context.startActivity(intent);
							break;
						}
						// The check reduces to this: continue only when isXiaomi is true and every
						// other ROM check is false. A Xiaomi device passes and opens the
						// powerkeeper screen, while a device with none of the checks true breaks
						// out.
						case BACKEND_RUN_POLICY:
							// only MIUI offers a background run policy screen
							if (RomUtils.isHuawei() || RomUtils.isLetv() || RomUtils.isMeizu()
									|| RomUtils.isOppo() || RomUtils.isVivo() || !RomUtils.isXiaomi()) {
								break;
							}
							IntentUtils.openComponent(mContext, "com.miui.powerkeeper",
									"com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");
							break;
						case AUTO_START:
							try {
								// Any exception from the auto-start helper is printed, and the tap
								// does nothing more.
								BatteryOptimizeUtil.openAutoStartSettings(mContext);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						// UN_KNOWN and the course check codes have no quick-setting action.
						default:
							break;
					}
					break;
				default:
					break;
			}


		});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_recyclerview_battery_optimize, parent, false));
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public Button btn;
		public TextView content;
		public TextView title;


		public ViewHolder(View itemView) {
			super(itemView);
			// The views are looked up once per holder so that binding does no view lookups.
			btn = (Button) itemView.findViewById(R.id.batteryOptimizeBtn);
			content = (TextView) itemView.findViewById(R.id.batteryOptimizeContent);
			title = (TextView) itemView.findViewById(R.id.batteryOptimizeTitle);
		}
	}
}
