/*
 * Binds MessageModel rows into the item_message layout for the message list. onBindViewHolder
 * reads the item from the base adapter's getItem, fills the title, content, time and unread dot,
 * chooses an icon from messageType, and shows a "view detail" area only when the model has a
 * pageMark. MessageHolder looks up the row's views once and bolds the title.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.model.MessageModel;
import app.model.ScheduleItem;

public class MessageAdapter extends BaseAdapter<MessageAdapter.MessageHolder> {
    private Context mContext;

    public MessageAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent,
                                            int viewType) {
        // Inflates with the parent but attach=false, so the RecyclerView adds the row itself.
        return new MessageHolder(LayoutInflater.from(mContext).inflate(
                R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        final MessageModel model = (MessageModel) getItem(position);
        holder.tvTitle.setText(model.title);
        // The unread dot shows exactly when read is false, that is when read_status was not 1.
        holder.ivUnreadTag.setVisibility(model.read ? View.GONE : View.VISIBLE);
        holder.tvContent.setText(model.content);
        holder.tvTime.setText(model.timeText);
        int type = (model.messageType);
        // Types 0 to 4 each choose one drawable; any other type sets no icon here.
        if (type == 0) {
            holder.ivIcon.setImageResource(R.drawable.svg_open_success);
        } else if (type == 1) {
            holder.ivIcon.setImageResource(R.drawable.svg_renew_success);
        } else if (type == 2) {
            holder.ivIcon.setImageResource(R.drawable.svg_doc_interpret);
        } else if (type == 3) {
            holder.ivIcon.setImageResource(R.drawable.svg_sys_interpret);
        } else if (type == 4) {
            holder.ivIcon.setImageResource(R.drawable.svg_interpret_invalid);
        }
        // With no pageMark the detail area is hidden and its listener is removed, so a reused
        // holder does not keep the previous row's click action.
        if (AppUtils.isEmptyOrNull(model.pageMark)) {
            holder.layoutViewDetail.setVisibility(View.GONE);
            holder.layoutViewDetail.setOnClickListener(null);
        } else {
            holder.layoutViewDetail.setVisibility(View.VISIBLE);
            holder.layoutViewDetail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the "report" mark does anything on click. It opens PlayReportActivity
                    // with targetId as the report id and an empty title; other marks show the area
                    // but ignore clicks.
                    if (model.pageMark.equals("report")) {
                        ScheduleItem item = new ScheduleItem();
                        item.reportId = model.targetId;
                        item.title = "";
                        PlayReportActivity.launch(mContext, item, true, true);
                    }
                }
            });
        }
    }

    public class MessageHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public ImageView ivIcon;
        public ImageView ivUnreadTag;
        public TextView tvTime;
        public TextView tvContent;
        public ConstraintLayout layoutViewDetail;

        public MessageHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            ivUnreadTag = itemView.findViewById(R.id.ivUnreadTag);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvContent = itemView.findViewById(R.id.tvContent);
            layoutViewDetail = itemView.findViewById(R.id.layoutViewDetail);
            // Fake bold is applied once per holder, so every row's title is drawn bold.
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }
}
