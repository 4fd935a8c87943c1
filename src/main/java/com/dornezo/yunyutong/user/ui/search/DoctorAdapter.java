/*
 * Binds doctor search results into item_search_doctor rows, one DoctorModel per position: avatar,
 * name, department, labels, rating, hospital and which of the text, phone and video inquiry badges
 * apply. onCreateViewHolder inflates a DoctorHolder that looks up its views once, and
 * onBindViewHolder fills them for each position. Tapping a row opens ExpertDetailActivity with the
 * doctor's id.
 */
package com.dornezo.yunyutong.user.ui.search;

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
import com.dornezo.yunyutong.user.ui.inquiry.ExpertDetailActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;

import util.ViewUtils;

import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.model.DoctorModel;

class DoctorAdapter extends BaseAdapter<DoctorAdapter.DoctorHolder> {

    private Context mContext;

    public DoctorAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(DoctorHolder holder, int position) {
        final DoctorModel model = (DoctorModel) getItem(position);

        // The avatar is decoded at a 55dp square, converted to pixels for this context, so a large
        // source image is downsized before display.
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.userIcon));
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 55.0f), AppUtils.dpToPx(mContext, 55.0f)));
        ImageRequest imageRequest = requestBuilder.build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        DraweeController controller = controllerBuilder.build();

        // A new controller on every bind replaces whatever image a recycled holder showed before.
        holder.ivAvatar.setController(controller);
        holder.tvName.setText(model.userName);
        holder.tvDept.setText(model.deptName);
        holder.tvLabel.setText(model.labelNames);
        // A score of exactly -1.0f marks a doctor with no rating, shown as the no_score text in a
        // faded, plain 13dp style with no star icon. Any other score, e.g. 4.8f shown as "4.8", is
        // bold at 15dp with the star drawable at its end. Both branches set every style property
        // because holders are recycled and would otherwise keep the previous row's look.
        if (model.commentScore == -1.0f) {
            holder.tvStar.setText(mContext.getString(R.string.no_score));
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitleTrans80, holder.tvStar);
            holder.tvStar.getPaint().setFakeBoldText(false);
            holder.tvStar.getPaint().setTextSize(AppUtils.dpToPx(mContext, 13.0f));
            holder.tvStar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.tvStar.setText(model.commentScore + "");
            ViewUtils.setTextColorRes(mContext, R.color.color_service_score, holder.tvStar);
            holder.tvStar.getPaint().setFakeBoldText(true);
            holder.tvStar.getPaint().setTextSize(AppUtils.dpToPx(mContext, 15.0f));
            holder.tvStar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_star, 0);
        }
        holder.tvHospital.setText(model.hospitalName);
        // Each inquiry badge is set to VISIBLE or GONE on every bind for the same recycling
        // reason, and GONE takes the badge out of the layout so the remaining ones close up.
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

        // The divider is hidden only under the last row: with 3 items, position 2 has none while
        // positions 0 and 1 show it.
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpertDetailActivity.launch(mContext, model.id);
            }
        });

    }

    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DoctorHolder(LayoutInflater.from(mContext).inflate(R.layout.item_search_doctor, parent, false));
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvDept;
        public TextView tvLabel;
        public TextView tvStar;
        public TextView tvHospital;
        public TextView tvPicInquiry;
        public TextView tvTelInquiry;
        public TextView tvVideoInquiry;
        public View viewDivider;

        public DoctorHolder(View view) {
            super(view);
            ivAvatar = (SimpleDraweeView) view.findViewById(R.id.ivAvatar);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvDept = (TextView) view.findViewById(R.id.tvDept);
            tvLabel = (TextView) view.findViewById(R.id.tvLabel);
            tvStar = (TextView) view.findViewById(R.id.tvStar);
            tvHospital = (TextView) view.findViewById(R.id.tvHospital);
            tvPicInquiry = (TextView) view.findViewById(R.id.tvPicInquiry);
            tvTelInquiry = (TextView) view.findViewById(R.id.tvTelInquiry);
            tvVideoInquiry = (TextView) view.findViewById(R.id.tvVideoInquiry);
            viewDivider = view.findViewById(R.id.viewDivider);
            // The name is made bold once here because no bind path changes that style.
            tvName.getPaint().setFakeBoldText(true);
        }

    }

}
