/*
 * Hosts four paged lists behind a radio-button tab bar: the followed-circle list first, then three
 * UserListFragment instances, each pointed at a different endpoint through setUrl before being
 * added. The ViewPager and RadioGroup mirror each other: selecting a page checks the radio button
 * at the same child index, and checking a button moves the pager to that button's index. launch
 * stores the starting page index in the intent, which initView reads last, after both listeners
 * are attached.
 */
package com.dornezo.yunyutong.user.ui.moment.mycircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrls;

public class MyCircleActivity extends BaseActivity {
    private ImageView ivBack;
    private ViewPager vpFragment;
    private RadioGroup rgTopMenu;
    /**
     * List order is the page order and must match the RadioGroup's child order, since both
     * listeners translate positions by child index.
     */
    private List<BaseFragment> listFragment;
    private FragmentPager fragmentPager;
    /**
     * Intent extra key for the starting page index.
     */
    private static String INTENT_MY_CIRCLE_INDEX = "intent_my_circle_index";
    private FollowCircleFragment followCircleFragment;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView(){
        setContentView(R.layout.activity_my_circle);
        ivBack = findViewById(R.id.ivBack);
        vpFragment = findViewById(R.id.vpFragment);
        rgTopMenu = findViewById(R.id.rgTopMenu);
        listFragment = new ArrayList<>();
        // Fragments are created once here and held in listFragment; the pager adapter hands out
        // these same instances.
        followCircleFragment = new FollowCircleFragment();
        UserListFragment myFansFragment = new UserListFragment();
        myFansFragment.setUrl(ApiUrls.homepageMyFansPageUrl);
        UserListFragment myFollowFragment = new UserListFragment();
        myFollowFragment.setUrl(ApiUrls.homepageMyFollowPageUrl);
        UserListFragment myFriendFragment = new UserListFragment();
        myFriendFragment.setUrl(ApiUrls.homepageMyFriendPageUrl);
        listFragment.add(followCircleFragment);
        listFragment.add(myFansFragment);
        listFragment.add(myFollowFragment);
        listFragment.add(myFriendFragment);
        fragmentPager = new FragmentPager(getSupportFragmentManager());
        vpFragment.setAdapter(fragmentPager);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 MyCircleActivity.this.onBackPressed();
            }
        });
        vpFragment.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Checks the radio button at the selected position; if it was not already checked, the
            // group listener fires and resolves back to the same page.
            @Override
            public void onPageSelected(int i) {
                ((RadioButton)rgTopMenu.getChildAt(i)).toggle();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        rgTopMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The index j of the child whose id equals the checked id becomes the page; a
                // cleared check (-1) matches no child, so the page stays.
                for(int j=0;j<radioGroup.getChildCount();j++){
                    if(radioGroup.getChildAt(j).getId() == i){
                        vpFragment.setCurrentItem(j);
                    }
                }
            }
        });
        // Starting page from launch, defaulting to the first page when the extra is absent.
        vpFragment.setCurrentItem(getIntent().getIntExtra(INTENT_MY_CIRCLE_INDEX,0));


    }
    public class FragmentPager extends FragmentPagerAdapter {

        public FragmentPager(FragmentManager fm) {
            // Only the visible page is resumed; the other pages stay at most started.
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
    /**
     * index picks the initial page, 0 to 3 for the four fragments.
     */
    public static void launch(Activity activity,int index,int type){
        Intent intent = new Intent();
        intent.putExtra(INTENT_MY_CIRCLE_INDEX,index);
        launch(activity,intent,MyCircleActivity.class);
    }
}
