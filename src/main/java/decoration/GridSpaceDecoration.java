/*
 * Gives each grid item a gap below it and to its right, except that items in the last column get
 * no right gap.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格格子之间留出约 0.5dp（至少 1px）的间隙，露出列表背景色作为分隔线
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GridSpaceDecoration(View owner) {
        // At density 3 this is round(1.5) = 2px. At density 0.75, round(0.375) = 0, so max raises
        // it to 1px.
        space = Math.max(1, Math.round(owner.getResources().getDisplayMetrics().density * 0.5f));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adapter position modulo span count gives the column; with 3 columns, positions 2, 5 and
        // 8 get no right gap.
        int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        // no gap after the last column
        outRect.right = parent.getChildAdapterPosition(view) % columns == columns - 1 ? 0 : space;
        outRect.bottom = space;
    }
}
