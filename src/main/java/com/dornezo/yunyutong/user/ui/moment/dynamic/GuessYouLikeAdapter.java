/*
 * Shows selectable moment rows, each with an image, a name and a check box, and keeps the checked
 * ids in the adapter so a recycled row shows the right state for its new item. Tapping anywhere on
 * the row flips the box, and the box's listener then updates the set, swaps the box background and
 * tells the optional outside listener the id and new state. Binding detaches the old box listener
 * before restoring the state, so the restore is not counted as a user change.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public class GuessYouLikeAdapter extends BaseAdapter<GuessYouLikeAdapter.GuessYouLikeHolder> {

    private Context mContext;

    private OnCheckChangeListener onCheckChangeListener;

    /**
     * Holds ids rather than positions, so a selection stays with its item even if it binds at a
     * different position; adding an id twice leaves one entry.
     */
    private final Set<Integer> checkedIds = new HashSet<>();

    public GuessYouLikeAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public GuessYouLikeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GuessYouLikeHolder(LayoutInflater.from(mContext).inflate(R.layout.item_select_moment, parent, false));
    }

    @Override
    public void onBindViewHolder(final GuessYouLikeHolder holder, int position) {
        final MomentModel model= (MomentModel) getItem(position);
        holder.tvName.setText(model.getName());
        holder.ivImage.setImageURI(model.getImage());
        // Without this, setChecked below would fire the listener left from the view's previous
        // binding, adding or removing that older model's id and notifying the outside listener of
        // a change nobody made.
        holder.cbCheck.setOnCheckedChangeListener(null);
        boolean checked = checkedIds.contains(model.getId());
        holder.cbCheck.setChecked(checked);
        // The background is set here as well as in the listener because the listener is detached
        // while this setChecked runs.
        holder.cbCheck.setBackgroundResource(checked ? R.drawable.svg_rb_check : R.drawable.svg_rb_uncheckable);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through setChecked so the box listener below does all the bookkeeping; row
                // taps and direct box taps share one path.
                holder.cbCheck.setChecked(!holder.cbCheck.isChecked());
            }
        });
        holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    checkedIds.add(model.getId());
                    holder.cbCheck.setBackgroundResource(R.drawable.svg_rb_check);
                }else{
                    // The int is boxed and removed from the set as a value; Set has no index-based
                    // remove, so no position is involved.
                    checkedIds.remove(model.getId());
                    holder.cbCheck.setBackgroundResource(R.drawable.svg_rb_uncheckable);
                }
                // Runs for both row taps and direct box taps, but not for the state restore at
                // bind time.
                if(onCheckChangeListener!=null){
                    onCheckChangeListener.onChecked(model.getId(),isChecked);
                }
            }
        });
    }

    public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        this.onCheckChangeListener = onCheckChangeListener;
    }

    public interface OnCheckChangeListener{
        void onChecked(int id,boolean isCheck);
    }

    public class GuessYouLikeHolder extends RecyclerView.ViewHolder{

        public TextView tvName;
        public CheckBox cbCheck;
        public SimpleDraweeView ivImage;

        public GuessYouLikeHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            cbCheck = itemView.findViewById(R.id.cbCheck);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }
}
