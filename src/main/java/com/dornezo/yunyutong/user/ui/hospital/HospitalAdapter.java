/*
 * Binds HospitalModel items into RecyclerView rows, each with a Fresco-loaded logo, a name and a
 * description whose content depends on the hospital type fixed at construction. onCreateViewHolder
 * inflates item_hospital and the holder caches its child views once; onBindViewHolder then fills
 * them from the item at the bound position. Row taps are forwarded by position to the inherited
 * listener when one is set.
 */
package com.dornezo.yunyutong.user.ui.hospital;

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

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;

public class HospitalAdapter extends BaseAdapter<HospitalAdapter.HospitalHolder> {

    private Context mContext;

    /**
     * Compared against the SelectHospitalActivity type constants in onBindViewHolder to pick which
     * description views are filled; a value matching none of them leaves both description views
     * untouched.
     */
    private int hospitalType;

    public HospitalAdapter(Context context, int hospitalType) {
        this.mContext = context;
        this.hospitalType = hospitalType;
    }

    @Override
    public HospitalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params, with attachToRoot false, because
        // RecyclerView attaches the row itself.
        return new HospitalHolder(LayoutInflater.from(mContext).inflate(R.layout.item_hospital, parent, false));
    }

    @Override
    public void onBindViewHolder(HospitalHolder holder, final int position) {
        HospitalModel hospital = (HospitalModel) getItem(position);

        // 显示图片
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(hospital.getHospitalLogo()));
        // Fresco decodes the logo downscaled to about 80 by 65 dp, converted to pixels for this
        // device, rather than at full source size.
        imageRequestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 80.0F), AppUtils.dpToPx(mContext, 65.0F)));
        ImageRequest imageRequest = imageRequestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        AbstractDraweeController draweeController = controllerBuilder.build();
        holder.ivLogo.setController(draweeController);

        // 显示名称
        holder.tvName.setText(hospital.getHospitalName());

        // 显示描述
        if (hospitalType == SelectHospitalActivity.HOSPITAL_TYPE_BLOOD_SUGAR) {
            // Blood sugar rows show the level description and hide the view entirely when it is
            // empty or null, so no blank line is left.
            if (AppUtils.isEmptyOrNull(hospital.getHospitalLevelDesc())) {
                holder.tvLevelDesc.setVisibility(View.GONE);
            } else {
                holder.tvLevelDesc.setVisibility(View.VISIBLE);
                holder.tvLevelDesc.setText(hospital.getHospitalLevelDesc());
            }
        } else if (hospitalType == SelectHospitalActivity.HOSPITAL_TYPE_INQUIRY ||
                hospitalType == SelectHospitalActivity.HOSPITAL_TYPE_ACCOMPANY) {
            // Inquiry and accompany rows show the address in tvDesc instead of a level
            // description.
            if (AppUtils.isEmptyOrNull(hospital.getAddress())) {
                holder.tvDesc.setVisibility(View.GONE);
            } else {
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(hospital.getAddress());
            }
        } else if (hospitalType == SelectHospitalActivity.HOSPITAL_TYPE_RECORDING) {
            if (AppUtils.isEmptyOrNull(hospital.getHospitalLevelDesc())) {
                holder.tvLevelDesc.setVisibility(View.GONE);
            } else {
                holder.tvLevelDesc.setVisibility(View.VISIBLE);
                holder.tvLevelDesc.setText(hospital.getHospitalLevelDesc());
            }

            // The special-service label from resources is prefixed to the service text.
            holder.tvDesc.setText(mContext.getString(R.string.special_service) + hospital.getSpecialService());
        }

        // 显示分隔线
        if (position == getItemCount() - 1) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }

        // 点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position captured when the row was bound is what gets reported.
                    listener.OnClick(position);
                }
            }
        });
    }

    /**
     * Looks up each child view once per created row, so rebinding a recycled row reuses these
     * references instead of searching the layout again.
     */
    public class HospitalHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivLogo;

        public TextView tvName;

        public TextView tvLevelDesc;

        public TextView tvDesc;

        public View viewDivider;

        public HospitalHolder(View itemView) {
            super(itemView);

            ivLogo = (SimpleDraweeView) itemView.findViewById(R.id.ivLogo);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvLevelDesc = (TextView) itemView.findViewById(R.id.tvLevelDesc);
            tvDesc = (TextView) itemView.findViewById(R.id.tvDesc);
            viewDivider = (View) itemView.findViewById(R.id.viewDivider);
        }
    }
}
