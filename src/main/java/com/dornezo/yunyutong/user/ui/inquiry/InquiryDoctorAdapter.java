/*
 * Binds a list of doctor records to rows of a RecyclerView. onCreateViewHolder inflates
 * item_inquiry_doctor, and DoctorHolder looks up the row's views once. onBindViewHolder then takes
 * the DoctorModel at each position from the inherited item store and fills every view: a circular
 * Fresco avatar, text fields, a styled rating, the three inquiry-type tags, the row divider and an
 * offline or rest badge. Row taps are passed to the inherited listener with the bound position.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.model.DoctorModel;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import util.ViewUtils;

public class InquiryDoctorAdapter extends BaseAdapter<InquiryDoctorAdapter.DoctorHolder> {

    /**
     * Used for resources, dp conversion and the inflater; it is set once in the constructor and
     * shared by all rows.
     */
    private Context mContext;

    public InquiryDoctorAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(DoctorHolder holder, int position) {
        // The inherited accessor returns an untyped item, so it is cast here; an item that is not
        // a DoctorModel would throw ClassCastException.
        final DoctorModel model = (DoctorModel) getItem(position);

        // Resize options let Fresco decode the icon at roughly a 55dp square instead of its full
        // size, which keeps memory per row small.
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.userIcon));
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 55),
                AppUtils.dpToPx(mContext, 55)));
        ImageRequest request = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();

        // circular avatar with a thin divider-coloured border
        int borderColor = mContext.getResources().getColor(R.color.colorDivider);
        // A new hierarchy and controller are built on every bind, so a recycled holder never keeps
        // the previous doctor's rounding or image. The hierarchy is set before the controller so
        // the controller draws into the new rounded hierarchy.
        float borderWidth = AppUtils.dpToPx(mContext, 0.5f);
        RoundingParams roundingParams = RoundingParams.asCircle().setBorder(borderColor, borderWidth);
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(mContext.getResources());
        hierarchyBuilder.setRoundingParams(roundingParams);
        GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();
        holder.ivAvatar.setHierarchy(hierarchy);
        holder.ivAvatar.setController(controller);

        holder.tvUserName.setText(model.userName);
        holder.tvDept.setText(model.deptName);
        holder.tvDoctorLabel.setText(model.labelNames);
        // The skill_ string acts as a prefix directly followed by the skills text.
        holder.tvSkills.setText(mContext.getString(R.string.skill_) + model.skills);

        // a score of -1 means the doctor has not been rated yet
        if (model.commentScore == -1) {
            // Each branch sets the text, colour, boldness, size and drawable because holders are
            // recycled. Leaving one out would carry a rated style into an unrated row, or the
            // reverse.
            holder.tvScore.setText(mContext.getString(R.string.no_score));
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitleTrans80, holder.tvScore);
            holder.tvScore.getPaint().setFakeBoldText(false);
            // Paint size is set in pixels: 13dp for unrated against 15dp for rated.
            holder.tvScore.getPaint().setTextSize(AppUtils.dpToPx(mContext, 13));
            holder.tvScore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            // Appending an empty string converts the numeric score to its text form.
            holder.tvScore.setText(model.commentScore + "");
            ViewUtils.setTextColorRes(mContext, R.color.color_service_score, holder.tvScore);
            holder.tvScore.getPaint().setFakeBoldText(true);
            holder.tvScore.getPaint().setTextSize(AppUtils.dpToPx(mContext, 15));
            // The star goes on the right side, and only for rated doctors.
            holder.tvScore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_star, 0);
        }

        holder.tvHospital.setText(model.hospitalName);

        // Each of the three tags is shown or hidden on every bind so that recycled rows match
        // their model.
        if (model.textInquirySwitch) {
            holder.tvPicInquiry.setVisibility(View.VISIBLE);
        } else {
            holder.tvPicInquiry.setVisibility(View.GONE);
        }
        if (model.telInquirySwitch) {
            holder.tvTelInquiry.setVisibility(View.VISIBLE);
        } else {
            holder.tvTelInquiry.setVisibility(View.GONE);
        }
        if (model.videoInquirySwitch) {
            holder.tvVideoInquiry.setVisibility(View.VISIBLE);
        } else {
            holder.tvVideoInquiry.setVisibility(View.GONE);
        }

        // Only the last row hides its bottom divider. With 5 items, position 4 gets GONE and
        // positions 0 to 3 get VISIBLE.
        if (position == getItemCount() - 1) {
            holder.viewDivider2.setVisibility(View.GONE);
        } else {
            holder.viewDivider2.setVisibility(View.VISIBLE);
        }

        // Offline takes precedence over rest. A resting doctor who accepts inquiries during rest
        // time gets no badge: online, rest and restTimeCanInquirySwitch all true leave it hidden.
        if (!model.online) {
            holder.tvDoctorStatus.setVisibility(View.VISIBLE);
            holder.tvDoctorStatus.setText(R.string.offline);
        } else if (model.rest && !model.restTimeCanInquirySwitch) {
            holder.tvDoctorStatus.setVisibility(View.VISIBLE);
            holder.tvDoctorStatus.setText(R.string.rest);
        } else {
            holder.tvDoctorStatus.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on each bind. It captures the position passed to
        // this bind, and taps are ignored while no listener is set.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.OnClick(position);
            }
        });
    }

    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false lets the row take the parent's layout
        // params while RecyclerView does the attaching.
        return new DoctorHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_inquiry_doctor, parent, false));
    }

    /**
     * This is a non-static inner class, so each holder keeps a reference to its adapter. Views are
     * found once per holder and reused across binds.
     */
    public class DoctorHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivAvatar;
        public TextView tvUserName;
        public TextView tvDept;
        public TextView tvDoctorLabel;
        public TextView tvScore;
        public TextView tvHospital;
        public TextView tvSkills;
        public TextView tvPicInquiry;
        public TextView tvTelInquiry;
        public TextView tvVideoInquiry;

        public TextView tvDoctorStatus;

        public View viewDivider2;

        public DoctorHolder(View itemView) {
            super(itemView);

            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvDept = itemView.findViewById(R.id.tvDept);
            tvDoctorLabel = itemView.findViewById(R.id.tvDoctorLabel);
            tvScore = itemView.findViewById(R.id.tvScore);
            tvHospital = itemView.findViewById(R.id.tvHospital);
            tvSkills = itemView.findViewById(R.id.tvSkills);

            tvPicInquiry = itemView.findViewById(R.id.tvPicInquiry);
            tvTelInquiry = itemView.findViewById(R.id.tvTelInquiry);
            tvVideoInquiry = itemView.findViewById(R.id.tvVideoInquiry);

            viewDivider2 = itemView.findViewById(R.id.viewDivider2);

            tvDoctorStatus = itemView.findViewById(R.id.tvDoctorStatus);
        }
    }
}
