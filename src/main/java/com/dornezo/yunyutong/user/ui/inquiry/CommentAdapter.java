/*
 * Binds comment records to rows of a RecyclerView list, each showing an avatar, a name, a star
 * count, the text and a relative time. Items come from BaseAdapter's getItem and are cast to
 * CommentModel. Anonymous comments replace both the user's avatar and the user's name. The last
 * row drops its divider, and because holders are recycled, every bind sets the divider state
 * explicitly.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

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
import com.dornezo.yunyutong.user.widget.StarView;


import java.util.Calendar;



public class CommentAdapter extends BaseAdapter<CommentAdapter.CommentHolder> {

	/**
	 * Used to inflate rows, look up strings and convert dp to pixels.
	 */
	private Context mContext;

	public CommentAdapter(Context context) {
		mContext = context;
	}

	@Override
	public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_comment, parent, false);
		return new CommentHolder(view);
	}

	@Override
	public void onBindViewHolder(CommentHolder holder, int position) {
		CommentModel commentModel = (CommentModel) getItem(position);

		// Anonymous entries get an empty URI instead of the avatar, so the user's picture is not
		// requested.
		ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(commentModel.isAnonymous()
				? "" : commentModel.getAvatar()));
		// Decodes the avatar at 34 dp square to bound bitmap memory per row.
		requestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(mContext, 34.0F), AppUtils.dpToPx(mContext, 34.0F)));
		ImageRequest imageRequest = requestBuilder.build();
		PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
		controllerBuilder.setImageRequest(imageRequest);
		DraweeController controller = controllerBuilder.build();
		holder.ivAvatar.setController(controller);

		holder.tvUserName.setText(commentModel.isAnonymous()
				? mContext.getString(R.string.anonymous_user) : commentModel.getUserName());
		// The score is truncated, so 4.7 shows four stars.
		holder.starView.setCount((int) commentModel.getScore());
		holder.tvContent.setText(commentModel.getContent());

		//评论时间:不同年份显示完整日期,当天显示相对时间
		long createTime = commentModel.getCreateTime();
		StringBuilder builder = new StringBuilder();
		Calendar now = Calendar.getInstance();
		Calendar created = Calendar.getInstance();
		created.setTimeInMillis(createTime);
		int year = created.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added both for display and for the comparisons
		// below.
		int month = created.get(Calendar.MONTH) + 1;
		int day = created.get(Calendar.DAY_OF_MONTH);
		String timeText;
		if (year != now.get(Calendar.YEAR)) {
			timeText = year + "年" + month + "月" + day + "日";
		} else if (month != now.get(Calendar.MONTH) + 1) {
			timeText = month + "月" + day + "日";
		} else if (day != now.get(Calendar.DAY_OF_MONTH)) {
			// Only the previous day within the same month shows 昨天; yesterday across a month
			// boundary is caught by the month branch and shows a date instead.
			timeText = day - now.get(Calendar.DAY_OF_MONTH) == -1 ? "昨天" : month + "月" + day + "日";
		} else {
			long elapsed = now.getTimeInMillis() - created.getTimeInMillis();
			// On the same day, under 300000 ms (5 minutes) shows 刚刚, an hour or more shows the
			// hour-of-day difference, and anything else shows whole minutes: 1500000 ms shows
			// 25分钟前, and a comment from 9:50 viewed at 11:05 shows 2小时前.
			timeText = elapsed < 300000L ? "刚刚"
					: elapsed >= 3600000L ? now.get(Calendar.HOUR_OF_DAY) - created.get(Calendar.HOUR_OF_DAY) + "小时前"
					: elapsed / 60000L + "分钟前";
		}
		holder.tvTimeText.setText(timeText);

		// Both branches are needed because a recycled holder may still carry the other visibility.
		if (position == getItemCount() - 1) {
			holder.viewDivider.setVisibility(View.GONE);
		} else {
			holder.viewDivider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the row's views once, so binding does not search the view tree on every scroll.
	 */
	public class CommentHolder extends RecyclerView.ViewHolder {
		public SimpleDraweeView ivAvatar;
		public TextView tvUserName;
		public StarView starView;
		public TextView tvContent;
		public TextView tvTimeText;
		public View viewDivider;

		public CommentHolder(View itemView) {
			super(itemView);

			ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
			tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
			starView = (StarView) itemView.findViewById(R.id.starView);
			tvContent = (TextView) itemView.findViewById(R.id.tvContent);
			tvTimeText = (TextView) itemView.findViewById(R.id.tvTimeText);
			viewDivider = itemView.findViewById(R.id.viewDivider);
		}
	}

}
