/*
 * Base RecyclerView adapter holding an untyped item list. Every mutator changes the list under
 * locker and then asks for a full refresh, except set, which refreshes only its own index. Stable
 * ids are on, and each id and each view type equals the position.
 */
package com.dornezo.yunyutong.user.ui.base;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter 基类
 */
public abstract class BaseAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T> {

    private Object locker = new Object();

    private List items = new ArrayList();
    public OnItemClickListener listener;

    public interface OnItemClickListener {
        public void OnClick(int index);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public BaseAdapter() {
        // This must run before the adapter has observers, which calling it in the constructor
        // ensures.
        setHasStableIds(true);
    }

    public final void add(Object e) {
        synchronized (locker) {
            items.add(e);
        }
        notifyDataSetChanged();
    }

    public final void add(int index, Object e) {
        synchronized (locker) {
            items.add(index, e);
        }
        notifyDataSetChanged();
    }

    public final void addAll(Collection c) {
        // Appends by inserting at the current size.
        addAll(items.size(), c);
    }

    public final void addAll(int index, Collection c) {
        synchronized (locker) {
            items.addAll(index, c);
        }
        notifyDataSetChanged();
    }

    public final void clear() {
        synchronized (locker) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions rather than items, so after an insert or remove the same id names a
        // different item.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With one view type per position, a recycled holder is only reused at the same position.
        return position;
    }

    public final List getItems() {
        // Returns the backing list itself, so changes made through it skip the lock and the
        // notification.
        return items;
    }

    public final int indexOf(Object e) {
        return items.indexOf(e);
    }

    public final void remove(int index) {
        synchronized (locker) {
            items.remove(index);
        }
        notifyDataSetChanged();
    }

    public final void reset(Collection c) {
        synchronized (locker) {
            items.clear();
            items.addAll(c);
        }
        notifyDataSetChanged();
    }

    public final void set(int index, Object e) {
        synchronized (locker) {
            items.set(index, e);
        }
        notifyItemChanged(index);
    }

}
