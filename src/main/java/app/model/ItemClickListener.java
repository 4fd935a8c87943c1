/*
 * Passes a row click to the adapter's item-click listener, with the position saved when the row
 * was bound. The listener is read at click time, and a null listener makes the click do nothing.
 */
package app.model;

import android.view.View;

import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

public final class ItemClickListener implements View.OnClickListener {

    public final ItemAdapter adapter;
    public final int position;

    public ItemClickListener(ItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        BaseAdapter.OnItemClickListener listener = this.adapter.listener;
        if (listener != null) {
            listener.OnClick(this.position);
        }
    }
}
