/*
 * Shows prenatal-school entries as image-only rows. A tap either opens the entry's page in
 * JSWebViewActivity with the hospital id added to the URL, or shows a short "not open yet" toast.
 * Items are cast to PregnantSchoolModel.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;

public class PregnantSchoolAdapter extends BaseAdapter<PregnantSchoolAdapter.PregnantSchoolHolder> {

    private Context mContext;

    public PregnantSchoolAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(PregnantSchoolHolder holder, int position) {
        final PregnantSchoolModel model = (PregnantSchoolModel) getItem(position);
        // The image is the only per-row content; the click target is the whole item view.
        holder.ivImage.setImageURI(model.getImage());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hospital id of -1 means the school is not available yet, so the tap only shows
                // a toast and opens no page.
                if (model.getHospitalId() != -1) {
                    // The query is built by appending strings. For example, a url U with hospital
                    // id 12 opens U?set_hp_id=12&closeWindow=true.
                    JSWebViewActivity.launch(mContext, model.getUrl() + "?set_hp_id=" + model.getHospitalId() + "&closeWindow=true", true);
                } else {
                    DialogUtils.showToast(mContext, R.string.not_open_yet, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public PregnantSchoolHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates item_pregnant_school without attaching it, so the RecyclerView can add the row
        // itself.
        return new PregnantSchoolHolder(LayoutInflater.from(mContext).inflate(R.layout.item_pregnant_school, parent, false));
    }

    public class PregnantSchoolHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public PregnantSchoolHolder(View view) {
            super(view);
            ivImage = view.findViewById(R.id.ivImage);
        }
    }

}
