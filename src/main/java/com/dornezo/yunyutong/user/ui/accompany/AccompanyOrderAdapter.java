/*
 * Binds accompany order records to order cards in a RecyclerView. Each row shows creation time, a
 * resized product image, the current appointment's date with weekday and half-day, status text,
 * counts, escort contact, hospital and price. A single action button is chosen from the record's
 * button status. Its clicks and the detail link are forwarded with the row position to the
 * listener set by the hosting screen. Rows are read back from the BaseAdapter list through
 * getItem.
 */
package com.dornezo.yunyutong.user.ui.accompany;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;


import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


import util.DateUtils;

public class AccompanyOrderAdapter extends BaseAdapter<AccompanyOrderAdapter.OrderHolder> {

    private Context mContext;
    /**
     * Receives row actions; while it is null, clicks are ignored.
     */
    private OnMoreItemClickListener onMoreItemClickListener;

    public AccompanyOrderAdapter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_accompany_order, parent, false);
        return new OrderHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderHolder holder, final int position) {
        // Holders are recycled, so views hidden for one row are made visible again explicitly for
        // others.
        final AccompanyModel itemData = (AccompanyModel) getItem(position);
        holder.tvTime.setText(DateUtils.formatDateTime(itemData.getCreateTime(), "yyyy-MM-dd  HH:mm"));

        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(itemData.getImageUrl()));
        // Decodes the image at 75 x 56 dp instead of its full size.
        requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 75), AppUtils.dpToPx(mContext, 56)));
        ImageRequest imageRequest = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        DraweeController cr = controllerBuilder.build();
        holder.ivImage.setController(cr);

        // The row's date, escort and contact all come from the current appointment parsed from
        // current_appoint.
        AccompanyModel.DetailModel detailModel = itemData.getCurDetail();

        // 根据陪诊日期计算星期
        long treatDate = detailModel.getTreatDate();
        // Formatting and then parsing the date yields midnight of that day in the default time
        // zone; if parsing fails, the calendar keeps the current time.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateText = format.format(new Date(treatDate));
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(dateText));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calendar numbers days from 1 = Sunday to 7 = Saturday; a Wednesday gives 4 and the text
        // 周三. Only one branch matches, so week holds a single name.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String week;
        if (dayOfWeek == 1) {
            week = "周日";
        } else {
            week = "";
        }
        if (dayOfWeek == 2) {
            week = week + "周一";
        }
        if (dayOfWeek == 3) {
            week = week + "周二";
        }
        if (dayOfWeek == 4) {
            week = week + "周三";
        }
        if (dayOfWeek == 5) {
            week = week + "周四";
        }
        if (dayOfWeek == 6) {
            week = week + "周五";
        }
        if (dayOfWeek == 7) {
            week = week + "周六";
        }
        // Builds label：yyyy/MM/dd weekday half-day, where time type 0 gives 上午 and any other value
        // 下午.
        holder.tvAccompanyDate.setText(mContext.getString(R.string.accompany_data) + "：" + DateUtils.formatDateTime(detailModel.getTreatDate(), "yyyy/MM/dd") + " "
                + week
                + " " + (detailModel.getTreatTimeType() == 0 ? "上午" : "下午"));

        // Status 0 (unpaid) hides the rest count, escort and phone; every other status shows them
        // again.
        if (itemData.getStatus() == 0) {
            holder.tvStatus.setText(R.string.order_status_unpaid);
            holder.tvRestCount.setVisibility(View.GONE);
            holder.tvStaff.setVisibility(View.GONE);
            holder.tvContactPhone.setVisibility(View.GONE);
        } else {
            holder.tvRestCount.setVisibility(View.VISIBLE);
            holder.tvStaff.setVisibility(View.VISIBLE);
            holder.tvContactPhone.setVisibility(View.VISIBLE);

            // The first argument is the used count, total minus rest: total 5 and rest 2 give 3
            // and 2.
            holder.tvRestCount.setText(mContext.getString(R.string.total_and_rest_count,
                    itemData.getTotalCount() - itemData.getRestCount(), itemData.getRestCount()));
            holder.tvStaff.setText(mContext.getString(R.string.accompany_staff_) + detailModel.getEscortorName());
            holder.tvContactPhone.setText(mContext.getString(R.string.contact_phone_) + detailModel.getEscortorPhone());
            // Status 1 is paid, 2 in use, and 3 or 4 completed; any other value sets no status
            // text here.
            if (itemData.getStatus() == 1) {
                holder.tvStatus.setText(R.string.order_paid);
            } else if (itemData.getStatus() == 2) {
                holder.tvStatus.setText(R.string.using);
            } else if (itemData.getStatus() == 4 || itemData.getStatus() == 3) {
                holder.tvStatus.setText(R.string.completed);
            }
        }
        holder.tvTitle.setText(itemData.getTitle());
        // The float is appended as it is, so 199 becomes ￥199.0.
        holder.tvPrice.setText(new StringBuilder("￥").append(itemData.getCurPrice()).toString());
        holder.tvHospital.setText(mContext.getString(R.string.accompany_hospital) + "：" + itemData.getHospitalName());
        holder.tvTotalPrice.setText(mContext.getString(R.string.total_) + itemData.getCurPrice());
        // Made visible first because a recycled holder may have had it hidden by the last branch
        // below.
        holder.tvAction.setVisibility(View.VISIBLE);
        // Button status 0 pays, 1 books the next appointment and 2 opens the comment screen; other
        // values hide the button. Each listener captures this bind's position.
        if (itemData.getButtonStatus() == 0) {
            holder.tvAction.setText(R.string.go_pay);
            holder.tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreItemClickListener != null) {
                        onMoreItemClickListener.onPay(position);
                    }
                }
            });
        } else if (itemData.getButtonStatus() == 1) {
            holder.tvAction.setText(R.string.appoint_next);
            holder.tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreItemClickListener != null) {
                        onMoreItemClickListener.onAppointNext(position);
                    }
                }
            });
        } else if (itemData.getButtonStatus() == 2) {
            holder.tvAction.setText(R.string.commit);
            holder.tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreItemClickListener != null) {
                        onMoreItemClickListener.onCommit(position);
                    }
                }
            });
        } else {
            holder.tvAction.setVisibility(View.GONE);
        }
        // The detail link is bound on every row whatever its status.
        holder.tvOrderDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreItemClickListener != null) {
                    onMoreItemClickListener.onDetail(position);
                }
            }
        });
    }

    public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener;
    }

    /**
     * Implemented by the hosting screen; each method receives the adapter position captured when
     * the row was bound.
     */
    public interface OnMoreItemClickListener {
        void onCommit(int position);

        void onPay(int position);

        void onDetail(int position);

        void onAppointNext(int position);
    }

    /**
     * Looks up each child view once per inflated row, so binds reuse the references.
     */
    public class OrderHolder extends RecyclerView.ViewHolder {

        public TextView tvTime, tvStatus;
        public TextView tvTitle, tvPrice, tvHospital, tvAccompanyDate, tvStaff, tvContactPhone;
        public SimpleDraweeView ivImage;
        public TextView tvTotalPrice, tvRestCount, tvAction, tvOrderDetail;

        public OrderHolder(View view) {
            super(view);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);

            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            ivImage = (SimpleDraweeView) view.findViewById(R.id.ivImage);
            tvHospital = (TextView) view.findViewById(R.id.tvHospital);
            tvAccompanyDate = (TextView) view.findViewById(R.id.tvAccompanyDate);
            tvStaff = (TextView) view.findViewById(R.id.tvStaff);
            tvContactPhone = (TextView) view.findViewById(R.id.tvContactPhone);

            tvRestCount = (TextView) view.findViewById(R.id.tvRestCount);
            tvTotalPrice = (TextView) view.findViewById(R.id.tvTotalPrice);
            tvAction = (TextView) view.findViewById(R.id.tvAction);
            tvOrderDetail = (TextView) view.findViewById(R.id.tvOrderDetail);
        }
    }
}
