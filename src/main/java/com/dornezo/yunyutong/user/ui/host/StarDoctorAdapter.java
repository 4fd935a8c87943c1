/*
 * Lists featured doctors. Each row shows the avatar, name, department, labels, hospital and
 * skills, read directly from public DoctorModel fields. Tapping a row opens ExpertDetailActivity
 * for that doctor's id.
 */
package com.dornezo.yunyutong.user.ui.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.inquiry.ExpertDetailActivity;

import app.model.DoctorModel;

public class StarDoctorAdapter extends BaseAdapter<StarDoctorAdapter.DoctorHolder> {

    private Context mContext;

    public StarDoctorAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(DoctorHolder holder, int position) {
        // Items are cast to DoctorModel, so the adapter's data must hold only that type.
        final DoctorModel model = (DoctorModel) getItem(position);
        // All six fields are set on every bind, so a reused holder never keeps text or an avatar
        // from the doctor it showed before.
        holder.tvName.setText(model.userName);
        holder.ivAvatar.setImageURI(model.userIcon);
        holder.tvDept.setText(model.deptName);
        holder.tvLabel.setText(model.labelNames);
        holder.tvHospital.setText(model.hospitalName);
        holder.tvSkills.setText(model.skills);
        // The listener captures this bind's final model, so the id passed at launch matches the
        // doctor currently shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertDetailActivity.launch(mContext, model.id);
            }
        });
    }

    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates item_star_doctor without attaching it, so the RecyclerView can add the row
        // itself.
        return new DoctorHolder(LayoutInflater.from(mContext).inflate(R.layout.item_star_doctor, parent, false));
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvDept;
        public TextView tvHospital;
        public TextView tvSkills;
        public TextView tvLabel;
        public DoctorHolder(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvName = view.findViewById(R.id.tvName);
            tvDept = view.findViewById(R.id.tvDept);
            tvHospital = view.findViewById(R.id.tvHospital);
            tvSkills = view.findViewById(R.id.tvSkills);
            tvLabel = view.findViewById(R.id.tvLabel);
            // Fake bold is set once per holder because the paint stays with the TextView when the
            // holder is reused, so every doctor name shows bold without changing the typeface.
            tvName.getPaint().setFakeBoldText(true);
        }
    }
}
