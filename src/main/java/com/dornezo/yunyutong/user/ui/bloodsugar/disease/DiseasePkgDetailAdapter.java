/*
 * Binds Measurement2 items as rows with an image, a name and a price, plus a checkbox. The
 * checkbox is visible only if showCheckBox(true) was called before the rows were bound. The
 * running sum in totalPrice is seeded by setTotalPrice and afterwards changes only when a box is
 * toggled. Each toggle is also reported to the OnCheckBoxChangedListener, which is called on every
 * toggle and so has to be set before the boxes can be used.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import java.text.DecimalFormat;

import app.model.Measurement2;

/**
 * Package item list with optional checkboxes; toggling a box adds or removes the item's price from
 * totalPrice and reports the item name.
 */
public class DiseasePkgDetailAdapter extends BaseAdapter<DiseasePkgDetailAdapter.PkgDetailHolder> {

    private Context mContext;
    /**
     * Read on each bind. Changing it affects only rows bound afterward, so the caller has to
     * refresh the list itself.
     */
    private boolean showCheckBox;
    /**
     * Moves by plus or minus one item's price per toggle. For example, if it is seeded at 30,
     * checking a 5 item makes it 35 and unchecking that item brings it back to 30.
     */
    private float totalPrice;
    private DiseasePkgDetailAdapter.OnCheckBoxChangedListener listener;

    public void setOnCheckBoxChangeListener(DiseasePkgDetailAdapter.OnCheckBoxChangedListener listener) {
        this.listener = listener;
    }

    public interface OnCheckBoxChangedListener {
        /**
         * name is the toggled item's name and isChecked is the box's new state.
         */
        void onChanged(String name, boolean isChecked);
    }

    public DiseasePkgDetailAdapter(Context context) {
        mContext = context;
    }


    @Override
    public PkgDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PkgDetailHolder(LayoutInflater.from(mContext).inflate(R.layout.item_disease_pkg_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(PkgDetailHolder holder, int position) {
        final Measurement2 model = (Measurement2) getItem(position);
        if (showCheckBox) {
            holder.cbPkg.setVisibility(View.VISIBLE);
        } else {
            holder.cbPkg.setVisibility(View.GONE);
        }
        // Items whose canCancel flag is false show a box that cannot be toggled.
        holder.cbPkg.setEnabled(model.canCancel);
        // A new listener is attached on every bind, replacing the one from the row's previous
        // item, so a toggle always adds or removes the price of the item now shown.
        holder.cbPkg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    totalPrice += model.price;
                } else {
                    totalPrice -= model.price;
                }
                listener.onChanged(model.name, isChecked);
            }
        });

        // imageUrl is handed to the Fresco view as a URI string.
        holder.ivImage.setImageURI(model.imageUrl);
        holder.tvTitle.setText(model.name);
        // '0.##' shows at most two decimals and drops trailing zeros, so 12.50 shows as ￥12.5.
        DecimalFormat format = new DecimalFormat("0.##");
        String money = format.format(model.price);
        holder.tvMoney.setText("￥" + money);
    }

    public class PkgDetailHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public TextView tvTitle;
        public TextView tvMoney;
        public CheckBox cbPkg;

        public PkgDetailHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMoney = (TextView) itemView.findViewById(R.id.tvMoney);
            cbPkg = (CheckBox) itemView.findViewById(R.id.cbPkgDetail);
        }
    }

    public void showCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    /**
     * Sets the base that later toggles add to and subtract from. Calling it again overwrites any
     * sum the toggles have built up.
     */
    public void setTotalPrice(float price) {
        this.totalPrice = price;
    }
}
