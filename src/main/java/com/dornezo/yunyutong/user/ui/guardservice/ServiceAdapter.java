/*
 * Binds DetailRecord items into service-list rows, switching on status 0 to 5 to choose the status
 * text, colours, which detail lines are visible and what the action view does. onCreateViewHolder
 * inflates item_service, ServiceHolder caches its views, and onBindViewHolder fills them. Rows are
 * recycled, so each bind resets colours and clears appended text before refilling. Row taps go to
 * the listener inherited from BaseAdapter, and the delete action on statuses 3 and 5 goes to the
 * OnItemMoreClickListener. The action on status 0 opens LeaseInfoActivity.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.DetailRecord;

import util.ViewUtils;
import util.DateUtils;
import util.SpanUtils;
import util.TextBuilder;

/**
 * 服务列表中的item
 */
public class ServiceAdapter extends BaseAdapter<ServiceAdapter.ServiceHolder> {
  /**
   * Used for inflating rows and looking up strings and colours; the status 0 action also casts it
   * to Activity, so it must be an Activity for that click to work.
   */
  private Context mContext;
  /**
   * Receives delete clicks from the action view; while it is null those clicks do nothing.
   */
  private OnItemMoreClickListener moreListener;

  public ServiceAdapter(Context context) {
    mContext = context;
  }

  /**
   * Reads the item as a DetailRecord, so any other item type throws ClassCastException; it then
   * applies shared styling, status-specific visibility, and finally the text of every detail line.
   */
  @Override public void onBindViewHolder(ServiceHolder holder, int position) {
    final DetailRecord model = (DetailRecord) getItem(position);
    holder.tvStartTime.setText(
        mContext.getString(R.string.start_time) + DateUtils.formatDateTime(model.updateTime, "yyyy-MM-dd"));
    holder.tvHospital.setText(model.hospitalName);
    holder.tvHospital.getPaint().setFakeBoldText(true);
    // Pink text and the pink stroke background are reapplied on every bind because status 3
    // overrides them; without this reset, a recycled row that last showed status 3 would keep the
    // grey look.
    ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvServiceStatus);
    ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvAction);
    holder.tvAction.setBackgroundResource(R.drawable.stroke_pink_corner);
    // Each case sets visibility for all six detail views and the action view, so a recycled row
    // never keeps the previous row's layout; cases 1, 2 and 4 hide the action view and leave its
    // text unset.
    switch (model.status) {
      case 0:  // 待开启
        holder.tvServiceStatus.setText(mContext.getString(R.string.service_status_tobe_open));
        holder.tvAction.setText(mContext.getString(R.string.open_now));
        holder.tvBluetoothCode.setVisibility(View.GONE);
        holder.tvRentDays.setVisibility(View.VISIBLE);
        holder.tvPayMoney.setVisibility(View.VISIBLE);
        holder.tvTimeUp.setVisibility(View.GONE);
        holder.tvRebackTime.setVisibility(View.GONE);
        holder.tvRebackTips.setVisibility(View.GONE);
        holder.tvAction.setVisibility(View.VISIBLE);
        // The cast of mContext to Activity runs only when the view is tapped, so a non-Activity
        // context fails at that moment.
        holder.tvAction.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // 跳转到租赁信息页
            LeaseInfoActivity.launch((Activity) mContext, model, 203);
          }
        });
        break;
      case 1: // 待归还
        holder.tvServiceStatus.setText(mContext.getString(R.string.service_status_tobe_reback));
        holder.tvBluetoothCode.setVisibility(View.VISIBLE);
        holder.tvRentDays.setVisibility(View.VISIBLE);
        holder.tvPayMoney.setVisibility(View.GONE);
        // The over-time line shows only when kind is negative, which matches the day count built
        // from 0 - kind below.
        if (model.kind < 0) {
          holder.tvTimeUp.setVisibility(View.VISIBLE);
        } else {
          holder.tvTimeUp.setVisibility(View.GONE);
        }
        holder.tvRebackTime.setVisibility(View.VISIBLE);
        holder.tvRebackTips.setVisibility(View.VISIBLE);
        holder.tvAction.setVisibility(View.GONE);
        break;
      case 2:
        holder.tvServiceStatus.setText(mContext.getString(R.string.service_status_tobe_insure));
        holder.tvBluetoothCode.setVisibility(View.GONE);
        holder.tvRentDays.setVisibility(View.VISIBLE);
        holder.tvPayMoney.setVisibility(View.VISIBLE);
        holder.tvTimeUp.setVisibility(View.GONE);
        holder.tvRebackTime.setVisibility(View.GONE);
        holder.tvRebackTips.setVisibility(View.GONE);
        holder.tvAction.setVisibility(View.GONE);
        // Clears a listener left over from a recycled row; the view is hidden in this case anyway.
        holder.tvAction.setOnClickListener(null);
        break;
      case 3: // 已归还
        holder.tvServiceStatus.setText(mContext.getString(R.string.service_status_reback));
        holder.tvAction.setText(mContext.getString(R.string.delete_service));
        ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, holder.tvServiceStatus);
        ViewUtils.setTextColorRes(mContext, R.color.uncheck_order_menu_text, holder.tvAction);
        holder.tvAction.setBackgroundResource(R.drawable.shape_delete_e2);
        holder.tvBluetoothCode.setVisibility(View.VISIBLE);
        holder.tvRentDays.setVisibility(View.VISIBLE);
        holder.tvPayMoney.setVisibility(View.GONE);
        holder.tvTimeUp.setVisibility(View.GONE);
        holder.tvRebackTime.setVisibility(View.VISIBLE);
        holder.tvRebackTips.setVisibility(View.GONE);
        holder.tvAction.setVisibility(View.VISIBLE);
        // Statuses 3 and 5 only report the bound position to moreListener, leaving the actual
        // delete to whoever registered it.
        holder.tvAction.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (moreListener != null) {
              moreListener.onDelete(position);
            }
          }
        });
        break;
      case 4: // 已超期
        holder.tvServiceStatus.setText(mContext.getString(R.string.service_status_time_up));
        holder.tvBluetoothCode.setVisibility(View.VISIBLE);
        holder.tvRentDays.setVisibility(View.VISIBLE);
        holder.tvPayMoney.setVisibility(View.GONE);
        holder.tvTimeUp.setVisibility(View.VISIBLE);
        holder.tvRebackTime.setVisibility(View.VISIBLE);
        holder.tvRebackTips.setVisibility(View.VISIBLE);
        holder.tvAction.setVisibility(View.GONE);
        break;
      case 5: // 已关闭
        holder.tvServiceStatus.setText(mContext.getString(R.string.service_status_close));
        holder.tvAction.setText(mContext.getString(R.string.delete_service));
        holder.tvBluetoothCode.setVisibility(View.GONE);
        holder.tvRentDays.setVisibility(View.VISIBLE);
        holder.tvPayMoney.setVisibility(View.VISIBLE);
        holder.tvTimeUp.setVisibility(View.GONE);
        holder.tvRebackTime.setVisibility(View.GONE);
        holder.tvRebackTips.setVisibility(View.GONE);
        holder.tvAction.setVisibility(View.VISIBLE);
        holder.tvAction.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (moreListener != null) {
              moreListener.onDelete(position);
            }
          }
        });
        break;
    }
    // The remaining texts are filled whatever the status; views hidden above simply hold text that
    // is not seen.
    holder.tvBluetoothCode.setText(mContext.getString(R.string.bluetooth_code) + model.url);
    // When selected is true, the rent line uses the fixed full_pregnant wording; otherwise
    // typeCode is formatted into the rent_days string.
    if (model.selected) {
      holder.tvRentDays.setText(mContext.getString(R.string.rent_full_pregnant) + mContext.getString(R.string.full_pregnant));
    } else {
      holder.tvRentDays.setText(mContext.getString(R.string.rent_days, model.typeCode));
    }
    // Cleared first because append would otherwise add to the text left by the row previously
    // bound to this holder.
    holder.tvPayMoney.setText("");
    holder.tvPayMoney.append(mContext.getString(R.string.pay_money));
    // Only the amount carries the pink span; for example, a ratio of 99 gives a pink "99元" after
    // the plain pay_money label.
    SpannableString payMoney = new SpannableString(model.ratio + "元");
    SpanUtils.setForegroundColor(payMoney, mContext.getResources().getColor(R.color.pink));
    holder.tvPayMoney.append(payMoney);

    holder.tvTimeUp.setText("");
    holder.tvTimeUp.append(mContext.getString(R.string.time_up));
    // The day count is 0 - kind, so a kind of -3 yields 3 followed by 天.
    SpannableString timeUp = new SpannableString(TextBuilder.appendAndBuild(new StringBuilder(), 0 - model.kind, "天"));
    SpanUtils.setForegroundColor(timeUp, mContext.getResources().getColor(R.color.pink));
    holder.tvTimeUp.append(timeUp);

    // The reback date comes from timestamp, not updateTime; both are shown in yyyy-MM-dd form.
    holder.tvRebackTime.setText(mContext.getString(R.string.reback_time) + DateUtils.formatDateTime(model.timestamp, "yyyy-MM-dd"));

    // 注册点击事件
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      // Row taps go to the listener inherited from BaseAdapter, along with the position captured
      // at bind time.
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.OnClick(position);
        }
      }
    });
  }

  /**
   * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
   * applies its layout params.
   */
  @Override public ServiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(mContext).inflate(R.layout.item_service, parent, false);
    return new ServiceHolder(view);
  }

  public class ServiceHolder extends RecyclerView.ViewHolder {
    public TextView tvStartTime;
    public TextView tvServiceStatus;
    public TextView tvAction; //立即开启、删除服务
    public TextView tvHospital;
    public TextView tvRentDays;
    public TextView tvPayMoney; // 费用
    public TextView tvRebackTips;
    public TextView tvBluetoothCode; // 蓝牙编号
    public TextView tvTimeUp; // 超时天数
    public TextView tvRebackTime; // 到期时间

    public ServiceHolder(View itemView) {
      super(itemView);
      tvStartTime = (TextView) itemView.findViewById(R.id.tvStartTime);
      tvServiceStatus = (TextView) itemView.findViewById(R.id.tvServiceStatus);
      tvAction = (TextView) itemView.findViewById(R.id.tvAction);
      tvHospital = (TextView) itemView.findViewById(R.id.tvHospital);
      tvRentDays = (TextView) itemView.findViewById(R.id.tvRentDays);
      tvPayMoney = (TextView) itemView.findViewById(R.id.tvPayMoney);
      tvRebackTips = (TextView) itemView.findViewById(R.id.tvRebackTips);
      tvBluetoothCode = (TextView) itemView.findViewById(R.id.tvBluetoothCode);
      tvTimeUp = (TextView) itemView.findViewById(R.id.tvTimeUp);
      tvRebackTime = (TextView) itemView.findViewById(R.id.tvRebackTime);
    }
  }

  /**
   * Only one delete listener is kept, and a later call replaces the earlier one.
   */
  public void setOnItemMoreClickListener(OnItemMoreClickListener listener) {
    moreListener = listener;
  }

  /**
   * Implemented by the host to handle delete on rows with status 3 or 5; position is the adapter
   * position at bind time.
   */
  public interface OnItemMoreClickListener {
    void onDelete(int position);
  }
}
