/*
 * Backs the vaccine list, keeping category heading strings and VaccineModel rows in one item list
 * and telling them apart by type. A heading binds a single name. A vaccine row shows the title,
 * dose, description, the must and own-expense tags, and a done checkbox. The checkbox never
 * toggles on touch. It sends a mark request instead, and the model and the box are flipped only
 * when the server reports success. Row taps go to the click listener with the bound position.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.vaccine;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

import api.ApiUrls;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VaccineAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to show dialogs and toasts.
     */
    private Context mContext;

    public VaccineAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Sends the vaccine id to the mark-done endpoint behind a loading dialog that every outcome
     * dismisses. On success the model flag and the checkbox are each inverted, so the same call
     * both marks and unmarks. On failure neither changes.
     */
    private void requestMark(VaccineModel model, CheckBox cbCheck) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);

        ApiClient.send(ApiUrls.vaccineMarkDoneUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new LenientJsonObject(result);

                    if (json.optBoolean("success")) {
                        model.setVaccine(!model.isVaccine());
                        cbCheck.setChecked(!cbCheck.isChecked());
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(mContext, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(mContext, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(model.getId(), true).toString(), true);
    }

    /**
     * Strings are headings (0) and every other item is a vaccine row (1). onCreateViewHolder and
     * the activity's spacing both rely on these two values.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);

        if (object instanceof String) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VaccineHolder) {
            VaccineModel model = (VaccineModel) getItem(position);
            VaccineHolder owner = (VaccineHolder) holder;
            owner.tvTitle.setText(model.getTitle());
            owner.tvDose.setText(model.getDose());
            owner.tvDesc.setText(model.getDesc());
            owner.tvMust.setVisibility(model.isMust() ? View.VISIBLE : View.GONE);
            owner.tvOwnExpense.setVisibility(model.isFree() ? View.GONE : View.VISIBLE);
            // Set on every bind, so a recycled holder shows the state of the model it now holds.
            owner.cbCheck.setChecked(model.isVaccine());

            // the touch is consumed so the check state only changes once the server confirms the mark
            owner.cbCheck.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Only the finger lift sends the request, so one tap sends one request, while
                    // the touch as a whole is still consumed.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        requestMark(model, owner.cbCheck);
                    }

                    return true;
                }
            });

            // The position is captured at bind time and handed to the listener, which the activity
            // uses to look up the model.
            owner.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.OnClick(position);
                    }
                }
            });
        } else {
            // Heading holders keep no fields, so the name view is looked up on each bind.
            TextView tvName = holder.itemView.findViewById(R.id.tvName);
            tvName.setText((String) getItem(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 uses a plain holder over the heading layout and type 1 a VaccineHolder.
        // getItemViewType produces no other type.
        if (viewType == 0) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_vaccine_catrgory, parent, false)) {
            };
        } else if (viewType == 1) {
            return new VaccineHolder(LayoutInflater.from(mContext).inflate(R.layout.item_vaccine, parent, false));
        } else {
            return null;
        }
    }

    /**
     * Looks up the row's views once at creation, so binding does not search the layout again.
     */
    public class VaccineHolder extends RecyclerView.ViewHolder {

        public CheckBox cbCheck;
        public TextView tvTitle;
        public TextView tvDose;
        public TextView tvDesc;
        public TextView tvOwnExpense;
        public TextView tvMust;

        public VaccineHolder(@NonNull View itemView) {
            super(itemView);

            cbCheck = itemView.findViewById(R.id.cbCheck);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDose = itemView.findViewById(R.id.tvDose);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            tvOwnExpense = itemView.findViewById(R.id.tvOwnExpense);
            tvMust = itemView.findViewById(R.id.tvMust);
        }
    }
}
