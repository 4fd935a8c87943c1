/*
 * Renders a mixed list in which String items become section titles and DoctorModel items become
 * doctor cards. Bought doctors use a separate card layout. getItemViewType picks the type from the
 * item's class and its bought flag, onCreateViewHolder inflates the matching layout and
 * onBindViewHolder fills it. Tapping any doctor card reports its position to the inherited
 * item-click listener. On a bought card, the report button additionally opens GuideTodayActivity
 * for that doctor.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.bloodsugar.GuideTodayActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.model.DoctorModel;

public class DoctorAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The three view types. The header type is also the fallback for any item that is not a
     * DoctorModel.
     */
    private final int VIEW_TYPE_HEADER = 0;//title
    private final int VIEW_TYPE_BOUGHT_DOCTOR = 1;
    private final int VIEW_TYPE_DOCTOR = 2;

    public DoctorAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a DoctorModel counts as a header, and onBindViewHolder then casts
        // that item to String.
        if (getItem(position) instanceof DoctorModel) {
            if (((DoctorModel) getItem(position)).bought) {
                return VIEW_TYPE_BOUGHT_DOCTOR;
            }
            return VIEW_TYPE_DOCTOR;
        }
        return VIEW_TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both doctor types share DoctorHolder. The bind code needs viewDivider1 in item_doctor
        // and tvViewReport in item_bought_doctor.
        if (viewType == VIEW_TYPE_HEADER) {
            return new TitleHolder(LayoutInflater.from(mContext).inflate(R.layout.item_doctor_title, parent, false));
        } else if(viewType == VIEW_TYPE_DOCTOR){
            return new DoctorHolder(LayoutInflater.from(mContext).inflate(R.layout.item_doctor, parent, false));
        } else {
            return new DoctorHolder(LayoutInflater.from(mContext).inflate(R.layout.item_bought_doctor, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (getItem(position) instanceof DoctorModel) {
            final DoctorModel model = (DoctorModel) getItem(position);
            DoctorHolder holder = (DoctorHolder) viewHolder;
            holder.ivAvatar.setImageURI(model.userIcon);
            holder.tvName.setText(model.userName);
            // The name is bolded by setting fake bold on the TextView's paint rather than by
            // changing the typeface.
            holder.tvName.getPaint().setFakeBoldText(true);
            holder.tvDept.setText(model.deptName);
            holder.tvDoctorLabel.setText(model.labelNames);
            holder.tvHospital.setText(model.hospitalName);
            // The label is set first and the skills are appended to it. Because the text is reset
            // on every bind, a reused holder never keeps the previous doctor's skills, and an
            // empty skills value leaves only the label.
            holder.tvSkills.setText(mContext.getString(R.string.skill_));
            if (!AppUtils.isEmptyOrNull(model.skills)) {
                holder.tvSkills.append(model.skills);
            }

            // The closure captures the position from bind time, and that position is what the
            // listener receives.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnClick(position);
                    }
                }
            });

            if (!model.bought) {
                // The divider is hidden only on the very last row of the whole list, so the final
                // unbought doctor has no line beneath it.
                if (position == getItemCount() - 1) {
                    ((DoctorHolder) viewHolder).viewDivider1.setVisibility(View.GONE);
                } else {
                    ((DoctorHolder) viewHolder).viewDivider1.setVisibility(View.VISIBLE);
                }
            } else {
                ((DoctorHolder) viewHolder).tvViewReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the guide screen with the bound doctor's model, independently of
                        // the item-click listener.
                        GuideTodayActivity.launch(mContext, model);
                    }
                });
            }
        } else {
            ((TitleHolder) viewHolder).tvTitle.setText((String) getItem(position));
        }
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvDept;
        public TextView tvDoctorLabel;
        public TextView tvHospital;
        public TextView tvSkills;
        public TextView tvBuy;
        public View viewDivider1;
        public TextView tvViewReport;

        public DoctorHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvDept = (TextView) itemView.findViewById(R.id.tvDept);
            tvDoctorLabel = (TextView) itemView.findViewById(R.id.tvDoctorLabel);
            tvHospital = (TextView) itemView.findViewById(R.id.tvHospital);
            tvSkills = (TextView) itemView.findViewById(R.id.tvSkills);
            tvBuy = (TextView) itemView.findViewById(R.id.tvBuy);
            viewDivider1 = (View) itemView.findViewById(R.id.viewDivider1);
            tvViewReport = (TextView) itemView.findViewById(R.id.tvViewReport);
        }
    }

    public class TitleHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;

        public TitleHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }
}
