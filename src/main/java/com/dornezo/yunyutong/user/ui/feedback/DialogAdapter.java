/*
 * RecyclerView adapter that renders a feedback conversation as chat bubbles. Each MessageGroup
 * item chooses a left or right bubble layout, text built from its feedback type and content, an
 * optional timestamp and an optional nested image grid. Tapping an image opens ImageActivity.
 * DialogHolder sets up the nested grid's layout manager and spacing once per holder, and
 * onBindViewHolder fills it with a fresh ImageAdapter on each bind.
 */
package com.dornezo.yunyutong.user.ui.feedback;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;

import java.util.ArrayList;
import java.util.List;

import com.dornezo.yunyutong.user.imagepicker.ImageItem;
import app.model.MessageGroup;

import util.DateUtils;

public class DialogAdapter extends BaseAdapter<DialogAdapter.DialogHolder> {
  private Context mContext;

  public DialogAdapter(Context context) {
    this.mContext = context;
  }

  /**
   * Looks up the item at index viewType to choose the layout: asked messages (isAsk true) use the
   * right-side bubble, and all others use the left.
   */
  @NonNull
  @Override
  public DialogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    MessageGroup group = (MessageGroup) this.getItem(viewType);
    if (!group.isAsk) {
      return new DialogHolder(LayoutInflater.from(mContext).inflate(R.layout.item_left_dialog, parent, false));
    } else {
      return new DialogHolder(LayoutInflater.from(mContext).inflate(R.layout.item_right_dialog, parent, false));
    }
  }

  @Override
  public void onBindViewHolder(DialogHolder holder, int position) {
    MessageGroup group = (MessageGroup) this.getItem(position);
    // Only asked messages set the avatar, using the group's name as the image URI; other rows
    // leave the avatar view untouched.
    if (group.isAsk) {
      holder.ivAvatar.setImageURI(group.name);
    }
    // -1 marks a free-text entry. Values 0 to 4 pick a category label, followed by a full-width
    // colon and the content. For example, feedbackType 2 gives the system_bug text followed by
    // "：".
    holder.tvContent.setText("");
    if (group.feedbackType == -1) {
      if (!AppUtils.isEmptyOrNull(group.content)) {
        holder.tvContent.setText(group.content);
      }
    } else {
      if (group.feedbackType == 0)
        holder.tvContent.setText(R.string.not_able_to_use_device);
      else if (group.feedbackType == 1)
        holder.tvContent.setText(R.string.change_phone_num);
      else if (group.feedbackType == 2)
        holder.tvContent.setText(R.string.system_bug);
      else if (group.feedbackType == 3)
        holder.tvContent.setText(R.string.system_not_useful);
      else if (group.feedbackType == 4)
        holder.tvContent.setText(R.string.others);
      // Appended for every type other than -1, so a value outside 0 to 4 shows only the colon and
      // the content.
      holder.tvContent.append("：");
      if (!AppUtils.isEmptyOrNull(group.content)) {
        holder.tvContent.append(group.content);
      }
    }
    // Each row decides through showTime whether its formatted createdAt appears; hidden rows use
    // GONE so they take no space.
    if (group.showTime) {
      holder.tvTime.setVisibility(View.VISIBLE);
      holder.tvTime.setText(DateUtils.formatTime(group.createdAt));
    } else {
      holder.tvTime.setVisibility(View.GONE);
    }
    // Each URL in imageList serves as both full image and thumbnail. urlList keeps the same order,
    // so the tapped position opens the matching image in preview.
    if (group.imageList != null && group.imageList.size() > 0) {
      holder.rvImage.setVisibility(View.VISIBLE);
      // A new ImageAdapter on each bind keeps the nested grid from showing images of the row that
      // used this holder before.
      ImageAdapter adapter = new ImageAdapter(mContext);
      final List<ImageItem> modelList = new ArrayList<>();
      final List<ImageItem> urlList = new ArrayList<>();
      for (int loop = 0; loop < group.imageList.size(); loop++) {
        ImageItem model = new ImageItem();
        model.url = group.imageList.get(loop);
        model.thumbUrl = group.imageList.get(loop);
        modelList.add(model);
        ImageItem item = new ImageItem();
        item.url = group.imageList.get(loop);
        urlList.add(item);
      }
      adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
        @Override
        public void OnClick(int position) {
          ImageActivity.launch(mContext, urlList, position);
        }
      });
      adapter.reset(modelList);
      holder.rvImage.setAdapter(adapter);
    } else {
      // Rows without images hide the grid, so a recycled holder does not show a previous row's
      // images.
      holder.rvImage.setVisibility(View.GONE);
    }
  }

  /**
   * Inner non-static class so its item decoration can read mContext for dp conversion.
   */
  public class DialogHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView ivAvatar;
    public TextView tvContent;
    public RecyclerView rvImage;
    public TextView tvTime;

    public DialogHolder(View itemView) {
      super(itemView);
      ivAvatar = itemView.findViewById(R.id.ivAvatar);
      tvContent = itemView.findViewById(R.id.tvContent);
      rvImage = itemView.findViewById(R.id.rvImage);
      tvTime = itemView.findViewById(R.id.tvTime);
      // The layout manager and decoration are set here rather than in onBindViewHolder so each is
      // added only once per holder; adding the decoration on every bind would stack the offsets.
      AutoLineLayoutManager layoutManager = new AutoLineLayoutManager();
      layoutManager.setAutoMeasureEnabled(true);
      rvImage.setLayoutManager(layoutManager);
      // Every image in the grid gets 5dp left and right offsets and a 10dp top offset.
      rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
          super.getItemOffsets(outRect, view, parent, state);
          outRect.left = AppUtils.dpToPx(mContext, 5);
          outRect.right = AppUtils.dpToPx(mContext, 5);
          outRect.top = AppUtils.dpToPx(mContext, 10);
        }
      });
    }
  }
}
