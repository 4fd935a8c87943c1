/*
 * Keeps one floating view for the whole app in the static INSTANCE and moves it between
 * activities' content frames. The chained setters record icon, layout id, listener and layout
 * params, and apply them at once when a view already exists. add builds an EnFloatingView from the
 * recorded layout and icon only if no view exists, reapplies listener and params, and places the
 * view in the recorded container. attach and detach change that container. After remove, the next
 * add builds a new view.
 */
package com.dornezo.yunyutong.user.ui.floatingview;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.YytApplication;

import java.lang.ref.WeakReference;

/**
 * 全局唯一的悬浮窗：add 创建并放进当前界面，attach/detach 换界面，remove 移除并回调 onRemove。
 */
public class FloatingView implements IFloatingView {

    private static final FloatingView INSTANCE = new FloatingView();

    private FloatingMagnetView mView;
    /**
     * Held weakly so a finished activity's content frame can be collected while still recorded
     * here.
     */
    private WeakReference<FrameLayout> mContainer;
    private int mLayoutId = R.layout.layout_floating_view;
    private int mIconRes;
    private MagnetViewListener mListener;
    /**
     * By default the view wraps its content and sits at the bottom start corner.
     */
    private ViewGroup.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);

    public static FloatingView get() {
        return INSTANCE;
    }

    @Override
    public FloatingView icon(int res) {
        mIconRes = res;
        // A live view only takes the icon when it is an EnFloatingView; a view set through
        // customView(FloatingMagnetView) ignores it.
        if (mView instanceof EnFloatingView) {
            ((EnFloatingView) mView).setIconImage(res);
        }
        return this;
    }

    @Override
    public FloatingView customView(int layoutId) {
        // Only used when add builds a new view; an existing view is not rebuilt.
        mLayoutId = layoutId;
        return this;
    }

    @Override
    public FloatingView customView(FloatingMagnetView view) {
        // The given view is what the next add applies the stored listener and params to and places
        // in the container.
        mView = view;
        return this;
    }

    @Override
    public FloatingView listener(MagnetViewListener magnetViewListener) {
        mListener = magnetViewListener;
        if (mView != null) {
            mView.setMagnetViewListener(magnetViewListener);
        }
        return this;
    }

    @Override
    public FloatingView layoutParams(ViewGroup.LayoutParams params) {
        mLayoutParams = params;
        if (mView != null) {
            mView.setLayoutParams(params);
        }
        return this;
    }

    @Override
    public FloatingView add() {
        if (mView == null) {
            // Built with the application context rather than an activity, so the view is tied to
            // no single screen.
            EnFloatingView view = new EnFloatingView(YytApplication.context, mLayoutId);
            if (mIconRes != 0) {
                view.setIconImage(mIconRes);
            }
            mView = view;
        }
        // Reapplied on every add so settings made before the view existed still reach it.
        mView.setMagnetViewListener(mListener);
        mView.setLayoutParams(mLayoutParams);
        FrameLayout container = getContainer();
        // Without an attached container, or after it was detached or collected, the view is
        // created but not shown until attach. The parent check keeps add from adding it twice.
        if (container != null && mView.getParent() == null) {
            container.addView(mView);
        }
        return this;
    }

    @Override
    public FloatingView attach(Activity activity) {
        // Uses the activity's android.R.id.content view, cast to FrameLayout.
        return attach((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    @Override
    public FloatingView detach(Activity activity) {
        return detach((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    @Override
    public FloatingView attach(FrameLayout frameLayout) {
        // The container is recorded even when it or the view is null, so a later add lands in it.
        mContainer = new WeakReference<>(frameLayout);
        if (frameLayout != null && mView != null && mView.getParent() != frameLayout) {
            // A view can have only one parent, so it leaves the old one before addView.
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            frameLayout.addView(mView);
        }
        return this;
    }

    @Override
    public FloatingView detach(FrameLayout frameLayout) {
        if (frameLayout != null && mView != null && mView.getParent() == frameLayout) {
            frameLayout.removeView(mView);
        }
        // The container is forgotten only if it is the one being detached. An old activity
        // detaching after a newer one attached keeps the newer container.
        if (getContainer() == frameLayout) {
            mContainer = null;
        }
        return this;
    }

    @Override
    public FloatingView remove() {
        if (mView != null) {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            // onRemove runs after the view has left its parent and before the reference is
            // cleared.
            mView.onRemove();
            mView = null;
        }
        return this;
    }

    @Override
    public FloatingMagnetView getView() {
        return mView;
    }

    private FrameLayout getContainer() {
        return mContainer == null ? null : mContainer.get();
    }
}
