/*
 * Binds MessageModel items into item_moment_message rows. Each row shows the avatar, the name, a
 * preview chosen by message type, and the time text with an unread dot. Every row but the last has
 * a divider under it. Tapping a row opens the chat web page for that row's to-user id.
 */
package com.dornezo.yunyutong.user.ui.moment.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.user.UserInfo;

class MessageAdapter extends BaseAdapter<MessageAdapter.MessageHolder> {

    /**
     * Used both to inflate rows and to launch the chat page.
     */
    private Context context;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public class MessageHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivImage;
        public TextView tvName;
        public TextView tvMessage;
        public TextView tvTime;
        public View viewDivider;

        public MessageHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            tvName = itemView.findViewById(R.id.tvName);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            viewDivider = itemView.findViewById(R.id.viewDivider);
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_moment_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        // The cast assumes that every item the adapter holds is a MessageModel, as MessageFragment
        // supplies.
        MessageModel model = (MessageModel) getItem(position);
        holder.ivImage.setImageURI(model.getUserAvatar());
        if (!AppUtils.isEmptyOrNull(model.getUserName())) {
            holder.tvName.setText(model.getUserName());
        } else {
            holder.tvName.setText("-");
        }
        // Type 0 shows the text content, type 1 an image tag and type 2 a voice tag. Any other
        // type clears tvMessage.
        if (model.getMessageType() == 0) {
            holder.tvMessage.setText(model.getContent());
        } else if (model.getMessageType() == 1) {
            holder.tvMessage.setText("[图片]");
        } else if (model.getMessageType() == 2) {
            holder.tvMessage.setText("[语音]");
        } else {
            holder.tvMessage.setText("");
        }
        holder.tvTime.setText(model.getMessageTimeText());
        // Unread rows get a dot drawable to the left of the time, and read rows clear all four
        // compound drawables by passing resource 0.
        if (model.isRead()) {
            holder.tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_point_8dp, 0, 0, 0);
        }
        // Hides the divider under the last row only. For example, with five items position 4 has
        // no divider and positions 0 to 3 show one.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat page URL is the H5 base plus /circle/chat, with the row's to-user id,
                // the signed-in user's id and closeWindow=true as query values.
                JSWebViewActivity.launch(context, MainActivity.H5_PAGE_URL + "/circle/chat?to_user_id=" + model.getToUserId() + "&userId=" + UserInfo.getInstance().userId + "&closeWindow=true");
            }
        });
    }
}
