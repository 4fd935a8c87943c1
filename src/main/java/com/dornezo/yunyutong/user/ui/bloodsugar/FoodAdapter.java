/*
 * Binds a list of food items. Each row has a name checkbox plus three intake-level radio buttons
 * whose labels come from the first three entries of listFoodIntake, so that list needs at least
 * three. Checked state lives in two identity maps keyed by the FoodItem object rather than in the
 * recycled views. Each bind therefore detaches the listeners, restores the row from the maps, and
 * then reattaches. Picking a level checks the name, and unchecking the name drops the level; two
 * distinct FoodItem objects are tracked separately even if they are equal.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import app.model.FoodIntake;
import app.model.FoodItem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FoodAdapter extends BaseAdapter<FoodAdapter.FoodHolder> {

    private Context mContext;
    private List<FoodIntake> listFoodIntake;
    // Per-item row state, kept apart from the recycled views.
    private final Map<FoodItem, Boolean> mCheckedNames = new IdentityHashMap<>();
    /**
     * Maps an item to the view id of its checked radio button, the form that RadioGroup.check
     * takes directly.
     */
    private final Map<FoodItem, Integer> mCheckedLevels = new IdentityHashMap<>();

    public FoodAdapter(Context context, List<FoodIntake> listFoodIntake) {
        mContext = context;
        this.listFoodIntake = listFoodIntake;
    }

    @Override
    public FoodHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FoodHolder(LayoutInflater.from(mContext).inflate(R.layout.item_food, parent,
                false));
    }

    @Override
    public void onBindViewHolder(final FoodHolder holder, int position) {
        // Every row gets the same three labels, so index 2 must exist.
        holder.rbFoodIntake1.setText(listFoodIntake.get(0).title);
        holder.rbFoodIntake2.setText(listFoodIntake.get(1).title);
        holder.rbFoodIntake3.setText(listFoodIntake.get(2).title);

        final FoodItem model = (FoodItem) getItem(position);
        // Detach the old listeners, then show this item's saved state.
        holder.cbFoodName.setOnCheckedChangeListener(null);
        holder.rbFoodIntake1.setOnCheckedChangeListener(null);
        holder.rbFoodIntake2.setOnCheckedChangeListener(null);
        holder.rbFoodIntake3.setOnCheckedChangeListener(null);
        // Restoring state while the listeners are detached keeps the previous item's listeners
        // from writing this row's changes into the maps.
        Integer checkedLevel = mCheckedLevels.get(model);
        if (checkedLevel == null) {
            holder.rgFoodIntake.clearCheck();
        } else {
            holder.rgFoodIntake.check(checkedLevel);
        }
        holder.cbFoodName.setChecked(mCheckedNames.containsKey(model));

        //食用程度 选中某一项时，食品名称的checkbox “选中”
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecks are ignored, including those caused by clearCheck below, so clearing
                // the level never re-checks the name.
                if (isChecked) {
                    mCheckedLevels.put(model, buttonView.getId());
                    // Fires the name listener set below, which records the name as checked.
                    holder.cbFoodName.setChecked(true);
                }
            }
        };
        holder.rbFoodIntake1.setOnCheckedChangeListener(checkedListener);
        holder.rbFoodIntake2.setOnCheckedChangeListener(checkedListener);
        holder.rbFoodIntake3.setOnCheckedChangeListener(checkedListener);

        //食品名称
        holder.cbFoodName.setText(model.name);
        holder.cbFoodName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override  // 取消“选中”时，食用程度的选项也要“不选中”
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCheckedNames.put(model, Boolean.TRUE);
                } else {
                    mCheckedNames.remove(model);
                    // Unchecking the name drops both saved states, so a rebind shows the row
                    // empty.
                    mCheckedLevels.remove(model);
                    holder.rgFoodIntake.clearCheck();
                }
            }
        });
    }

    public class FoodHolder extends RecyclerView.ViewHolder {
        public CheckBox cbFoodName;
        public RadioGroup rgFoodIntake;
        public RadioButton rbFoodIntake1, rbFoodIntake2, rbFoodIntake3;

        public FoodHolder(View itemView) {
            super(itemView);
            cbFoodName = itemView.findViewById(R.id.cbFoodName);
            rgFoodIntake = itemView.findViewById(R.id.rgFoodIntake);
            rbFoodIntake1 = itemView.findViewById(R.id.rbFoodIntake1);
            rbFoodIntake2 = itemView.findViewById(R.id.rbFoodIntake2);
            rbFoodIntake3 = itemView.findViewById(R.id.rbFoodIntake3);
        }
    }
}
