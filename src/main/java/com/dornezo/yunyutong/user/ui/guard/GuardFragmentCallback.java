/*
 * Forwards scroll events from an ExScrollView and interpret clicks from ReportAdapter to the
 * GuardFragment given at construction, so one object can be registered for both listener roles.
 */
package com.dornezo.yunyutong.user.ui.guard;

import com.dornezo.yunyutong.user.ui.report.ReportAdapter;
import com.dornezo.yunyutong.user.widget.ExScrollView;

import app.model.ScheduleItem;

/**
 * GuardFragment's callback for {@link ExScrollView.ScrollViewListener} and
 * {@link ReportAdapter.OnMoreItemClickListener}.
 *
 * @see GuardFragment
 */
public final class GuardFragmentCallback
        implements
        ExScrollView.ScrollViewListener,
        ReportAdapter.OnMoreItemClickListener {

    public final GuardFragment fragment;

    public GuardFragmentCallback(final GuardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollChanged(
            final ExScrollView sv, final int x, final int y, final int oldX, final int oldY) {
        fragment.onScrollChanged(sv, x, y, oldX, oldY);
    }

    @Override
    public void onInterpret(final ScheduleItem report) {
        // An interpret request on a report item is routed to the fragment's report validation,
        // with the ScheduleItem passed through unchanged.
        fragment.onValidateReport(report);
    }

}
