/*
 * Binds each DoctorModel to a grid cell that shows an avatar, a name and label text. Each bind
 * sets the cell width to one third of the screen width less 20dp. It also loads the avatar through
 * Fresco, decoded at about 75dp.
 */
package com.dornezo.yunyutong.user.ui.hospital;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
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

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;

class LocalDoctorAdapter extends BaseAdapter<LocalDoctorAdapter.DoctorHolder> {
    private Context context;

    public LocalDoctorAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(DoctorHolder holder, int position) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // For example, on a 1080px screen where 20dp is 60px, each cell is (1080 − 60) / 3 = 340px
        // wide.
        params.width = (metrics.widthPixels - AppUtils.dpToPx(context, 20.0f)) / 3;

        DoctorModel model = (DoctorModel) getItem(position);
        // userIcon may be an empty string when the server omitted it; it is still parsed into a
        // Uri.
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.userIcon));
        // Decodes the avatar down to about a 75dp square to save memory.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(context, 75.0f), AppUtils.dpToPx(context, 75.0f)));
        ImageRequest request = requestBuilder.build();
        //设置控制器
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();
        // A recycled holder gets a new controller, which replaces the image request left from its
        // earlier row.
        holder.ivImage.setController(controller);
        holder.tvDoctorName.setText(model.userName);
        holder.tvDoctorLabel.setText(model.labelNames);
    }

    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating against the parent without attaching gives the item view parent LayoutParams,
        // which onBindViewHolder then resizes.
        return new DoctorHolder(LayoutInflater.from(context).inflate(R.layout.item_local_doctor, viewGroup, false));
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public TextView tvDoctorName;
        public TextView tvDoctorLabel;

        public DoctorHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            tvDoctorName = (TextView) itemView.findViewById(R.id.tvDoctorName);
            tvDoctorLabel = (TextView) itemView.findViewById(R.id.tvDoctorLabel);
        }
    }
}
