/*
 * Builds the home screen's rows from HostBaseModel items, where each item's component type picks
 * both the row layout in onCreateViewHolder and the binding branch in onBindViewHolder. Several
 * row kinds split their item list into fixed-size pages, inflate one grid or list view per page
 * and hand those views to HostPagerAdapter inside a view pager. Clicks on module, tool, library
 * and banner entries all go through onModuleClick, which maps the entry's mark to an activity, a
 * web page or a callback on OnMoreItemClickedListener. The banner row keeps one self-reposting
 * runnable that advances its pager every five seconds while the row is attached.
 */
package com.dornezo.yunyutong.user.ui.host;


import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.user.UserInfo;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.accompany.AccompanyActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.weight.WeightActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.weight.WeightRecordActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guard.GuardActivity;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryActivity;
import com.dornezo.yunyutong.user.ui.merchant.MerchantActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.babyweight.BabyWeightActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.calendar.PregnantCalendarActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.growth.GrowthDiaryActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.knowledge.PregnantKnowledgeActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.recording.RecordingActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.vaccine.VaccineActivity;
import com.dornezo.yunyutong.user.ui.search.SearchActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExViewPager;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;

import app.city.CitySelection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class HostAdapter extends BaseAdapter {

    /**
     * Used for inflation, dp conversion and every launch. The search row casts it to Activity, and
     * the "monitor" and "fetal-music" marks cast it to BaseActivity, so it must be a BaseActivity
     * whenever those rows or marks are used.
     */
    private Context mContext;

    public HostAdapter(Context context) {
        mContext = context;
    }

    /**
     * The model's component type is the view type, so the componentType received by
     * onCreateViewHolder is the same number that onBindViewHolder later checks to pick its branch.
     */
    @Override
    public int getItemViewType(int position) {
        HostBaseModel baseModel = (HostBaseModel) getItem(position);
        return baseModel.getComponentType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int componentType) {
        // Each known type gets its own layout and holder class, and onBindViewHolder casts the
        // holder back to that class. A new type therefore needs a matching branch in both methods.
        if (componentType == 8) {
            return new SearchHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_title_search, parent, false));
        } else if (componentType == 1) {
            return new ModuleHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_module, parent, false));
        } else if (componentType == 3) {
            return new DoctorHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_star_doctor, parent, false));
        } else if (componentType == 7) {
            return new ToolHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_tool, parent, false));
        } else if (componentType == 5) {
            return new BannerHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_banner, parent, false));
        } else if (componentType == 6) {
            // Type 6 has no holder fields and no branch in onBindViewHolder, so binding only sets
            // its visibility.
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_blank, parent, false)) {
            };
        } else if (componentType == 9) {
            return new MerchantHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_merchant, parent, false));
        } else if (componentType == 10) {
            return new HospitalHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_hospital, parent, false));
        } else if (componentType == 11) {
            return new PregnantSchoolHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_pregnant_school, parent, false));
        } else if (componentType == 12) {
            return new LibraryHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_module_library, parent, false));
        }
        // Types not listed here return null.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Visibility is set on every bind because holders are recycled, so a row hidden for one
        // item must be shown again for the next.
        HostBaseModel baseModel = (HostBaseModel) getItem(position);
        if (!baseModel.isShow()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        if (baseModel.getComponentType() == 8) {
            SearchHolder searchHolder = (SearchHolder) holder;

            // The listener returns false so the field still handles the touch itself. It acts only
            // on ACTION_UP, which fires once per tap, and opens SearchActivity for a result with
            // MainActivity.REQUEST_CODE_SEARCH. Clearing focus afterwards keeps the field from
            // holding focus when the user comes back.
            searchHolder.etSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        BaseActivity.launch((Activity) mContext, SearchActivity.class, MainActivity.REQUEST_CODE_SEARCH);
                        searchHolder.etSearch.clearFocus();
                    }
                    return false;
                }
            });

            // The city label is read from the CitySelection singleton on each bind, so rebinding
            // the row picks up a newly chosen city.
            searchHolder.tvCity.setText(CitySelection.getInstance().cityName);
            searchHolder.tvCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no null check here, unlike the other listener calls, so
                    // setOnMoreItemClickedListener must have been called before the city label is
                    // tapped.
                    onMoreItemClickedListener.onSelectCity();
                }
            });
        } else if (baseModel.getComponentType() == 1) {
            //模块
            ModuleHolder moduleHolder = (ModuleHolder) holder;
            List<View> listView = new ArrayList<>();
            List<ModuleModel> listModule = baseModel.getListData();

            // pageCount is the index of the last page at four entries per page. For 9 entries,
            // (9-1)/4 = 2 gives pages 0, 1 and 2 holding entries 0-3, 4-7 and 8. For an empty
            // list, Java's truncating division gives (-1)/4 = 0, so one empty page is still built.
            int pageCount = (listModule.size() - 1) / 4;

            for (int n = 0; n <= pageCount; n++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_module_view, null, false);
                RecyclerView rvModule = (RecyclerView) view.findViewById(R.id.rvModule);

                ModuleAdapter moduleAdapter = new ModuleAdapter(mContext);
                // A copy of the page index is captured so each page's click handler can turn its
                // page-local position back into a list index. For example, position 1 on page 2
                // maps to entry 2*4+1 = 9.
                final int finalN = n;
                moduleAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {
                        onModuleClick(listModule.get(finalN * 4 + position));
                    }
                });
                // Only the last page is cut at the list's end, because it may hold fewer than four
                // entries. The other pages always take exactly four.
                if (n == pageCount) {
                    moduleAdapter.addAll(listModule.subList(n * 4, listModule.size()));
                } else {
                    moduleAdapter.addAll(listModule.subList(n * 4, (n + 1) * 4));
                }

                rvModule.setAdapter(moduleAdapter);
                rvModule.setLayoutManager(new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false));

                listView.add(view);
            }
            // A new pager adapter built from freshly inflated page views replaces the old one on
            // every bind, so the pages always match the current model.
            HostPagerAdapter moduleAdapter = new HostPagerAdapter(listView);
            moduleHolder.vpModule.setAdapter(moduleAdapter);


        } else if (baseModel.getComponentType() == 3) {
            //明星专家
            final DoctorHolder doctorHolder = (DoctorHolder) holder;
            if (!AppUtils.isEmptyOrNull(baseModel.getTitle())) {
                doctorHolder.tvTitle.setText(baseModel.getTitle());
            }
            doctorHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.launch(mContext, InquiryActivity.class);
                }
            });

            List<View> listView = new ArrayList<>();
            final List listDoctor = baseModel.getListData();
            // Page size comes from the model rather than a constant, and it also drives the pager
            // height below. A page size of zero would make the division throw ArithmeticException.
            final int pageSize = baseModel.getPageSize();
            int pageCount = (listDoctor.size() - 1) / pageSize;
            for (int n = 0; n <= pageCount; n++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_doctor_view, null, false);
                NoScrollRecyclerView rvDotor = (NoScrollRecyclerView) view.findViewById(R.id.rvDoctor);

                StarDoctorAdapter doctorAdapter = new StarDoctorAdapter(mContext);
                if (n == pageCount) {
                    doctorAdapter.addAll(listDoctor.subList(pageSize * n, listDoctor.size()));
                } else {
                    doctorAdapter.addAll(listDoctor.subList(pageSize * n, pageSize * (n + 1)));
                }
                rvDotor.setAdapter(doctorAdapter);
                rvDotor.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

                listView.add(view);
            }
            // The pager is sized to fit one full page: 123.5dp per doctor row times pageSize, plus
            // 20dp. With pageSize 3 that is 3*123.5+20 = 390.5dp, converted to pixels. The height
            // does not depend on how many doctors the last page actually holds.
            ViewGroup.LayoutParams params = doctorHolder.vpDoctor.getLayoutParams();
            params.height = AppUtils.dpToPx(mContext, 123.5f) * pageSize + AppUtils.dpToPx(mContext, 20);

            HostPagerAdapter doctorAdapter = new HostPagerAdapter(listView);
            doctorHolder.vpDoctor.setAdapter(doctorAdapter);

        } else if (baseModel.getComponentType() == 7) {
            //工具
            final ToolHolder toolHolder = (ToolHolder) holder;
            if (!AppUtils.isEmptyOrNull(baseModel.getTitle())) {
                toolHolder.tvTitle.setText(baseModel.getTitle());
            }
            List<View> listView = new ArrayList<>();
            final List<ModuleModel> listModule = baseModel.getListData();

            // Tool pages hold eight entries each, shown as two rows in a four-column grid, so 17
            // tools give (17-1)/8 = 2, which means three pages.
            int pageCount = (listModule.size() - 1) / 8;

            // The height depends on the total entry count. More than four entries means some page
            // has a second row, so the pager gets the 182dp two-row height. Otherwise it gets the
            // 102.5dp one-row height. A list with a single entry on a second page still gets the
            // two-row height.
            if (listModule.size() > 4) {
                toolHolder.vpTool.getLayoutParams().height = AppUtils.dpToPx(mContext, 182);
            } else {
                toolHolder.vpTool.getLayoutParams().height = AppUtils.dpToPx(mContext, 102.5f);
            }

            for (int n = 0; n <= pageCount; n++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_doctor_view, null, false);
                RecyclerView rvModule = (RecyclerView) view.findViewById(R.id.rvDoctor);

                ToolAdapter doctorAdapter = new ToolAdapter(mContext);
                if (n == pageCount) {
                    doctorAdapter.addAll(listModule.subList(n * 8, listModule.size()));
                } else {
                    doctorAdapter.addAll(listModule.subList(n * 8, (n + 1) * 8));
                }
                final int finalN = n;
                doctorAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {
                        // The click index uses a stride of eight to match this row's page size.
                        // For example, position 3 on page 1 maps to entry 11.
                        onModuleClick(listModule.get(finalN * 8 + position));
                    }
                });

                rvModule.setAdapter(doctorAdapter);
                rvModule.setLayoutManager(new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false));
                // This decoration is added to a freshly inflated RecyclerView on each bind, so
                // decorations never pile up on one view. Adapter positions 4 to 7 divide by 4 to
                // give 1, so only the second grid row gets a 15dp top gap.
                rvModule.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildAdapterPosition(view) / 4 == 1) {
                            outRect.top = AppUtils.dpToPx(mContext, 15);
                        }
                    }
                });

                listView.add(view);
            }
            HostPagerAdapter doctorAdapter = new HostPagerAdapter(listView);
            toolHolder.vpTool.setAdapter(doctorAdapter);

        } else if (baseModel.getComponentType() == 5) {
            //banner
            BannerHolder bannerHolder = (BannerHolder) holder;
            List<View> listView = new ArrayList<>();
            List<ModuleModel> listModule = baseModel.getListData();
            // Banners are not grouped into pages. Each entry gets its own pager page and its own
            // click handler, which captures that entry's model.
            for (int n = 0; n < listModule.size(); n++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_banner_view, null, false);
                SimpleDraweeView ivImage = (SimpleDraweeView) view.findViewById(R.id.ivImage);
                final ModuleModel model = listModule.get(n);
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onModuleClick(model);
                    }
                });
                ivImage.setImageURI(model.getImage());

                listView.add(view);
            }
            final HostPagerAdapter moduleAdapter = new HostPagerAdapter(listView);
            bannerHolder.vpBanner.setAdapter(moduleAdapter);

            // The runnable is created once per holder and kept across rebinds. It reads the
            // pager's current adapter on every tick, so it keeps working after a rebind installs a
            // new adapter. Without this null check, every rebind would start one more timer.
            if (bannerHolder.runnable == null) {
                bannerHolder.runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (bannerHolder.vpBanner != null) {
                            int currentItem = bannerHolder.vpBanner.getCurrentItem();
                            int target = currentItem + 1;
                            // Advancing past the last page wraps to the first. With 3 banners,
                            // page 2 moves to 3, which is not less than the count, so the pager
                            // goes back to 0. With no banners the count is 0, so the target is
                            // always 0.
                            if (target >= bannerHolder.vpBanner.getAdapter().getCount()) {
                                target = 0;
                            }
                            bannerHolder.vpBanner.setCurrentItem(target);
                        }
                        // The runnable reposts itself, so one post keeps the cycle running until
                        // the attach listener removes it when the row is detached.
                        bannerHolder.vpBanner.postDelayed(this, 5000);
                    }
                };
                // This first post starts the cycle. The attach listener first removes any pending
                // callback before reposting, so attaching after this bind does not double the
                // speed.
                bannerHolder.vpBanner.postDelayed(bannerHolder.runnable, 5000);
            }
        } else if (baseModel.getComponentType() == 9) {
            //商户
            final MerchantHolder merchantHolder = (MerchantHolder) holder;
            merchantHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "more" link opens a relative web page under MainActivity.H5_PAGE_URL,
                    // with closeWindow=true added to the query.
                    JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/surround-shop/all-store?closeWindow=true");
                }
            });
            List listMerchantData = baseModel.getListData();

            // A new adapter is filled on each bind. The merchant spacing decoration is added once,
            // in the holder's constructor, so rebinding does not add extra gaps.
            BaseAdapter<HostMerchantAdapter.MerchantHolder> merchantAdapter = new HostMerchantAdapter(mContext);
            merchantAdapter.addAll(listMerchantData);
            merchantHolder.rvMerchant.setAdapter(merchantAdapter);

            ViewUtils.setupLinearLayoutManager(RecyclerView.HORIZONTAL, false, merchantHolder.rvMerchant);

        } else if (baseModel.getComponentType() == 10) {
            //默认医院
            HospitalHolder hospitalHolder = (HospitalHolder) holder;
            // The title is changed only when the hospital model and its name are both present.
            // Otherwise a recycled holder keeps whatever title it showed before.
            if (baseModel.getData() != null) {
                HostHospitalModel hospitalModel = (HostHospitalModel) baseModel.getData();
                if (hospitalModel.getName() != null) {
                    hospitalHolder.tvTitle.setText(hospitalModel.getName());
                }
            }

        } else if (baseModel.getComponentType() == 11) {
            //准妈学堂
            PregnantSchoolHolder pregnantSchoolHolder = (PregnantSchoolHolder) holder;
            // Unlike the other titled rows, this title is set without an empty check, so an empty
            // or null title from the model clears the label.
            pregnantSchoolHolder.tvTitle.setText(baseModel.getTitle());

            BaseAdapter<PregnantSchoolAdapter.PregnantSchoolHolder> schoolAdapter = new PregnantSchoolAdapter(mContext);
            // The school list is passed with reset instead of addAll, and the entries are laid out
            // three per row in a grid.
            schoolAdapter.reset(baseModel.getListData());
            pregnantSchoolHolder.rvSchool.setAdapter(schoolAdapter);
            pregnantSchoolHolder.rvSchool.setLayoutManager(new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false));
        } else if (baseModel.getComponentType() == 12) {
            final LibraryHolder libraryHolder = (LibraryHolder) holder;
            if (!AppUtils.isEmptyOrNull(baseModel.getTitle())) {
                libraryHolder.tvTitle.setText(baseModel.getTitle());
            }
            List<View> listView = new ArrayList<>();
            final List<ModuleModel> listModule = baseModel.getListData();

            // Library pages use the same four-per-page split and index mapping as the module row,
            // for example 6 entries give pages of 4 and 2. The entries are drawn with ToolAdapter
            // in the doctor page layout.
            int pageCount = (listModule.size() - 1) / 4;

            for (int n = 0; n <= pageCount; n++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_doctor_view, null, false);
                RecyclerView rvModule = (RecyclerView) view.findViewById(R.id.rvDoctor);

                ToolAdapter doctorAdapter = new ToolAdapter(mContext);
                final int finalN = n;
                doctorAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {
                        onModuleClick(listModule.get(finalN * 4 + position));
                    }
                });
                if (n == pageCount) {
                    doctorAdapter.addAll(listModule.subList(n * 4, listModule.size()));
                } else {
                    doctorAdapter.addAll(listModule.subList(n * 4, (n + 1) * 4));
                }

                rvModule.setAdapter(doctorAdapter);
                rvModule.setLayoutManager(new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false));
                rvModule.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                });

                listView.add(view);
            }
            HostPagerAdapter doctorAdapter = new HostPagerAdapter(listView);
            libraryHolder.vpModule.setAdapter(doctorAdapter);

        }
    }

    /**
     * Serves a fixed list of page views that were built in advance. Each view acts as its own page
     * key, which is why isViewFromObject compares by identity.
     */
    public class HostPagerAdapter extends PagerAdapter {

        /**
         * The list passed in is kept as given and not copied, so the page count follows whatever
         * that list holds.
         */
        private List<View> listView;

        public HostPagerAdapter(List<View> listView) {
            this.listView = listView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listView.get(position));
            return listView.get(position);//返回该view对象，作为key
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is removed from the container but stays in the list, so the pager can
            // add the same view again when the user scrolls back.
            container.removeView(listView.get(position));
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public class SearchHolder extends RecyclerView.ViewHolder {
        public TextView tvCity;
        public android.widget.EditText etSearch;

        public SearchHolder(View itemView) {
            super(itemView);
            tvCity = (TextView) itemView.findViewById(R.id.tvCity);
            etSearch = (android.widget.EditText) itemView.findViewById(R.id.etSearch);
        }
    }

    public class ModuleHolder extends RecyclerView.ViewHolder {
        public ExViewPager vpModule;

        public ModuleHolder(View itemView) {
            super(itemView);
            vpModule = (ExViewPager) itemView.findViewById(R.id.vpModule);
        }
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public ExViewPager vpDoctor;
        public TextView tvMore;

        public DoctorHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            vpDoctor = (ExViewPager) itemView.findViewById(R.id.vpDoctor);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            // Fake bold thickens the title's paint in code rather than through a typeface, and the
            // same is done for the other titled holders.
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    public class ToolHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public ExViewPager vpTool;

        public ToolHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            vpTool = (ExViewPager) itemView.findViewById(R.id.vpTool);
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    public class BannerHolder extends RecyclerView.ViewHolder {
        public ViewPager vpBanner;
        /**
         * Set by onBindViewHolder on the first bind and never cleared afterwards. The attach
         * listener stays inactive while it is still null.
         */
        public Runnable runnable;

        public BannerHolder(View itemView) {
            super(itemView);
            vpBanner = (ViewPager) itemView.findViewById(R.id.vpBanner);
            // Auto-scroll runs only while the row is attached to a window.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (runnable != null) {
                        vpBanner.removeCallbacks(runnable);
                        vpBanner.postDelayed(runnable, 5000);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (runnable != null) {
                        vpBanner.removeCallbacks(runnable);
                    }
                }
            });
        }
    }

    public class MerchantHolder extends RecyclerView.ViewHolder {
        public TextView tvMore;
        public RecyclerView rvMerchant;
        public TextView tvTitle;

        public MerchantHolder(View itemView) {
            super(itemView);
            rvMerchant = (RecyclerView) itemView.findViewById(R.id.rvMerchant);
            // The first merchant gets a 16dp left inset so the row lines up with the page edge.
            // Every merchant gets a 7.5dp right gap between cards.
            rvMerchant.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.left = AppUtils.dpToPx(mContext, 16);
                    }
                    outRect.right = AppUtils.dpToPx(mContext, 7.5f);
                }
            });
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    public class HospitalHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvSwitch;
        public RecyclerView rvModule;

        public HospitalHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvSwitch = (TextView) itemView.findViewById(R.id.tvSwitch);
            rvModule = (RecyclerView) itemView.findViewById(R.id.rvModule);
        }
    }

    public class PregnantSchoolHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public RecyclerView rvSchool;

        public PregnantSchoolHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            rvSchool = (RecyclerView) itemView.findViewById(R.id.rvSchool);
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    public class LibraryHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public ExViewPager vpModule;

        public LibraryHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            vpModule = (ExViewPager) itemView.findViewById(R.id.vpModule);
            tvTitle.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * Dispatches on the entry's mark string. Only "bloodsugar" is compared ignoring case, and all
     * other marks must match exactly. Marks with no branch of their own fall through to opening
     * the entry's URL in JSWebViewActivity. The mark, and in the fallback case the URL, must be
     * non-null or the calls below throw.
     */
    private void onModuleClick(ModuleModel moduleModel) {
        if (moduleModel.getMark().equalsIgnoreCase("bloodsugar")) {
            BaseActivity.launch(mContext, BloodSugarActivity.class);
        } else if (moduleModel.getMark().equals("monitor")) {
            // Launched for a result with MainActivity.REQUEST_CODE_GUARD so MainActivity can react
            // when the screen closes. This is why the context is cast to BaseActivity here.
            BaseActivity.launch((BaseActivity) mContext, GuardActivity.class, MainActivity.REQUEST_CODE_GUARD);
        } else if (moduleModel.getMark().equals("accompany")) {
            // A MainActivity.hospitalId of -1 means no hospital has been chosen yet. In that case
            // the listener is asked to pick one, and nothing happens if no listener is set.
            if (MainActivity.hospitalId == -1) {
                //没有选择默认医院
                if (onMoreItemClickedListener != null) {
                    onMoreItemClickedListener.onSelectAccompanyHospital();
                }
            } else {
                AccompanyActivity.launch(mContext, MainActivity.hospitalId);
            }
        } else if (moduleModel.getMark().equals("weight-manager") || moduleModel.getMark().equals("weight-manage")) {
            if (UserInfo.getInstance().active) {
                BaseActivity.launch(mContext, WeightActivity.class);
            } else {
                BaseActivity.launch(mContext, WeightRecordActivity.class);
            }
        } else if (moduleModel.getMark().equals("fetal-music")) {
            BaseActivity.launch((BaseActivity) mContext, MusicActivity.class, MainActivity.REQUEST_CODE_MUSIC);
        } else if (moduleModel.getMark().equals("surround-shop")) {
            BaseActivity.launch(mContext, MerchantActivity.class);
        } else if (moduleModel.getMark().equals("circle") || moduleModel.getMark().equals("health")) {
            if (onMoreItemClickedListener != null) {
                // The mark itself is handed to the listener so it can tell which of the two
                // sections to show.
                onMoreItemClickedListener.onSwitchFragment(moduleModel.getMark());
            }
        } else if (moduleModel.getMark().equals("inquiry")) {
            BaseActivity.launch(mContext, InquiryActivity.class);
        } else if (moduleModel.getMark().equals("preg-calendar")) {
            BaseActivity.launch(mContext, PregnantCalendarActivity.class);
        } else if (moduleModel.getMark().equals("article?id=1")) {
            BaseActivity.launch(mContext, PregnantKnowledgeActivity.class);
        } else if (moduleModel.getMark().equals("baby-diary")) {
            BaseActivity.launch(mContext, GrowthDiaryActivity.class);
        } else if (moduleModel.getMark().equals("vaccine")) {
            BaseActivity.launch(mContext, VaccineActivity.class);
        } else if (moduleModel.getMark().equals("file-strategy")) {
            BaseActivity.launch(mContext, RecordingActivity.class);
        } else if (moduleModel.getMark().equals("weight-prediction")) {
            BaseActivity.launch(mContext, BabyWeightActivity.class);
        } else {
            // Any URL containing "http" is treated as absolute and opened unchanged. Other URLs
            // are appended to MainActivity.H5_PAGE_URL.
            if (moduleModel.getUrl().contains("http")) {
                JSWebViewActivity.launch(mContext, moduleModel.getUrl());
            } else {
                // closeWindow=true is joined with "&" when the path already has a query and with
                // "?" otherwise. For example, "/a?x=1" becomes H5_PAGE_URL +
                // "/a?x=1&closeWindow=true", and "/a" becomes H5_PAGE_URL + "/a?closeWindow=true".
                if (moduleModel.getUrl().contains("?")) {
                    JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + moduleModel.getUrl() + "&closeWindow=true");
                } else {
                    JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + moduleModel.getUrl() + "?closeWindow=true");
                }
            }
        }
    }

    /**
     * May be null. The accompany and section-switch branches check for null before calling it, but
     * the city label's click handler does not.
     */
    private OnMoreItemClickedListener onMoreItemClickedListener;

    public void setOnMoreItemClickedListener(OnMoreItemClickedListener onMoreItemClickedListener) {
        this.onMoreItemClickedListener = onMoreItemClickedListener;
    }

    public interface OnMoreItemClickedListener {
        void onSelectCity();

        void onSelectAccompanyHospital();

        void onSwitchFragment(String mark);
    }

    /**
     * Shows a loading dialog, then sends the binding request with empty params. If the response
     * reports success and contains data, it stores the returned hospital_id in the shared static
     * MainActivity.hospitalId and opens the given path with that id and closeWindow=true.
     */
    private void requestHospitalId(final String url) {
        DialogUtils.showLoadingDialog(mContext, R.string.waiting);
        ApiClient.send(ApiUrls.accompanyHospitalUserBindingUrl, new HttpCallback() {
            @Override
            public void onSuccess(String bodyString) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(bodyString);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        if (jsonData != null) {
                            // optInt returns 0 when hospital_id is missing, so a response without
                            // that key stores 0 and opens the page with hospital_id=0 rather than
                            // falling back to selection.
                            MainActivity.hospitalId = jsonData.optInt("hospital_id");
                            JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + url + "?hospital_id=" + MainActivity.hospitalId + "&closeWindow=true");
                        }
                    }
                } catch (JSONException e) {
                    // a malformed response falls back to the hospital selection below
                } finally {
                    // The finally block runs after any success response, parsed or not. It opens
                    // the selection page only if the shared id is still -1, so if an earlier call
                    // had already stored an id, a response with success false leaves that id in
                    // place and opens nothing.
                    DialogUtils.cancelLoadingDialog();
                    if (MainActivity.hospitalId == -1) {
                        JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/accompany/select-hospital?closeWindow=true");
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Any transport failure closes the dialog and goes straight to hospital selection,
                // whatever the stored id is.
                DialogUtils.cancelLoadingDialog();
                JSWebViewActivity.launch(mContext, MainActivity.H5_PAGE_URL + "/accompany/select-hospital?closeWindow=true");
            }
        }, new RequestParams().toString(), true);
    }
}
