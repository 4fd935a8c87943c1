/*
 * Adapts a single Fragment to three listener interfaces and forwards each callback to a method on
 * that fragment. Refresh and report-item clicks go to a GuardFragment, while combo selections go
 * to a RenewServiceFragment, so the callbacks that may fire depend on the concrete fragment passed
 * in.
 */
package com.dornezo.yunyutong.user.ui.guard;

import androidx.fragment.app.Fragment;

import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.ComboRecycleAdapter;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.RenewServiceFragment;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/**
 * Wrapper on listeners ({@link OnRefreshListener}, {@link BaseAdapter.OnItemClickListener} and
 * {@link ComboRecycleAdapter.OnRecyclerItemClickListener}) used by GuardFragment and RenewServiceFragment.
 */
public final class GuardRefreshClickListener
        implements
                OnRefreshListener,
                BaseAdapter.OnItemClickListener,
                ComboRecycleAdapter.OnRecyclerItemClickListener {

    /**
     * Must be a GuardFragment whenever onRefresh or OnClick can be called, and a
     * RenewServiceFragment whenever onRecyclerItemClick can be, because any other type makes the
     * cast throw ClassCastException.
     */
    public final Fragment fragment;

    public GuardRefreshClickListener(final Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh(final RefreshLayout refreshLayout) {
        ((GuardFragment) fragment).onRefresh(refreshLayout);
    }

    @Override
    public void OnClick(final int position) {
        ((GuardFragment) fragment).onReportItemClick(position);
    }

    @Override
    public void onRecyclerItemClick(final int position) {
        ((RenewServiceFragment) fragment).onComboSelected(position);
    }

}
