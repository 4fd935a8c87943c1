/*
 * Shows string items as checkboxes of which only one row at a time appears checked, the one whose
 * position equals curCheckedIndex. That index starts at 0. It changes through setCurCheckedIndex
 * or when the user toggles any checkbox. Either way the whole list is rebound so that every row
 * recomputes its checked state from the index.
 */
package com.dornezo.yunyutong.user.ui.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class FeedbackStyleAdapter extends BaseAdapter<FeedbackStyleAdapter.FeedbackStyleHolder> {

    private Context mContext;
    /**
     * Selected row position. It is not checked against the item count, so a value outside the list
     * leaves every row unchecked.
     */
    private int curCheckedIndex = 0;

    public class FeedbackStyleHolder extends RecyclerView.ViewHolder{

        public CheckBox cbFeedbackName;

        public FeedbackStyleHolder(View view){
            super(view);

            cbFeedbackName = view.findViewById(R.id.cbFeedbackName);
        }
    }

    public FeedbackStyleAdapter(Context context){
        mContext = context;
    }

    @Override
    public FeedbackStyleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeedbackStyleHolder(LayoutInflater.from(mContext).inflate(R.layout.item_feedback_style,
                parent, false));
    }

    public void setCurCheckedIndex(int index){
        curCheckedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FeedbackStyleHolder holder,
                                 final int position) {
        holder.cbFeedbackName.setText((String) getItem(position));
        // The listener is removed first because a recycled holder still carries the listener from
        // its previous position; setChecked would otherwise fire it and move curCheckedIndex to
        // that old position.
        holder.cbFeedbackName.setOnCheckedChangeListener(null);
        if(curCheckedIndex == position){
            holder.cbFeedbackName.setChecked(true);
        }else {
            holder.cbFeedbackName.setChecked(false);
        }

        holder.cbFeedbackName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle, including unchecking, selects this row. Tapping the checked row
                // unchecks it, sets the same index again, and the rebind checks it once more.
                curCheckedIndex = position;
                notifyDataSetChanged();
            }
        });
    }

    public int getCurCheckedIndex(){
        return curCheckedIndex;
    }
}
