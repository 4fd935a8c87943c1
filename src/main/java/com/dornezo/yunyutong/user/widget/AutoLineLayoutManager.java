/*
 * Lays out RecyclerView items left to right and wraps to a new row when the next item would pass
 * the parent's width. Each layout pass scraps every attached view and then re-adds all items from
 * position 0. Each item is placed from a running x and y, and the tallest height on the current
 * row sets where the next row starts.
 */
package com.dornezo.yunyutong.user.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecycleView自动换行区域排列
 */
public class AutoLineLayoutManager extends RecyclerView.LayoutManager {
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every pass rebuilds from scratch, and the scrapped views let getViewForPosition reuse
        // existing children.
        detachAndScrapAttachedViews(recycler);
        // 摆放子view
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int parentWidth = getWidth();
        for (int i = 0; i < getItemCount(); i++) {
            // 从recycler中拿view
            View view = recycler.getViewForPosition(i);
            addView(view);
            // 摆放view
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            x += width;
            // x already includes this item's width, so the test is whether its right edge fits;
            // e.g. parentWidth 300, x 250 and width 60 give 310, so the item wraps.
            if (x <= parentWidth) { // 如果在当前行
                layoutDecorated(view, x - width, y, x, y + height);
                lineHeight = Math.max(lineHeight, height);
            } else { // 不在当前行
                // 如果新行不变动高度
                if (lineHeight == 0) {
                    // lineHeight is still 0 only when the first item is already too wide; its own
                    // height then becomes the offset, and it is placed one row down.
                    lineHeight = height;
                }
                // The new row starts below the tallest item of the previous row, and lineHeight
                // restarts at this item's height.
                y = y + lineHeight;
                x = width;
                layoutDecorated(view, 0, y, width, y + height);
                lineHeight = height;
            }
        }
    }
}
