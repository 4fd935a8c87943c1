/*
 * Shows a list of plain strings, one per row, using the item_service_data layout.
 * onCreateViewHolder inflates a row whose single TextView is cached by ServiceDataHolder.
 * onBindViewHolder casts each item to String and forwards row taps with their position to the
 * listener inherited from BaseAdapter.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class ServiceDataAdapter extends BaseAdapter<ServiceDataAdapter.ServiceDataHolder> {
  private Context mContext;

  public ServiceDataAdapter(Context context) {
    mContext = context;
  }

  @Override public void onBindViewHolder(ServiceDataHolder holder, int position) {
    // Items must be Strings; any other type throws ClassCastException here.
    holder.tvData.setText((String) getItem(position));
    // 注册点击事件
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.OnClick(position);
        }
      }
    });
  }

  @Override public ServiceDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(mContext).inflate(R.layout.item_service_data, parent, false);
    return new ServiceDataHolder(view);
  }

  public class ServiceDataHolder extends RecyclerView.ViewHolder {
    public TextView tvData;

    public ServiceDataHolder(View itemView) {
      super(itemView);
      // The view is looked up by the id tvInterpretRest, while the field is named tvData.
      tvData = (TextView) itemView.findViewById(R.id.tvInterpretRest);
    }
  }
}
