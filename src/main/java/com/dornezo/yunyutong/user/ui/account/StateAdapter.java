/*
 * Binds LogEntry rows into swipeable item views and makes the checkboxes act as a single-choice
 * group through curCheckedPosition. Only the checked row's box is ticked and locked, and ticking
 * another box moves the choice and redraws every row. Tapping a row or its more icon reports the
 * row's rowKind and position through OnMoreItemClickListener, and the delete icon reports the
 * position. Clicks are ignored until a listener is set with setOnMoreItemClickListener.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.widget.SwipeDragLayout;

import app.model.LogEntry;

import app.user.UserInfo;

import util.SpanUtils;

import util.DateUtils;

public class StateAdapter extends BaseAdapter<StateAdapter.StateHolder> {
    private Context mContext;

    /**
     * Position of the single checked row. It starts at 0, so the first row shows as checked until
     * setCheckedPosition or a tick changes it.
     */
    private int curCheckedPosition;
    private OnMoreItemClickListener listener;

    public StateAdapter(Context context) {
        mContext = context;
    }

    /**
     * All rows are redrawn because both the old and the new checked row must change state.
     */
    public void setCheckedPosition(int checkedPosition) {
        this.curCheckedPosition = checkedPosition;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(StateHolder holder, final int position) {
        final LogEntry model = (LogEntry) getItem(position);
        UserInfo userinfo = UserInfo.getInstance();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The listener is cleared before setChecked so that a listener left on a recycled holder
        // cannot fire for its old position and call notifyDataSetChanged in the middle of binding.
        holder.cbState.setOnCheckedChangeListener(null);
        // The checked row's box is made unclickable so the user can't untick it; the choice only
        // moves when another row is ticked.
        if (position != curCheckedPosition) {
            holder.cbState.setChecked(false);
            holder.cbState.setClickable(true);
        } else {
            holder.cbState.setChecked(true);
            holder.cbState.setClickable(false);
        }
        holder.cbState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a tick acts. The new position is stored and every row is rebound, which
                // unticks the previous one, and the box is locked at once so it can't be unticked
                // before the rebind.
                if (isChecked) {
                    curCheckedPosition = position;
                    notifyDataSetChanged();
                    buttonView.setClickable(false);
                }
            }
        });

        holder.tvStateTitle.setText(model.name);
        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextClick(model.rowKind, position);
                }
            }
        });
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(position);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextClick(model.rowKind, position);
                }
            }
        });
        // rowKind picks the row layout. 0 and 1 show a date line with swipe-to-delete disabled; any
        // other value shows the baby birth date.
        if (model.rowKind == 0) {
            holder.layoutSwipe.setSwipeEnable(false);

            holder.ivState.setImageResource(R.drawable.svg_prepare);
            // The text is cleared before appending because the holder may still show a recycled
            // row's text.
            holder.tvStateDesc.setText("");
            holder.tvStateDesc.append(mContext.getString(R.string.last_menstruation) + " ");
            long millis = model.timeMillis;
            // A timeMillis of 0 means no date is set, so the not-set label is shown in pink
            // instead of a date.
            if (millis == 0) {
                SpannableString spanText = new SpannableString(mContext.getString(R.string.not_set));
                SpanUtils.setForegroundColor(spanText, mContext.getResources().getColor(R.color.pink));
                holder.tvStateDesc.append(spanText);
            } else {
                holder.tvStateDesc.append(DateUtils.formatDateTime(millis, "yyyy-MM-dd"));
            }
        } else if (model.rowKind == 1) {
            holder.layoutSwipe.setSwipeEnable(false);

            holder.ivState.setImageResource(R.drawable.svg_real_name);
            holder.tvStateDesc.setText("");
            holder.tvStateDesc.append(mContext.getString(R.string.due_date) + " ");
            long millis = model.timeMillis;
            if (millis == 0) {
                SpannableString spanText = new SpannableString(mContext.getString(R.string.not_set));
                SpanUtils.setForegroundColor(spanText, mContext.getResources().getColor(R.color.pink));
                holder.tvStateDesc.append(spanText);
            } else {
                holder.tvStateDesc.append(DateUtils.formatDateTime(millis, "yyyy-MM-dd"));
            }
        } else {
            holder.ivState.setImageResource(R.drawable.svg_baby_nickname);
            holder.tvStateDesc.setText(mContext.getString(R.string.baby_birth)
                    + " " + DateUtils.formatDateTime(model.timeMillis, "yyyy-MM-dd"));
        }
    }

    public int getCheckedPosition() {
        return curCheckedPosition;
    }

    @Override
    public StateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached to the parent, because RecyclerView attaches
        // it itself.
        return new StateHolder(LayoutInflater.from(mContext).inflate(R.layout.item_state, parent, false));
    }

    public void setOnMoreItemClickListener(OnMoreItemClickListener listener) {
        this.listener = listener;
    }

    public class StateHolder extends RecyclerView.ViewHolder {

        public SwipeDragLayout layoutSwipe;
        public CheckBox cbState;
        public ImageView ivState;
        public TextView tvStateTitle;
        public TextView tvStateDesc;
        public ImageView ivDelete;

        public ImageView ivMore;

        public StateHolder(View itemView) {
            super(itemView);
            // The root of item_state must be a SwipeDragLayout, since the whole item view is cast
            // to it.
            layoutSwipe = (SwipeDragLayout) itemView;
            cbState = itemView.findViewById(R.id.cbState);
            ivState = itemView.findViewById(R.id.ivState);
            tvStateTitle = itemView.findViewById(R.id.tvStateTitle);
            tvStateDesc = itemView.findViewById(R.id.tvStateDesc);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            // The more icon is looked up by the ivAdd id.
            ivMore = itemView.findViewById(R.id.ivAdd);
        }
    }

    public interface OnMoreItemClickListener {
        /**
         * Receives the row's rowKind as count, followed by its adapter position.
         */
        void onNextClick(int count, int position);

        void onDeleteClick(int position);
    }
}
