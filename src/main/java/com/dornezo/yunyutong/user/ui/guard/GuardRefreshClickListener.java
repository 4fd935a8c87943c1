package com.dornezo.yunyutong.user.ui.guard;

import androidx.fragment.app.Fragment;

import app.refresh.listener.RefreshListener;

import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.ComboRecycleAdapter;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.RenewServiceFragment;

import refresh.RefreshLayout;

/**
 * Wrapper on listeners ({@link RefreshListener}, {@link BaseAdapter.OnItemClickListener} and
 * {@link ComboRecycleAdapter.OnRecyclerItemClickListener}) used by GuardFragment and RenewServiceFragment.
 */
public final class GuardRefreshClickListener
        implements
                RefreshListener,
                BaseAdapter.OnItemClickListener,
                ComboRecycleAdapter.OnRecyclerItemClickListener {

    /**
     * Typed as Fragment because one class serves both GuardFragment and RenewServiceFragment. Each
     * callback casts it, so calling a method meant for the other fragment type throws
     * ClassCastException.
     */
    public final Fragment fragment;

    public GuardRefreshClickListener(final Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh(final RefreshLayout refreshLayout) {
        GuardFragment.onRefresh((GuardFragment) fragment, refreshLayout);
    }

    @Override
    public void OnClick(final int position) {
        GuardFragment.onReportItemClick((GuardFragment) fragment, position);
    }

    /**
     * Valid only when this listener was built with a RenewServiceFragment. onRefresh and OnClick
     * need a GuardFragment instead.
     */
    @Override
    public void onRecyclerItemClick(final int position) {
        RenewServiceFragment.handleComboSelected((RenewServiceFragment) fragment, position);
    }

}
