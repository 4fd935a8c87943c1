package com.dornezo.yunyutong.user.ui.moment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.moment.category.MomentCategoryFragment;
import com.dornezo.yunyutong.user.ui.moment.dynamic.DynamicFragment;
import com.dornezo.yunyutong.user.ui.moment.message.MessageFragment;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterFragment;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 孕育圈：动态、圈子、消息、我的四个页面，顶部的 RadioGroup 与 ViewPager 保持一致
 */
public class MomentFragment extends BaseFragment {
    /**
     * Page indexes; DynamicFragment opens the circle page (1) through setCurrentItem.
     */
    private static final int PAGE_DYNAMIC = 0;
    private static final int PAGE_MINE = 3;

    private View rootView;
    private ViewPager vpMoment;
    private RadioGroup rgMomentMenu;
    private ImageView ivUnreadTag;
    private List<BaseFragment> listFragment = new ArrayList<>();
    private DynamicFragment dynamicFragment;
    private MomentCategoryFragment momentCategoryFragment;
    private UserCenterFragment userCenterFragment;
    private int curIndex;

    /**
     * Lets the child pages switch the page and update the unread badge of the "mine" page.
     */
    public interface OnFragmentSwitchListener {
        void setCurrentItem(int index);

        /**
         * Asks the server for the unread interaction count.
         */
        void refreshUnread();

        /**
         * Shows the count already known to the caller.
         */
        void refreshUnread(int count);
    }

    private OnFragmentSwitchListener onFragmentSwitchListener = new OnFragmentSwitchListener() {
        @Override
        public void setCurrentItem(int index) {
            vpMoment.setCurrentItem(index);
        }

        @Override
        public void refreshUnread() {
            requestUnreadCount();
        }

        @Override
        public void refreshUnread(int count) {
            ivUnreadTag.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private void requestUnreadCount() {
        ApiClient.send(ApiUrls.dynamicMessageUnreadCountUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (rootView == null) {
                    return;
                }
                try {
                    JSONObject object = new LenientJsonObject(content);
                    if (object.optBoolean("success")) {
                        int count = object.optInt("data");
                        userCenterFragment.setUnreadCount(count);
                        onFragmentSwitchListener.refreshUnread(count);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        }, new RequestParams().toString(), true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The pages and their loaded data are kept when the view is recreated.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_moment, container, false);
        vpMoment = rootView.findViewById(R.id.vpMoment);
        rgMomentMenu = rootView.findViewById(R.id.rgMomentMenu);
        ivUnreadTag = rootView.findViewById(R.id.ivUnreadTag);

        dynamicFragment = new DynamicFragment();
        dynamicFragment.setOnFragmentSwitchListener(onFragmentSwitchListener);
        momentCategoryFragment = new MomentCategoryFragment();
        userCenterFragment = new UserCenterFragment();
        // A null id is the logged-in user's own centre.
        userCenterFragment.setUserId(null);
        userCenterFragment.setOnFragmentSwitchListener(onFragmentSwitchListener);
        // The order is the page index and must match the RadioGroup's children.
        listFragment.add(dynamicFragment);
        listFragment.add(momentCategoryFragment);
        listFragment.add(new MessageFragment());
        listFragment.add(userCenterFragment);

        vpMoment.setAdapter(new FragmentPager(getChildFragmentManager()));
        vpMoment.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) rgMomentMenu.getChildAt(position)).toggle();
                // Circles followed or unfollowed on the circle page show up in the feed.
                if (position == PAGE_DYNAMIC && momentCategoryFragment.isChanged()) {
                    dynamicFragment.requestFollowMoment(false);
                }
                // Messages seen on the "mine" page are reported as read when it is left.
                if (curIndex == PAGE_MINE && position != PAGE_MINE) {
                    userCenterFragment.readMessage(false);
                }
                curIndex = position;
            }
        });
        rgMomentMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i).getId() == checkedId) {
                        vpMoment.setCurrentItem(i);
                    }
                }
            }
        });
        ((RadioButton) rgMomentMenu.getChildAt(PAGE_DYNAMIC)).toggle();
        return rootView;
    }

    /**
     * Called by MainActivity each time the circle tab is selected. Before the feed's first load
     * nothing is done, since that load makes the same check.
     */
    public void checkIsShowSelectMoment() {
        if (dynamicFragment != null && !dynamicFragment.isFirst) {
            dynamicFragment.checkIsShowSelectMoment();
        }
    }

    @Override
    public void firstInit() {
        // After MainActivity asks for a refresh (e.g. a new login), every page reloads when it is
        // next shown.
        for (BaseFragment fragment : listFragment) {
            fragment.setNeedRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pages start activities through the host activity, whose results MainActivity hands
        // to this fragment; each page picks out its own request codes.
        for (BaseFragment fragment : listFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public class FragmentPager extends FragmentPagerAdapter {

        public FragmentPager(FragmentManager fm) {
            // Only the visible page is resumed, so each page loads when it is first shown.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }
    }
}
