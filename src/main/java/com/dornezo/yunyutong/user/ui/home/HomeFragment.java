/*
 * Drives the home screen: it loads the user's pregnancy status, monitoring service state, latest
 * monitoring reports and unread message count from the server, and renders them into one scrolling
 * layout. notifyHeader stores the status into the shared user object and then calls
 * createHeaderView. createHeaderView picks one of three boards from that object's o value: a
 * preparing board, a 280-page pregnancy day pager, or a baby board. requestServiceInfo fills
 * serviceModel and reportModel, which the renew button, requestServiceDetail, requestValidate and
 * the handler's dialog cases read afterwards, so it must have succeeded before those run. The
 * in-hospital path goes from a QR scan to checkDevice, then Bluetooth discovery through openBT,
 * the handler and the registered receiver, then linkDevice into MonitorActivity. Screens launched
 * for a result report back through onActivityResult, which reruns the matching requests.
 */
package com.dornezo.yunyutong.user.ui.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import c.g.a.h.a_2;
import c.n.a.a.c.c_2;
import c.n.a.a.c.i;
import c.n.a.a.c.j;
import c.n.a.a.c.k;
import c.n.a.a.e.a0;
import c.n.a.a.e.b0;
import c.n.a.a.e.d0;
import c.n.a.a.e.e_2;
import c.n.a.a.h.b_2;
import c.n.a.a.h.f_2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.client.android.CaptureActivity;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.HelpDetailActivity;
import com.dornezo.yunyutong.user.ui.account.MessageActivity;
import com.dornezo.yunyutong.user.ui.account.StateActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardActivity;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.dashboard.Help2Activity;
import com.dornezo.yunyutong.user.ui.dashboard.MonitorActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.LeaseInfoActivity;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.ui.login.LoginActivity;
import com.dornezo.yunyutong.user.ui.order.guard.OrderActivity;
import com.dornezo.yunyutong.user.ui.report.GuardRecordActivity;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.ui.report.ReportAdapter;
import com.dornezo.yunyutong.user.ui.report.RequestReportActivity;
import com.dornezo.yunyutong.user.ui.setting.SettingActivity;
import com.dornezo.yunyutong.user.widget.CustomHeightViewPager;
import com.dornezo.yunyutong.user.widget.ExScrollView;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound once in onCreateView and reused because rootView is cached, so every method that
 * touches a view field relies on onCreateView having run first; the network callbacks guard this
 * by checking rootView, refreshLayout or isAdded before using them.
 */
public class HomeFragment extends BaseFragment {
    /**
     * Request codes passed to startActivityForResult or the launch helpers; onActivityResult
     * matches on them and also on the literal codes 10, 11, 20, 21, 22, 31, 32 and 203.
     */
    public final int REQUEST_CODE_RECORD_DETAIL = 103;
    public final int REQUEST_CODE_REQUEST_INTERPRET = 104;
    public final int REQUEST_CODE_MESSAGE = 105;
    public final int REQUEST_CODE_SCAN = 106;
    public final int REQUEST_CODE_COMPLETE_INFO = 107;
    public final int REQUEST_CODE_DETECT = 108;
    /**
     * Tags the image pick started by goAlbum; onActivityResult turns the chosen image into a File
     * and uploads it as the baby avatar.
     */
    public static final int REQUEST_CODE_CAMERA = 101;
    /**
     * Permission request codes: 111 guards the avatar image pick and 112 guards the QR scanner,
     * and onRequestPermissionsResult resumes the matching action only when no returned result is a
     * denial.
     */
    public static final int PERMISSION_CODE_CAMERA = 111;
    public static final int PERMISSION_CODE_CAMERA_SCAN = 112;

    /**
     * When RenewActivity returns under this code, onActivityResult reruns requestServiceInfo
     * whatever the result code is.
     */
    public final static int REQUEST_CODE_RENEW = 102;

    /**
     * Message.what values for the handler declared near the end of the class, which has a case for
     * each of these five; startScanSPP sends FIND_SPP_DEVICE and onActivityResult sends
     * SEARCH_DEVICES.
     */
    public final int FIND_SPP_DEVICE = 1;
    public final int FIND_BLE_DEVICE = 2;
    public final int SEARCH_DEVICES = 3;
    public final int MESSAGE_SHOW_START_TIME = 4;
    public final int MESSAGE_SHOW_TIME_OUT = 5;

    /**
     * Cached root view: onCreateView inflates it on the first call and returns it unchanged
     * afterwards, and several network callbacks return early while it is still null.
     */
    public View rootView;
    public ImageView ivBack;
    public ConstraintLayout card, layoutDate, layoutConnectDevice, layoutServiceInfo;
    public TextView tvServiceStatus, tvAction, tvHospital, tvStartTime, tvRentDays, tvPayMoney, tvHelp;
    public TextView tvDateLast, tvDateCur, tvDateNext, tvPrepareBabyGrow, tvPrepareTips, tvCheckTime, tvCheckAlert;
    public TextView tvBabyName, tvBirthHeight, tvBirthWeight, tvBirthTip;
    public ImageView ivMessage, ivUnreadTag, ivBirthTodayLabel, ivGuardService;
    public SimpleDraweeView ivBabyAvatar;
    public TextView tvDeviceAction, tvExpireTips, tvGuardRecord;
    public TextView tvOrder, tvRenew, tvAfterSale, tvHospitalGuard;
    public TextView tvMoreReport, tvNullReportTips;
    public ViewGroup layoutPrepare, layoutPregnancy, layoutBirth;
    public TextView tvSwitchState;

    public View viewTitleBg;
    public ExScrollView svHome;
    public RecyclerView rvBabyInfo;
    public NoScrollRecyclerView rvReport;
    public CustomHeightViewPager vpPregnancy;

    /**
     * Pre-inflated pages of the pregnancy pager, 280 entries where the page index equals the
     * pregnancy day minus one; built once in createHeaderView and attached or detached by
     * PregnancyPagerAdapter.
     */
    public View[] listPregnancyView;
    public PregnancyPagerAdapter pregnancyPagerAdapter;
    public c.k.a.b.d.a.f_2 refreshLayout;
    public ReportAdapter reportAdapter;

    /**
     * Set when discovery finds the scanned device; the discovery-finished broadcast shows the
     * failure dialog only while it is false. The FIND_SPP_DEVICE handler case clears it each time
     * discovery starts.
     */
    public boolean searchSuccess = false;

    /**
     * Null on a device without Bluetooth, which Android signals by returning null from
     * getDefaultAdapter; openBT and stopScanSPP check for that before use.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Built by requestServiceInfo when the server returns data; requestServiceDetail, the renew
     * button, goDetect, goRenew, requestValidate and the handler's dialog cases all read it, so
     * they depend on that call having succeeded first.
     */
    public d0 serviceModel;
    /**
     * Built by requestServiceInfo from service_id, hospital_name, bluetooth_code and hospital_id;
     * serviceModel copies several of its values.
     */
    public b0 reportModel;
    /**
     * Created anew for each QR scan in checkDevice with the scanned code in i; the receiver
     * compares discovered device names against i, requestHospitalOpenServiceInfo fills its
     * hospital fields, and linkDevice passes it to MonitorActivity.
     */
    public b0 hospitalReportModel;
    /**
     * In the baby board, the index into the current baby's l list whose entry the date bar shows;
     * the arrow buttons move it by one and refreshBabyText hides the arrow at either end.
     */
    public int curDayIndex;
    /**
     * One-based pregnancy day shown in the pager, kept within 1 to 280 by createHeaderView and set
     * to position + 1 when a page is selected.
     */
    public int curDay;
    /**
     * Result of b_2.d for today and the expected date, computed in notifyHeader; both notifyHeader
     * and requestPregnantInfo derive each day's countdown value h from it.
     */
    public int birthCountDown;
    /**
     * The clamped day from the latest createHeaderView run; requestPregnantInfo computes
     * countdowns relative to this day, not to the day currently paged to.
     */
    public int defaultDay;
    /**
     * Both are reset to false at the start of every requestServiceInfo response. isBind becomes
     * true when the response carries data, isOpenService only when service_status is 1; the renew
     * button picks its message from the two.
     */
    public boolean isOpenService;
    public boolean isBind;

    /**
     * Built-in tip texts shown in alert dialogs; requestPlatConfig overwrites these and
     * serviceExpireTips with server values, and a key missing from its data replaces the text with
     * an empty string.
     */
    public String noOpenServiceTips = "您尚未绑定胎监设备，请前往建档医院绑定胎心监护仪";
    public String serviceExpireTips;
    public String serviceOfflineExpireTips = "您的胎监租赁服务已到期，请前往租赁医院续费";
    public String serviceOfflineRenewTips = "请前往租赁医院续费";
    /**
     * Loaded day models in 280 slots indexed by day minus one. The array survives refreshes, so a
     * day loaded once stays until a later response replaces it; a null slot means that day has not
     * been fetched.
     */
    public a0[] listPregnantDays;
    /**
     * isLoadingStatus is true while requestPregnantInfo waits for its reply, and isLoadSuccess
     * records whether that reply carried a data array; onPageSelected reads both to decide whether
     * to defer a page change.
     */
    public boolean isLoadingStatus, isLoadSuccess;
    /**
     * Read only on the first onCreateView call, so setShowBack has an effect only before the view
     * is first created.
     */
    public boolean isShowBack = true;
    /**
     * Set by openBT when it has to switch Bluetooth on; the receiver starts the scan once the
     * adapter reports the on state and then clears it, so one enable leads to one scan.
     */
    public boolean isStartScan = false;

    /**
     * Reads the default adapter once at construction; the field stays null on hardware without
     * Bluetooth.
     */
    public HomeFragment() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the header from c.n.a.a.g.c_2.c(): o of 0 shows the preparing board, 1 the
     * pregnancy pager, 2 the baby board. notifyHeader calls it after every reply that reaches its
     * finally block, so it runs many times; click listeners are set again each run and replace
     * earlier ones, while the pager pages, adapter and page listener are created only on the first
     * pregnancy run. When c.n.a.a.g.c_2.d() is false, only the two icon listeners are set and the
     * boards keep their previous state.
     */
    private void createHeaderView() {
        // Re-queries the service with the dialog flag set, so an unbound user gets the
        // noOpenServiceTips alert and any server error is shown as a toast.
        ivGuardService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestServiceInfo(true);
            }
        });

        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messages open only when c.n.a.a.g.c_2.d() is true; otherwise LoginActivity opens
                // with code 20, and onActivityResult reloads service, header and reports when that
                // code returns and the check now passes.
                if (c.n.a.a.g.c_2.d()) {
                    BaseActivity.launch(HomeFragment.this.getActivity(), MessageActivity.class, REQUEST_CODE_MESSAGE);
                } else {
                    LoginActivity.launch(HomeFragment.this.getActivity(), 20);
                }
            }
        });
        if (c.n.a.a.g.c_2.d()) {
            layoutDate.setVisibility(View.VISIBLE);
            final c.n.a.a.g.c_2 userInfo = c.n.a.a.g.c_2.c();
            curDay = userInfo.j;
            // Clamp to the pager's range: a stored value of 300 becomes 280 and 0 becomes 1, so
            // curDay - 1 is always a valid page index for the code below.
            if (curDay > 280) {
                curDay = 280;
            } else if (curDay < 1){
                curDay = 1;
            }
            defaultDay = curDay;
            // Preparing state: the date bar is hidden and the board is filled from q and r, which
            // notifyHeader reads from the prepare_pregnant object.
            if (userInfo.o == 0) {
                layoutDate.setVisibility(View.GONE);
                layoutPrepare.setVisibility(View.VISIBLE);
                layoutPregnancy.setVisibility(View.GONE);
                layoutBirth.setVisibility(View.GONE);
                // The text is cleared first because two parts are appended to it: the baby_change
                // heading, then the stored userInfo.q text, each passed to an a_2 helper with
                // colorFirstTitle.
                tvPrepareBabyGrow.setText("");
                String baby_change = getString(R.string.baby_change);
                SpannableString ss = new SpannableString(baby_change);
                a_2.b0(ss, getResources().getColor(R.color.colorFirstTitle), 0, true);
                tvPrepareBabyGrow.append(ss);

                String prepare_baby_grow = userInfo.q;
                ss = new SpannableString(prepare_baby_grow);
                a_2.X(ss, getResources().getColor(R.color.colorFirstTitle), 0);
                tvPrepareBabyGrow.append(ss);
                tvPrepareTips.setText(userInfo.r);
                tvSwitchState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.launch(getActivity(), StateActivity.class, 32);
                    }
                });
            } else if (userInfo.o == 1) {
                curDayIndex = 1;
                layoutPrepare.setVisibility(View.GONE);
                layoutPregnancy.setVisibility(View.VISIBLE);
                layoutBirth.setVisibility(View.GONE);
                tvCheckAlert.getPaint().setFakeBoldText(true);
                // A check time of 0 leaves whatever text tvCheckTime already had.
                long checkTime = userInfo.i;
                if (checkTime != 0) {
                    String text = b_2.h(checkTime, "yyyy-MM-dd");
                    tvCheckTime.setText(text);
                }
                // Pages and adapter are built only once; later header rebuilds reuse them and only
                // refill content. Each page is inflated without a parent and stays unattached
                // until instantiateItem adds it to the pager.
                if (listPregnancyView == null) {
                    listPregnancyView = new View[280];
                    for (int i = 0; i < 280; i++) {
                        listPregnancyView[i] = LayoutInflater.from(getContext()).inflate(R.layout.item_pregnancy, null);
                    }
                    pregnancyPagerAdapter = new PregnancyPagerAdapter();
                    vpPregnancy.setAdapter(pregnancyPagerAdapter);
                    // Registered inside the one-time block, so the page listener is added only
                    // once however often the header is rebuilt.
                    vpPregnancy.b(new ViewPager.i() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                        @Override
                        public void onPageSelected(final int position) {
                            // While requestPregnantInfo is in flight, the change is not applied at
                            // once: a waiting dialog is shown, and curDay moves to position + 1
                            // only in its cancel listener and only if that load succeeded.
                            // Otherwise the new page becomes current immediately, for example
                            // position 99 gives day 100, and refreshPregnantText may fetch a
                            // missing neighbour.
                            if (isLoadingStatus) {
                                DialogUtils.showLoadingDialog(getContext(), R.string.waiting, false, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (isLoadSuccess) {
                                            curDay = position + 1;
                                            refreshPregnantText();
                                        }
                                    }
                                });
                            } else {
                                vpPregnancy.setCurView(listPregnancyView[position]);
                                curDay = position + 1;
                                refreshPregnantText();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {}
                    });
                }
                // Fills the previous, current and next day pages from loaded data. For curDay 1
                // the previous index would be -1 and is skipped; for curDay 280 the next index
                // would be 280, past the array, and is skipped. Slots that are still null are
                // ignored inside assignPregnancyView.
                if (listPregnantDays != null) {
                    if ((curDay - 2) >= 0) {
                        assignPregnancyView(listPregnancyView[curDay - 2], listPregnantDays[curDay - 2]);
                    }
                    assignPregnancyView(listPregnancyView[curDay - 1], listPregnantDays[curDay - 1]);
                    if (curDay < 280) {
                        assignPregnancyView(listPregnancyView[curDay], listPregnantDays[curDay]);
                    }
                }
                // Jumps to the clamped day and refreshes the labels; refreshPregnantText returns
                // immediately while listPregnantDays is still null, so labels wait for the first
                // day data.
                vpPregnancy.setCurrentItem(curDay - 1);
                vpPregnancy.setCurView(listPregnancyView[curDay -1]);
                refreshPregnantText();

                // The arrows step the pager one page; the resulting onPageSelected updates curDay
                // and the labels, and refreshPregnantText hides the left arrow on day 1 and the
                // right one from day 280.
                tvDateLast.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vpPregnancy.setCurrentItem(vpPregnancy.getCurrentItem() - 1);
                    }
                });
                tvDateNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vpPregnancy.setCurrentItem(vpPregnancy.getCurrentItem() + 1);
                    }
                });
            } else if (userInfo.o == 2) {
                layoutPrepare.setVisibility(View.GONE);
                layoutPregnancy.setVisibility(View.GONE);
                layoutBirth.setVisibility(View.VISIBLE);
                // The avatar tap needs storage and camera permission. When f_2.b returns false
                // nothing opens here, and onRequestPermissionsResult opens the picker for
                // PERMISSION_CODE_CAMERA once no result is a denial.
                ivBabyAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (f_2.b(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_CODE_CAMERA)) {
                            goAlbum();
                        }
                    }
                });
                // Splits the babies: the one whose id a equals userInfo.s is shown, the rest fill
                // the switcher list in their stored order. If no id matches, baby stays null and
                // the name, avatar and growth text keep their old content.
                c.n.a.a.g.a_2 baby = null;
                final ArrayList<c.n.a.a.g.a_2> listBaby = new ArrayList<>();
                for (c.n.a.a.g.a_2 b : userInfo.p) {
                    if (b.a.equals(userInfo.s)) {
                        baby = b;
                    } else {
                        listBaby.add(b);
                    }
                }
                if (baby != null) {
                    ivBabyAvatar.setImageURI(baby.i);
                    curDayIndex = 0;
                    // Starts on the first growth entry flagged f, which notifyHeader reads from
                    // current_month; with no flagged entry the index stays 0.
                    for (int i = 0; i < baby.l.size(); i++) {
                        e_2 monthModel = baby.l.get(i);
                        if (monthModel.f) {
                            curDayIndex = i;
                            break;
                        }
                    }
                    tvBabyName.setText(baby.c_4);
                    c.d.f.g.b_2 builder = new c.d.f.g.b_2(getResources());
                    c.d.f.g.a_2 hierarchy;
                    // Gender 0 gets the boy placeholder and icon; any other value gets the default
                    // placeholder and the girl icon.
                    if (baby.e == 0) {
                        builder.b(R.drawable.svg_boy_avatar);
                        hierarchy = builder.a();
                        tvBabyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_boy, 0);
                    } else {
                        builder.b(R.drawable.svg_avatar_default);
                        hierarchy = builder.a();
                        tvBabyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.svg_girl, 0);
                    }
                    c.d.f.g.d_2 roundingParams = c.d.f.g.d_2.b(5f);
                    roundingParams.b = true;
                    hierarchy.n(roundingParams);
                    ivBabyAvatar.setHierarchy(hierarchy);
                    refreshBabyText(baby);
                }
                // The switcher adapter gets one leading item from add(1) before the other babies,
                // so a tap at position n maps to listBaby[n - 1] and position 1 is the first other
                // baby. The item decoration in onCreateView also treats position 0 apart from the
                // rest.
                final BaseAdapter<c.n.a.a.e.d_2.a_2> adapter = new c.n.a.a.e.d_2(getContext());
                rvBabyInfo.setAdapter(adapter);
                rvBabyInfo.setLayoutManager(new LinearLayoutManager(0, true));
                // In this state the arrows move curDayIndex through the current baby's growth
                // entries instead of paging; refreshBabyText hides an arrow at either end of the
                // list so the index stays in range.
                tvDateLast.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        curDayIndex--;
                        refreshBabyText(userInfo.a());
                    }
                });
                tvDateNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        curDayIndex++;
                        refreshBabyText(userInfo.a());
                    }
                });
                adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {
                        // position - 1 skips the leading item; switchToBabyBirth then reloads the
                        // header around the tapped baby.
                        c.n.a.a.g.a_2 baby = listBaby.get(position - 1);
                        switchToBabyBirth(baby);
                    }
                });
                adapter.add(1);
                adapter.addAll(listBaby);
            }
        }
    }

    /**
     * Starts the system picker over external images; the chosen Uri returns to onActivityResult
     * under REQUEST_CODE_CAMERA.
     */
    private void goAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Writes one day model into its pager page. A null model returns at once and leaves the page
     * as it was. The normal layout is used when the day a is below 280 and the countdown h is
     * above 0; otherwise the page shows the due-date texts and picture, and the switch-state
     * button is made visible only when a is 280 or more.
     */
    private void assignPregnancyView(View view, final a0 model) {
        if (model == null) {
            return;
        }
        final TextView tvBabyGrow = view.findViewById(R.id.tvPregnancyBabyGrow);
        TextView tvMomChange = view.findViewById(R.id.tvPregnancyMomChange);
        TextView tvCountDown = view.findViewById(R.id.tvBirthCountDown);
        TextView tvHeight = view.findViewById(R.id.tvPregnancyHeight);
        TextView tvWeight = view.findViewById(R.id.tvPregnancyWeight);
        SimpleDraweeView ivPregnancy = view.findViewById(R.id.ivPregnancy);
        ImageView ivTodayLabel = view.findViewById(R.id.ivPregnancyTodayLabel);
        final TextView tvSwitch = view.findViewById(R.id.tvPregnancySwitch);
        tvCountDown.getPaint().setFakeBoldText(true);
        if (model.a < 280 && model.h > 0) {
            tvCountDown.setText(getString(R.string.birth_countdown, model.h));
            ivPregnancy.setImageURI(model.b);
            tvBabyGrow.setText("");
            String baby_change = getString(R.string.baby_change);
            SpannableString ss = new SpannableString(baby_change);
            a_2.b0(ss, getResources().getColor(R.color.colorFirstTitle), 0, true);
            tvBabyGrow.append(ss);

            String prepare_baby_grow = model.e;
            ss = new SpannableString(prepare_baby_grow);
            a_2.X(ss, getResources().getColor(R.color.colorFirstTitle), 0);
            tvBabyGrow.append(ss);

            tvMomChange.setText("");
            String mom_change = getString(R.string.mom_change);
            ss = new SpannableString(mom_change);
            a_2.b0(ss, getResources().getColor(R.color.colorFirstTitle), 0, true);
            tvMomChange.append(ss);

            String mom = model.f;
            ss = new SpannableString(mom);
            a_2.X(ss, getResources().getColor(R.color.colorFirstTitle), 0);
            tvMomChange.append(ss);
            tvHeight.setVisibility(View.VISIBLE);
            // Height and weight arrive as floats and are shown as whole numbers; a weight of 1000
            // or more uses the kg string with model.c / 1000f, so a weight of 1500 passes 1.5 to
            // f_2.s with 2.
            tvHeight.setText(getString(R.string.baby_height, Float.valueOf(model.d).intValue()));
            if (model.c < 1000) {
                tvWeight.setText(getString(R.string.baby_weight, Float.valueOf(model.c).intValue()));
            } else {
                tvWeight.setText(getString(R.string.baby_weight_kg, f_2.s(model.c / 1000f, 2)));
            }
            // Hidden in the normal layout so a page that earlier showed the due-date state loses
            // the button.
            tvSwitch.setVisibility(View.GONE);
        } else {
            tvCountDown.setText(getString(R.string.close_due_date));
            ivPregnancy.setImageResource(R.mipmap.icon_pregnant_due_date);
            tvBabyGrow.setText("");
            String due_date_baby = getString(R.string.due_date_baby);
            SpannableString ss = new SpannableString(due_date_baby);
            a_2.Z(ss, getResources().getColor(R.color.colorFirstTitle), 0, getContext(), 13, true, null);
            tvBabyGrow.append(ss);

            tvMomChange.setText(getString(R.string.due_date_mom));
            tvHeight.setVisibility(View.GONE);
            tvWeight.setText(getString(R.string.due_date_weight));
            // The switch button opens StateActivity with code 32, and onActivityResult reloads the
            // header when that code returns.
            if (model.a >= 280) {
                tvSwitch.setVisibility(View.VISIBLE);
                tvSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.launch(getActivity(), StateActivity.class, 32);
                    }
                });
            }
        }
        // The today label follows g, which comes from is_current_day, so it shows only on the
        // pages the server marks.
        if (model.g) {
            ivTodayLabel.setVisibility(View.VISIBLE);
        } else {
            ivTodayLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates and wires the page on the first call only; a later call returns the cached rootView
     * untouched, so listeners, adapters, decorations and window flags are set once per fragment
     * instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null != rootView) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        rootView.findViewById(R.id.statusBar).requestFocus();
        ivUnreadTag = rootView.findViewById(R.id.ivUnreadTag);
        layoutConnectDevice = rootView.findViewById(R.id.layoutConnectDevice);
        tvExpireTips = rootView.findViewById(R.id.tvExpireTips);
        tvDeviceAction = rootView.findViewById(R.id.tvDeviceAction);
        tvServiceStatus = rootView.findViewById(R.id.tvServiceStatus);
        tvAction = rootView.findViewById(R.id.tvAction);
        tvHospital = rootView.findViewById(R.id.tvHospital);
        tvStartTime = rootView.findViewById(R.id.tvStartTime);
        tvRentDays = rootView.findViewById(R.id.tvRentDays);
        tvPayMoney = rootView.findViewById(R.id.tvPayMoney);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        layoutServiceInfo = rootView.findViewById(R.id.layoutServiceInfo);
        tvHelp = rootView.findViewById(R.id.tvHelp);
        tvAfterSale = rootView.findViewById(R.id.tvAfterSale);
        tvOrder = rootView.findViewById(R.id.tvOrder);
        tvRenew = rootView.findViewById(R.id.tvRenew);
        tvHospitalGuard = rootView.findViewById(R.id.tvHospitalGuard);
        rvReport = rootView.findViewById(R.id.rvReport);
        tvNullReportTips = rootView.findViewById(R.id.tvNullReportTips);
        tvMoreReport = rootView.findViewById(R.id.tvMoreReport);

        tvGuardRecord = rootView.findViewById(R.id.tvGuardRecord);
        tvGuardRecord.getPaint().setFakeBoldText(true);

        card = rootView.findViewById(R.id.card);
        svHome = rootView.findViewById(R.id.svHome);
        viewTitleBg = rootView.findViewById(R.id.viewTitleBg);
        tvDateLast = rootView.findViewById(R.id.tvDateLast);
        tvDateCur = rootView.findViewById(R.id.tvDateCur);
        tvDateNext = rootView.findViewById(R.id.tvDateNext);

        ivMessage = rootView.findViewById(R.id.ivMessage);
        ivBack = rootView.findViewById(R.id.ivBack);
        layoutDate = rootView.findViewById(R.id.layoutDate);

        layoutPrepare = rootView.findViewById(R.id.board_prepare);
        tvSwitchState = rootView.findViewById(R.id.tvSwitchState);
        tvPrepareTips = rootView.findViewById(R.id.tvPrepareTips);
        tvPrepareBabyGrow = rootView.findViewById(R.id.tvPrepareBabyGrow);

        layoutPregnancy = rootView.findViewById(R.id.board_pregnancy);
        tvCheckTime = rootView.findViewById(R.id.tvCheckTime);
        tvCheckAlert = rootView.findViewById(R.id.tvCheckAlert);
        vpPregnancy = rootView.findViewById(R.id.vpPregnancy);

        layoutBirth = rootView.findViewById(R.id.board_birth);
        rvBabyInfo = rootView.findViewById(R.id.rvBabyInfo);
        tvBabyName = rootView.findViewById(R.id.tvBabyName);
        tvBirthHeight = rootView.findViewById(R.id.tvBirthHeight);
        tvBirthWeight = rootView.findViewById(R.id.tvBirthWeight);
        tvBirthTip = rootView.findViewById(R.id.tvBirthTips);
        ivBirthTodayLabel = rootView.findViewById(R.id.ivBirthTodayLabel);
        ivBabyAvatar = rootView.findViewById(R.id.ivBabyAvatar);

        ivGuardService = rootView.findViewById(R.id.ivGuardService);

        // The action button lives in the service info panel, which requestServiceInfo shows only
        // for service_status 0; requestServiceDetail needs serviceModel from that same call.
        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestServiceDetail();
            }
        });
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getContext(), Help2Activity.class);
            }
        });
        tvAfterSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAfterSale();
            }
        });
        tvOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getContext(), OrderActivity.class);
            }
        });
        // Renew choice: an open service with serviceModel.m equal to 0 opens RenewActivity with
        // REQUEST_CODE_RENEW and a nonzero m shows serviceOfflineRenewTips; without an open
        // service the alert depends on whether a device is bound.
        tvRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpenService) {
                    if (serviceModel.m == 0) {
                        RenewActivity.launch((Activity) getContext(), serviceModel, true, 1, REQUEST_CODE_RENEW);
                    } else {
                        DialogUtils.showAlertDialog(getContext(), serviceOfflineRenewTips);
                    }
                } else {
                    if (isBind) {
                        DialogUtils.showAlertDialog(getContext(), getString(R.string.please_open_service));
                    } else {
                        DialogUtils.showAlertDialog(getContext(), noOpenServiceTips);
                    }
                }
            }
        });
        // In-hospital monitoring starts with a QR scan. The first tap clears first_hospital_guard
        // and commits it before the notice dialog, so the notice appears only once even if the
        // user cancels it. The notice's confirm button asks for camera only; later taps ask for
        // camera and storage. When f_2.b returns false, onRequestPermissionsResult opens the
        // scanner once no result is a denial.
        tvHospitalGuard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isFirstHospital = a_2.e.getBoolean("first_hospital_guard", true);
                if (isFirstHospital) {
                    SharedPreferences.Editor editor = a_2.e.edit();
                    editor.putBoolean("first_hospital_guard", false);
                    editor.commit();
                    DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.first_hospital_tips), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (f_2.b(getContext(), new String[]{Manifest.permission.CAMERA}, PERMISSION_CODE_CAMERA_SCAN)) {
                                Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
                                startActivityForResult(openCameraIntent, REQUEST_CODE_SCAN);
                            }
                            dialog.cancel();
                        }
                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                } else {
                    if (f_2.b(getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_CAMERA_SCAN)) {
                        Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
                        startActivityForResult(openCameraIntent, REQUEST_CODE_SCAN);
                    }
                }
            }
        });
        tvMoreReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getContext(), GuardRecordActivity.class);
            }
        });
        // A tapped report opens the player with REQUEST_CODE_RECORD_DETAIL, and the interpret
        // action goes through requestValidate first; both return to onActivityResult, which
        // reloads reports on RESULT_OK.
        reportAdapter = new ReportAdapter(getContext());
        reportAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                b0 model = (b0) reportAdapter.getItem(position);
                PlayReportActivity.launch(getActivity(), model, true, REQUEST_CODE_RECORD_DETAIL);
            }
        });
        reportAdapter.setOnMoreItemClickListener(new ReportAdapter.OnMoreItemClickListener() {
            @Override
            public void onInterpret(b0 model) {
                requestValidate(model);
            }
        });
        rvReport.setLayoutManager(new LinearLayoutManager(1, false));
        rvReport.setAdapter(reportAdapter);
        // Every report row gets f_2.g(getContext(), 10) as bottom spacing.
        rvReport.addItemDecoration(new RecyclerView.n() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = f_2.g(getContext(), 10);
            }
        });

        // Uses isShowBack as set before the first onCreateView; the back icon finishes the host
        // activity.
        ivBack.setVisibility(isShowBack ? View.VISIBLE : View.GONE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Pull-to-refresh reruns the header, report, service and unread requests in parallel; only
        // the header and report callbacks call back into refreshLayout, the other two leave it
        // alone.
        refreshLayout.f(new c.k.a.b.d.d.g() {
            @Override
            public void onRefresh(c.k.a.b.d.a.f_2 refreshLayout) {
                notifyHeader();
                requestReport();
                requestServiceInfo();
                requestUnread();
            }
        });

        //获取当前Activity的window
        Window window = getActivity().getWindow();
        //让内容布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        //由window绘制状态栏背景，并设为全透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Content is drawn under a transparent status bar; the scroll listener below sets the
        // title background's alpha as the page scrolls.
        window.setStatusBarColor(Color.TRANSPARENT);

        // Horizontal spacing in the baby switcher: every item except position 0 gets
        // f_2.g(getContext(), 10) on its right side.
        rvBabyInfo.addItemDecoration(new RecyclerView.n() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                if (position != 0) {
                    outRect.right = f_2.g(getContext(), 10);
                }
            }
        });

        svHome.scrollTo(0, 0);
        svHome.setScrollViewListener(new ExScrollView.a_2() {
            @Override
            public void onScrollChanged(ExScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Alpha grows linearly with the scroll offset and reaches 1 when y equals
                // card.getTop() minus the title height; with a card top of 600 and a title height
                // of 200, y = 200 gives 0.5.
                viewTitleBg.setAlpha((float)y / (card.getTop() - viewTitleBg.getHeight()));
            }
        });
        return rootView;
    }

    /**
     * Updates the date bar for curDay and asks for at most one neighbour per call. If curDay is at
     * least 3 and the previous day's slot curDay - 2 is empty it passes curDay - 2; otherwise, if
     * the next day's slot curDay is empty, it passes curDay + 2. For curDay 50 with day 49
     * missing, 48 is passed. Both arrows are shown first, then the left one is hidden on day 1 and
     * the right one from day 280, where the current label becomes the fixed over-40-weeks text.
     */
    private void refreshPregnantText() {
        if (listPregnantDays == null) {
            return;
        }
        tvDateLast.setVisibility(View.VISIBLE);
        tvDateNext.setVisibility(View.VISIBLE);
        if (curDay - 2 > 0 && listPregnantDays[curDay - 2] == null) {
            // 请求curDay - 2的数据
            requestPregnantInfo(curDay - 2, true);
        } else if (curDay < 280 && listPregnantDays[curDay] == null) {
            // 请求curDay + 2的数据
            requestPregnantInfo(curDay + 2, false);
        }
        tvDateCur.setText("孕" + b_2.c(curDay));
        if (curDay == 1) {
            tvDateLast.setVisibility(View.GONE);
        } else if (curDay >= 280) {
            tvDateNext.setVisibility(View.GONE);
            tvDateCur.setText("孕40周以上");
        }
        // Neighbour labels are always set from curDay - 1 and curDay + 1, also for an arrow that
        // was just hidden.
        tvDateLast.setText(b_2.c(curDay - 1));
        tvDateNext.setText(b_2.c(curDay + 1));
    }

    /**
     * Shows the growth entry at curDayIndex for the given baby and labels the arrows with the g
     * text of its neighbours. A null or empty list returns without changes. Index 0 hides the left
     * arrow, the last index hides the right one, and a middle index shows both; with three entries
     * and index 1 the labels come from entries 0 and 2.
     */
    private void refreshBabyText(c.n.a.a.g.a_2 baby) {
        if (baby.l == null || baby.l.size() == 0) {
            return;
        }
        e_2 model = baby.l.get(curDayIndex);
        tvBirthHeight.setText(getString(R.string.baby_height_str, model.c));
        tvBirthWeight.setText(getString(R.string.baby_weight_str, model.d));
        if (curDayIndex == 0) {
            tvDateLast.setVisibility(View.GONE);
            if (baby.l.size() > 1) {
                tvDateNext.setText(baby.l.get(curDayIndex + 1).g);
            } else {
                tvDateNext.setVisibility(View.GONE);
            }
        } else if (curDayIndex == baby.l.size() - 1) {
            tvDateNext.setVisibility(View.GONE);
            tvDateLast.setText(baby.l.get(curDayIndex - 1).g);
        } else {
            tvDateNext.setVisibility(View.VISIBLE);
            tvDateLast.setVisibility(View.VISIBLE);
            tvDateLast.setText(baby.l.get(curDayIndex - 1).g);
            tvDateNext.setText(baby.l.get(curDayIndex + 1).g);
        }
        tvDateCur.setText(model.g);
        tvBirthTip.setText(model.e);
        ivBirthTodayLabel.setVisibility(model.f ? View.VISIBLE : View.GONE);
    }

    /**
     * Initial load: header, latest reports, service info and the platform tip texts. The unread
     * count is not loaded here because onResume requests it.
     */
    @Override
    public void firstInit() {
        notifyHeader();
        requestReport();
        requestServiceInfo();
        requestPlatConfig();
    }

    /**
     * Background refresh: no waiting dialog, no error toast, no unbound alert.
     */
    public void requestServiceInfo() {
        requestServiceInfo(false);
    }

    /**
     * Loads the user's monitoring service. With isShowDialog true a waiting dialog is shown,
     * errors become toasts and an unbound result shows noOpenServiceTips; with false, failures are
     * silent. A reply with data sets isBind, isOpenService, reportModel, serviceModel and the
     * static DashboardFragment.payMethod, and picks which service panel is visible.
     */
    public void requestServiceInfo(final boolean isShowDialog) {
        if (isShowDialog) {
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        }
        c_2.d("https://app.example/service-web/user/app/fhm/open/monitor/service/userOpenServiceInfo.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // Returning inside the try still runs the finally block, so the
                            // waiting dialog is dismissed even when the view is gone.
                            if (rootView == null || !isAdded()) {
                                return;
                            }
                            // Reset before parsing, so a parse failure, a false success flag or a
                            // reply without data all leave both flags false.
                            isOpenService = false;
                            isBind = false;
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    isBind = true;
                                    reportModel = new b0(f_2.a(), data.optString("service_id"));
                                    reportModel.e(data.optString("hospital_name"));
                                    reportModel.d(data.optString("bluetooth_code"));
                                    reportModel.f(data.optInt("hospital_id") + "");
                                    reportModel.g(c.n.a.a.g.c_2.c().b());
                                    serviceModel = new d0();
                                    serviceModel.q((float) data.optDouble("interpret_price"));
                                    serviceModel.v((float)data.optDouble("per_day_rent_price"));
                                    serviceModel.s((float) data.optDouble("material_price"));
                                    serviceModel.w(data.optInt("rest_days"));
                                    serviceModel.n(reportModel.b());
                                    serviceModel.p(reportModel.c());
                                    serviceModel.A(data.optInt("service_status"));
                                    JSONObject pkg = data.optJSONObject("pkg_info");
                                    if (pkg != null) {
                                        serviceModel.m(pkg.optInt("is_full_pregnant", 0) == 1);
                                    }
                                    serviceModel.y(data.optLong("service_start_time"));
                                    serviceModel.x(data.optLong("service_end_time"));
                                    serviceModel.r(data.optInt("surplus_count"));
                                    serviceModel.o(data.optInt("hospital_pay_method"));
                                    // Copied into the static DashboardFragment.payMethod, so that
                                    // screen sees the value from the most recent reply.
                                    DashboardFragment.payMethod = serviceModel.a();
                                    serviceModel.B((float) data.optDouble("total_pay_money"));
                                    serviceModel.u(data.optInt("rent_days"));
                                    serviceModel.j(reportModel.a());
                                    serviceModel.k(data.optBoolean("can_renew"));
                                    serviceModel.t(data.optInt("max_renew_days"));
                                    // A blank hospital name keeps the previous text instead of
                                    // clearing it.
                                    if (!TextUtils.isEmpty(reportModel.b())) {
                                        tvHospital.setText(reportModel.b());
                                    }
                                    tvStartTime.setText(getString(R.string.start_time) + b_2.h(serviceModel.d(), "yyyy-MM-dd"));
                                    if (serviceModel.h()) {
                                        tvRentDays.setText(getString(R.string.rent_full_pregnant) + pkg.optString("name"));
                                    } else {
                                        tvRentDays.setText(getString(R.string.rent_days, serviceModel.b()));
                                    }
                                    tvPayMoney.setText("");
                                    tvPayMoney.append(getString(R.string.pay_money));
                                    SpannableString ss = new SpannableString(serviceModel.f() + "元");
                                    a_2.X(ss, getResources().getColor(R.color.pink), 0);
                                    tvPayMoney.append(ss);
                                    // Status 0 shows the info panel with a pay or confirm action
                                    // chosen by serviceModel.a(); status 1 shows the device panel
                                    // and configures it through goDetect, goRenew or goReback. Any
                                    // other status leaves both panels as they were.
                                    int serviceStatus = data.optInt("service_status");
                                    if (serviceStatus == 0) {
                                        tvServiceStatus.setText(R.string.service_status_tobe_open);
                                        isOpenService = false;
                                        if (serviceModel.a() == 0) {
                                            tvAction.setText(R.string.pay_now);
                                        } else {
                                            tvAction.setText(R.string.open_confirm);
                                        }
                                        // INVISIBLE keeps the icon's space in the layout, unlike
                                        // GONE used for the panels.
                                        ivGuardService.setVisibility(View.INVISIBLE);
                                        layoutConnectDevice.setVisibility(View.GONE);
                                        layoutServiceInfo.setVisibility(View.VISIBLE);
                                    } else if (serviceStatus == 1) {
                                        isOpenService = true;
                                        layoutConnectDevice.setVisibility(View.VISIBLE);
                                        ivGuardService.setVisibility(View.INVISIBLE);
                                        layoutServiceInfo.setVisibility(View.GONE);
                                        // Action choice for status 1: with h() true, g() picks
                                        // detect over return. Otherwise, when e() is 1, a
                                        // non-negative c() means detect and a negative one falls
                                        // through to the g() test; any other e() goes straight to
                                        // that test, where true means renew and false means
                                        // return.
                                        if (serviceModel.h()) {
                                            if (serviceModel.g()) {
                                                goDetect();
                                            } else {
                                                goReback();
                                            }
                                        } else {
                                            // 按天租赁
                                            int restDay = serviceModel.e();
                                            if (restDay == 1) {
                                                int diffDays = serviceModel.c();
                                                if (diffDays >= 0) {
                                                    goDetect();
                                                } else {
                                                    if (serviceModel.g()) {
                                                        goRenew();
                                                    } else {
                                                        goReback();
                                                    }
                                                }
                                            } else {
                                                if (serviceModel.g()) {
                                                    goRenew();
                                                } else {
                                                    goReback();
                                                }
                                            }
                                        }
                                    }
                                    // The status is written into the shared user object only when
                                    // data was present; the bind flag below is written in every
                                    // successful reply.
                                    c.n.a.a.g.c_2.c().h(serviceStatus);
                                } else {
                                    // No data means no bound device: only the guard service icon
                                    // remains, and tapping it reruns this request with the dialog
                                    // flag.
                                    isBind = false;
                                    ivGuardService.setVisibility(View.VISIBLE);
                                    layoutConnectDevice.setVisibility(View.GONE);
                                    layoutServiceInfo.setVisibility(View.GONE);
                                }
                                // The bind flag is stored for both the data and no-data cases,
                                // then the whole user object is passed to c.n.a.a.b.d_2.a().c.
                                c.n.a.a.g.c_2.c().g(isBind);
                                c.n.a.a.b.d_2.a().c(c.n.a.a.g.c_2.c());
                                if (isShowDialog && (!isBind)) {
                                    DialogUtils.showAlertDialog(getContext(), noOpenServiceTips);
                                }
                            } else {
                                if (isShowDialog) {
                                    if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                        DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                    } else {
                                        DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            if (isShowDialog) {
                                DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } finally {
                            if (isShowDialog) {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (isShowDialog) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                }, new j().toString(), true);
    }

    /**
     * Hospital lookup without a device, used after QR checks to prefill hospitalReportModel;
     * nothing is launched and no error is shown.
     */
    private void requestHospitalOpenServiceInfo(boolean isGoGuard) {
        requestHospitalOpenServiceInfo(isGoGuard, null);
    }

    /**
     * Fills hospitalReportModel's hospital name g, hospital id h and f, taken from the shared user
     * object's j. With isGoGuard true it then opens MonitorActivity for the device with
     * REQUEST_CODE_DETECT, shows error toasts and dismisses the connecting dialog; with false it
     * only updates the model. Data is dropped while hospitalReportModel is null, which lasts until
     * a QR scan reaches checkDevice's success branch.
     */
    private void requestHospitalOpenServiceInfo(final boolean isGoGuard, final BluetoothDevice device) {
        c_2.c("https://app.example/service-web/user/app/fhm/open/monitor/service/monitorInHospitalUserOpenServiceInfo.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            if (!isAdded()) {
                                return;
                            }
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null && hospitalReportModel != null) {
                                    hospitalReportModel.g = data.optString("hospital_name");
                                    hospitalReportModel.h = data.optInt("hospital_id") + "";
                                    hospitalReportModel.f = c.n.a.a.g.c_2.c().j;
                                    if (isGoGuard) {
                                        Intent intent = new Intent();
                                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                                        intent.putExtra("device_type", "spp");
                                        intent.putExtra("intent_report_model", hospitalReportModel);
                                        BaseActivity.launch(getActivity(), intent, MonitorActivity.class, REQUEST_CODE_DETECT);
                                    }
                                }
                            } else {
                                if (isGoGuard) {
                                    if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                        DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                    } else {
                                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            if (isGoGuard) {
                                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } finally {
                            if (isGoGuard) {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (isGoGuard) {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                }, new j().toString());
    }

    /**
     * Loads the full lease details into the existing serviceModel, so it must run after
     * requestServiceInfo has built one; serviceModel.a goes into the request body. Missing fields
     * fall back to -1 where a default is passed and to org.json's own fallbacks otherwise. On
     * success LeaseInfoActivity opens with code 203, and when it returns onActivityResult reruns
     * requestServiceInfo.
     */
    private void requestServiceDetail() {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        c_2.c("https://app.example/service-web/user/app/fhm/open/monitor/service/queryServiceDetail.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    serviceModel.n = data.optInt("already_use_days", -1);
                                    serviceModel.o = (float)data.optDouble("deposit_money", -1);
                                    serviceModel.p = data.optInt("device_status", -1);
                                    serviceModel.q = data.optInt("fetal_monitor_service_tel_switch");
                                    serviceModel.r = data.optString("hospital_contact_tel");
                                    serviceModel.s = data.optInt("interpret_per_day_give_count", -1);
                                    serviceModel.t = data.optInt("interpret_pkg_count");
                                    serviceModel.u = (float)data.optDouble("interpret_pkg_money");
                                    serviceModel.v = data.optInt("material_count");
                                    serviceModel.w = data.optInt("material_money");
                                    serviceModel.x = (float)data.optDouble("overdue_money", -1);
                                    serviceModel.y = data.optString("principal_tel");
                                    serviceModel.z = data.optLong("real_reback_time");
                                    serviceModel.A = (float)data.optDouble("reback_refund_money", -1);
                                    serviceModel.B = data.optString("remark");
                                    serviceModel.D = (float)data.optDouble("rent_money", -1);
                                    serviceModel.E = data.optInt("rest_days");
                                    serviceModel.F = data.optString("service_code");
                                    serviceModel.G = data.optLong("service_end_time");
                                    serviceModel.H = data.optString("tips");
                                    serviceModel.h = (float)data.optDouble("total_pay_money");
                                    JSONObject pkgInfo = data.optJSONObject("pkg_info");
                                    if (pkgInfo != null) {
                                        serviceModel.N = pkgInfo.optInt("is_full_pregnant", 0) == 1;
                                    }
                                    LeaseInfoActivity.launch(getActivity(), serviceModel, 203);
                                }
                            } else {
                                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);

                    }
                }, new j(serviceModel.a, true).toString());
    }

    /**
     * Detect state for the device panel: the action opens DashboardActivity, and the tip shows the
     * whole-pregnancy text when N is set or else E, the remaining days, in pink followed by the
     * day unit. requestServiceDetail writes N from pkg_info and E from rest_days.
     */
    private void goDetect() {
        tvDeviceAction.setText(R.string.go_detect);
        tvExpireTips.setTextColor(getResources().getColor(R.color.colorFirstTitleTrans80));
        if (serviceModel.N) {
            tvExpireTips.setText(R.string.full_pregnant_use);
        } else {
            tvExpireTips.setText(R.string.service_rest_days);
            SpannableString ss = new SpannableString("" + serviceModel.E);
            a_2.X(ss, getResources().getColor(R.color.pink), 0);
            tvExpireTips.append(ss);
            tvExpireTips.append("天");
        }
        tvDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(getContext(), DashboardActivity.class);
            }
        });
    }

    /**
     * Return state: the tip uses the exception colour, and the action only shows an alert with the
     * return instructions.
     */
    private void goReback() {
        tvDeviceAction.setText(R.string.reback_device);
        tvExpireTips.setTextColor(getResources().getColor(R.color.color_exception));
        tvExpireTips.setText(R.string.service_expired);
        tvDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.reback_device_tips));
            }
        });
    }

    /**
     * Renew state: the expired text is followed by -E in pink, so an E of -3 is shown as 3. The
     * action opens RenewActivity with REQUEST_CODE_RENEW when m is 0 and shows
     * serviceOfflineExpireTips otherwise.
     */
    private void goRenew() {
        tvDeviceAction.setText(R.string.go_renew);
        tvExpireTips.setTextColor(getResources().getColor(R.color.colorFirstTitleTrans80));
        tvExpireTips.setText(R.string.service_expired);
        int restDays = -serviceModel.E;
        SpannableString ss = new SpannableString(restDays + "");
        a_2.X(ss, getResources().getColor(R.color.pink), 0);
        tvExpireTips.append(ss);
        tvExpireTips.append("天");
        tvDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceModel.m == 0) {
                    RenewActivity.launch((Activity) getContext(), serviceModel, true, 1, REQUEST_CODE_RENEW);
                } else {
                    DialogUtils.showAlertDialog(getContext(), serviceOfflineExpireTips);
                }
            }
        });
    }

    /**
     * Queries the banner entries tagged user_after_sale and opens HelpDetailActivity once per
     * entry, in array order, with that entry's redirect_url read as an int and its title. An empty
     * array opens nothing; the waiting dialog is dismissed in every outcome.
     */
    private void requestAfterSale() {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        c_2.c("https://app.example/service-web/user/app/fhm/banner/queryIndexBanner.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONArray data = jsonObject.optJSONArray("data");
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject json = data.optJSONObject(i);
                                        HelpDetailActivity.launch(getContext(), json.optInt("redirect_url"), json.optString("title"));
                                    }
                                }
                            } else {
                                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);

                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }, new j(new k("position_tag", "user_after_sale")).toString());
    }

    /**
     * Reloads the user's pregnancy status into the shared user object, then rebuilds the header.
     * Depending on pregnant_status it parses the preparing texts, day models or growth entries,
     * and always the baby list when present. The finally block calls createHeaderView after both
     * good and unparsable replies, while a network failure leaves the header as it was. Nothing
     * runs before onCreateView has set rootView.
     */
    public void notifyHeader() {
        c_2.d("https://app.example/service-web/user/app/fhm/pregnant/status/queryUserStatus.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        if (rootView == null) {
                            return;
                        }
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject jsonData = jsonObject.optJSONObject("data");
                                if (jsonData != null) {
                                    c.n.a.a.g.c_2 userInfo = c.n.a.a.g.c_2.c();
                                    userInfo.h = jsonData.optLong("last_menstrual_date");
                                    userInfo.o = jsonData.optInt("pregnant_status");
                                    userInfo.g = jsonData.optLong("expected_date");
                                    userInfo.i = jsonData.optLong("next_pregnant_check_time");
                                    userInfo.j = jsonData.optInt("pregnant_days");
                                    userInfo.s = jsonData.optString("baby_id");
                                    // A present baby_list replaces the stored list;
                                    // baby_birthed_days is attached only to the baby whose id
                                    // equals baby_id.
                                    JSONArray babyInfo = jsonData.optJSONArray("baby_list");
                                    if (babyInfo != null) {
                                        userInfo.p.clear();
                                        for (int i = 0; i < babyInfo.length(); i++) {
                                            JSONObject b = babyInfo.optJSONObject(i);
                                            c.n.a.a.g.a_2 baby = new c.n.a.a.g.a_2();
                                            baby.a = b.optString("baby_id");
                                            baby.c_4 = b.optString("baby_name");
                                            baby.d = b.optLong("birthday");
                                            baby.e = b.optInt("gender");
                                            baby.i = b.optString("baby_icon");
                                            if (baby.a.equals(userInfo.s)) {
                                                baby.j = jsonData.optInt("baby_birthed_days");
                                            }
                                            userInfo.p.add(baby);
                                        }
                                    }
                                    // The preparing texts are updated only when prepare_pregnant
                                    // is present; otherwise the previous q and r stay.
                                    if (userInfo.o == 0) {
                                        JSONObject prepareInfo = jsonData.optJSONObject("prepare_pregnant");
                                        if (prepareInfo != null) {
                                            userInfo.q = prepareInfo.optString("baby_change");
                                            userInfo.r = prepareInfo.optString("mom_change");
                                        }
                                    } else if (userInfo.o == 1) {
                                        final List<a0> listPregnant = new ArrayList<>();
                                        // Countdowns are numbered downward from birthCountDown + 1
                                        // along the list: with birthCountDown 100, entries 0, 1
                                        // and 2 get 101, 100 and 99.
                                        birthCountDown = b_2.d(jsonData.optLong("today"), jsonData.optLong("expected_date"));
                                        int index = birthCountDown + 1;
                                        JSONArray prePregnantInfo = jsonData.optJSONArray("pregnant_status_list");
                                        if (prePregnantInfo != null) {
                                            for (int i = 0; i < prePregnantInfo.length(); i++) {
                                                JSONObject p = prePregnantInfo.optJSONObject(i);
                                                a0 pregnantModel = new a0();
                                                pregnantModel.a = p.optInt("day");
                                                pregnantModel.b = p.optString("pic_url");
                                                pregnantModel.d = (float) p.optDouble("height");
                                                pregnantModel.c = (float) p.optDouble("weight");
                                                pregnantModel.e = p.optString("baby_change");
                                                pregnantModel.f = p.optString("mom_change");
                                                pregnantModel.g = p.optBoolean("is_current_day");
                                                pregnantModel.h = index - i;
                                                listPregnant.add(pregnantModel);
                                            }
                                        }
                                        // The slot array is created once and merged into, so days
                                        // fetched earlier are kept; each day value must lie in 1
                                        // to 280 to land in slot day - 1.
                                        if (listPregnantDays == null) {
                                            listPregnantDays = new a0[280];
                                        }
                                        for (a0 pregnantModel : listPregnant) {
                                            listPregnantDays[pregnantModel.a - 1] = pregnantModel;
                                        }
                                    } else if (userInfo.o == 2) {
                                        // getJSONObject throws for a non-object entry, which ends
                                        // in the catch below; the growth list is replaced only
                                        // when the array is non-empty, on the object returned by
                                        // userInfo.a().
                                        JSONArray listGrowDescription = jsonData.optJSONArray("baby_change_list");
                                        if (listGrowDescription != null && listGrowDescription.length() > 0) {
                                            ArrayList<e_2> listBabyChange = new ArrayList<>();
                                            for (int i = 0; i < listGrowDescription.length(); i++) {
                                                JSONObject json = listGrowDescription.getJSONObject(i);
                                                e_2 model = new e_2();
                                                model.d = json.optString("weight");
                                                model.c = json.optString("height");
                                                model.e = json.optString("baby_grow_situation");
                                                model.a = json.optInt("start_month");
                                                model.b = json.optInt("end_month");
                                                model.f = json.optBoolean("current_month");
                                                model.g = json.optString("time_description");
                                                listBabyChange.add(model);
                                            }
                                            userInfo.a().l = listBabyChange;
                                        }
                                    }
                                    c.n.a.a.b.d_2.a().c(userInfo);
                                }
                                if (refreshLayout != null) {
                                    refreshLayout.d();
                                }
                            } else {
                                if (refreshLayout != null) {
                                    refreshLayout.e(false);
                                }
                            }
                        } catch (JSONException e) {
                            if (refreshLayout != null) {
                                refreshLayout.e(false);
                            }
                        } finally {
                            // Runs after any reply that got past the rootView check, including a
                            // false success flag or a JSON error, so the header is rebuilt from
                            // whatever the shared user object now holds.
                            createHeaderView();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        if (refreshLayout != null) {
                            refreshLayout.e(false);
                        }
                    }
                }, new j().toString(), true);
    }

    /**
     * Fetches page 1 with page size 3 and hands the parsed records to reportAdapter.reset; further
     * reports are reached through the more button. Server errors show the message or a timeout
     * text. Both the finally block and onFailure call refreshLayout() to switch between the list
     * and the empty tip.
     */
    private void requestReport() {
        final ArrayList<k> params = new ArrayList<>();
        params.add(new k("page", 1));
        params.add(new k("pageSize", 3));
        c_2.d("https://app.example/service-web/user/app/fhm/monitor/report/queryUserReportPage.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {

                        try {
                            // refreshLayout is bound in onCreateView, so null means the view was
                            // never created; the finally block still runs.
                            if (refreshLayout == null) {
                                return;
                            }
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    JSONArray records = data.optJSONArray("records");
                                    if (records != null) {
                                        List<b0> listData = new ArrayList<>();
                                        b0 model;
                                        JSONObject json;
                                        for (int i = 0; i < records.length(); i++) {
                                            json = records.optJSONObject(i);
                                            if (json != null) {
                                                model = new b0();
                                                model.c = json.optString("report_id");
                                                model.d = json.optString("interpret_id");
                                                model.a = json.optString("report_code");
                                                model.q = json.optLong("last_menstrual_date");
                                                model.l = json.optLong("start_time");
                                                model.j = json.optLong("duration");
                                                model.t = json.optInt("interpret_status", -1);
                                                model.r = json.optInt("effective_status", -1);
                                                model.s = json.optLong("expire_time");
                                                model.k = json.optLong("apply_time");
                                                model.u = json.optLong("interpret_time");
                                                model.m = json.optInt("interpret_result_type");
                                                model.o = json.optString("interpret_result_content");
                                                model.v = json.optInt("score", -1);
                                                model.w = json.optInt("score_type");
                                                model.f = json.optInt("pregnantDay") ;
                                                // A value of 1 sets B, the same flag checkDevice
                                                // sets on its hospital model.
                                                model.B = json.optInt("is_monitor_in_hospital") == 1;
                                                listData.add(model);
                                            }
                                        }
                                        reportAdapter.reset(listData);
                                        if (curPage >= data.optInt("pages")) {
                                            refreshLayout.a(true);
                                        } else {
                                            refreshLayout.a(false);
                                        }
                                        curPage++;
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                                }
                                refreshLayout.e(false);
                                refreshLayout.c(false);
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            refreshLayout.e(false);
                            refreshLayout.c(false);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                            refreshLayout();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        refreshLayout();
                    }
                }, new j(params).toString(), true);

    }

    /**
     * Shows or hides the unread badge from the count in data; failures and parse errors leave the
     * badge as it is.
     */
    private void requestUnread() {
        c_2.c("https://app.example/service-web/user/app/message/countUnreadMessage.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                setUnreadCount(jsonObject.optInt("data"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                }, new j().toString());
    }

    /**
     * Sends the ids of messages seen in MessageActivity and, on success, re-queries the unread
     * count so the badge follows.
     */
    private void readMessage(ArrayList<Integer> listUnreadMessage) {
        JSONArray data = new JSONArray();
        // Ids are sent as a plain JSON array of numbers.
        for (int id : listUnreadMessage) {
            data.put(id);
        }
        c_2.d("https://app.example/service-web/user/app/message/readMessage.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                requestUnread();
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                }, new j(data, true).toString(), true);

    }

    /**
     * Shows the report list and more button when the adapter has items and the empty tip
     * otherwise; does nothing before reportAdapter exists.
     */
    private void refreshLayout() {
        if (reportAdapter == null) {
            return;
        }
        if (reportAdapter.getItemCount() == 0) {
            tvNullReportTips.setVisibility(View.VISIBLE);
            rvReport.setVisibility(View.GONE);
            tvMoreReport.setVisibility(View.GONE);
        } else {
            tvNullReportTips.setVisibility(View.GONE);
            rvReport.setVisibility(View.VISIBLE);
            tvMoreReport.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any positive count shows the dot; zero or a negative count hides it.
     */
    private void setUnreadCount(int count) {
        if (count > 0) {
            ivUnreadTag.setVisibility(View.VISIBLE);
        } else {
            ivUnreadTag.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the Bluetooth receiver on every resume and refreshes the unread badge; onPause
     * unregisters it, so the two calls must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        regesiterBroadcastReceiver();
        requestUnread();
    }

    /**
     * Discovery is cancelled before unregistering, since broadcasts sent while paused would no
     * longer reach the receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopScanSPP();
        unregisterBroadcastReceiver();
    }

    public void unregisterBroadcastReceiver() {
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Subscribes to found devices, bond changes, scan mode and adapter state changes and discovery
     * end; the receiver acts on every one of these except bond changes.
     */
    public void regesiterBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * Maps each record in data.records to a c.n.a.a.e.a_2 tagged with the given source, copying
     * title, description, counts, id and time text. getJSONObject throws for a non-object record
     * or image, which is caught and printed; a null data does nothing.
     */
    private void parseArticle(JSONObject data, c.n.a.a.e.a_2.b_2 from) {
        if (data != null) {
            try {
                JSONArray listData = data.optJSONArray("records");
                if (listData != null) {
                    List<c.n.a.a.e.a_2> list = new ArrayList<>();
                    c.n.a.a.e.a_2 model;
                    JSONObject json;
                    for (int i = 0; i < listData.length(); i++) {
                        json = listData.getJSONObject(i);
                        model = new c.n.a.a.e.a_2();
                        model.c_4 = (json.optString("title"));
                        model.d = json.optString("description");
                        model.g = json.optInt("read_count", 0);
                        model.h = json.optLong("update_time");
                        model.b = from;
                        model.f = json.optBoolean("hot_article");
                        model.a = json.optString("id");
                        model.j = json.optString("time_text");
                        JSONArray images = json.optJSONArray("images");
                        if (images != null) {
                            for(int j = 0; j < images.length(); j++) {
                                JSONObject image = images.getJSONObject(j);
                                // Only the image at index 0 sets i.
                                if (j == 0) {
                                    model.i = image.optString("image_url");
                                }
                            }
                        }
                        list.add(model);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests page 1 with two articles and passes data to parseArticle tagged EDUCATION; only a
     * non-empty server message is shown on failure.
     */
    private void requestEducation() {
        c_2.c("https://app.example/service-web/user/app/fhm/article/queryArticleListxjwz.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                parseArticle(data, c.n.a.a.e.a_2.b_2.EDUCATION);
                            } else {
                                if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                }, new j(new k[]{new k("page", 1),
                        new k("pageSize", 2)}).toString());
    }

    /**
     * Same as requestEducation, but for the other article list and tagged HEALTH.
     */
    private void requestHealth() {
        c_2.c("https://app.example/service-web/user/app/fhm/article/queryArticleListjrjk.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                parseArticle(data, c.n.a.a.e.a_2.b_2.HEALTH);
                            } else {
                                if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                }, new j(new k[]{new k("page", 1),
                        new k("pageSize", 2)}).toString());
    }

    /**
     * Loads day models around the given day and writes each into both listPregnantDays and its
     * pager page at index day - 1, so the page updates without another refresh. isLoadingStatus is
     * raised for the duration and isLoadSuccess becomes true only when data is an array;
     * onPageSelected waits on both. Both arrays must already exist, which createHeaderView and
     * notifyHeader set up before refreshPregnantText can call this.
     */
    private void requestPregnantInfo(int day, final boolean isMinus) {
        isLoadingStatus = true;
        isLoadSuccess = false;
        c_2.c("https://app.example/service-web/user/app/fhm/pregnant/status/getCurrentPregnantStatus.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String response) {
                try {
                    i jsonObject = new i(response);
                    if(jsonObject.optBoolean("success")) {
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject model = dataArray.optJSONObject(i);
                                a0 pregnantModel = new a0();
                                pregnantModel.a = model.optInt("day");
                                pregnantModel.b = model.optString("pic_url");
                                pregnantModel.d = (float) model.optDouble("height");
                                pregnantModel.c = (float) model.optDouble("weight");
                                pregnantModel.e = model.optString("baby_change");
                                pregnantModel.f = model.optString("mom_change");
                                pregnantModel.g = model.optBoolean("is_current_day");
                                // Countdown relative to the day the header was built: with
                                // defaultDay 100, birthCountDown 180 and day 102, h is 178.
                                pregnantModel.h = defaultDay - pregnantModel.a + birthCountDown;
                                View view = listPregnancyView[pregnantModel.a - 1];
                                listPregnantDays[pregnantModel.a - 1] = pregnantModel;
                                assignPregnancyView(view, pregnantModel);
                            }
                            isLoadSuccess = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // isLoadingStatus is cleared only here and in onFailure, after the dialog is
                    // dismissed.
                    DialogUtils.cancelLoadingDialog();
                    isLoadingStatus = false;
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                isLoadingStatus = false;
                DialogUtils.cancelLoadingDialog();
            }
        }, new j(day, true).toString());
    }

    /**
     * On success replaces the four tip texts with server values; errors keep the current texts.
     */
    private void requestPlatConfig() {
        c_2.c("https://app.example/service-web/common/queryPlatConfig.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    noOpenServiceTips = data.optString("no_open_service_tips");
                                    serviceExpireTips = data.optString("service_expire_tips");
                                    serviceOfflineExpireTips = data.optString("service_offline_expire_tips");
                                    serviceOfflineRenewTips = data.optString("service_offline_renew_tips");
                                }
                            }
                        } catch (JSONException e1) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                }, new j().toString());
    }

    /**
     * Routes results back to the matching reload. Branches that read the returned Intent run only
     * on RESULT_OK; codes 21, 32, 203, REQUEST_CODE_RENEW and REQUEST_CODE_DETECT reload whatever
     * the result, and 10, 11, 20 and 22 depend on c.n.a.a.g.c_2.d().
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked Uri goes through a_2.M and f_2.f to a File, which uploadFile uploads
                // and then deletes.
                Uri uri = data.getData();
                String filePath = a_2.M(getContext(), uri);
                File file = f_2.f(filePath);
                uploadFile(file);
            }
        } else if (requestCode == 10
                || requestCode == 11
                || requestCode == 20) {
            // Codes 10, 11 and 20 reload service, header and reports only when c.n.a.a.g.c_2.d()
            // is now true; 20 is the code the message icon gives LoginActivity.
            if (c.n.a.a.g.c_2.d()) {
                requestServiceInfo();
                notifyHeader();
                requestReport();
            }
        } else if (requestCode == 21 || requestCode == 32) {
            notifyHeader();
        } else if (requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {
                data.getBooleanExtra(SettingActivity.INTENT_LOGOUT, false);
            }
        } else if (requestCode == 22) {
            if (c.n.a.a.g.c_2.d()) {
                notifyHeader();
            }
        } else if (requestCode == 203 || requestCode == REQUEST_CODE_RENEW) {
            // 203 comes from LeaseInfoActivity opened by requestServiceDetail; both codes reload
            // the service whatever the result.
            requestServiceInfo();
        } else if (requestCode == REQUEST_CODE_RECORD_DETAIL || requestCode == REQUEST_CODE_REQUEST_INTERPRET) {
            if (resultCode == Activity.RESULT_OK) {
                requestReport();
            }
        } else if (requestCode == REQUEST_CODE_MESSAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Ids of messages shown as unread are sent back as read; a missing or empty list
                // sends nothing.
                ArrayList<Integer> listUnread = data.getIntegerArrayListExtra(MessageActivity.INTENT_UNREAD_MESSAGE);
                if (listUnread != null && listUnread.size() > 0) {
                    readMessage(listUnread);
                }
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is the device code, which checkDevice stores as the Bluetooth
                // name to look for.
                final String deviceCode = data.getStringExtra("intent_scan_result_string");
                checkDevice(deviceCode);
            }
        } else if (requestCode == REQUEST_CODE_COMPLETE_INFO) {
            if (resultCode == Activity.RESULT_OK) {
                // After the lease info is completed, hospital data is prefilled silently and
                // SEARCH_DEVICES is queued, whose handler case runs scanDevice.
                requestHospitalOpenServiceInfo(false);
                handler.sendEmptyMessage(SEARCH_DEVICES);
            }
        } else if (requestCode == REQUEST_CODE_DETECT) {
            requestReport();
        }
    }

    /**
     * Checks the scanned code with the server and starts a fresh hospitalReportModel carrying the
     * code in i and B set. Status 0 sends the user to LeaseInfoActivity with
     * REQUEST_CODE_COMPLETE_INFO first; any other status prefills hospital data and starts
     * discovery at once. The hospital request and the scan run side by side; if the device is
     * found before the hospital id arrives, linkDevice asks for it again with the device attached.
     */
    private void checkDevice(final String deviceCode) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        c_2.c("https://app.example/service-web/user/app/fhm/open/monitor/service/monitorInHospitalUserScanQrCode.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    hospitalReportModel = new b0(f_2.a(), data.optString("service_id"));
                                    hospitalReportModel.B = true;
                                    // The scanned code is the exact device name the receiver waits
                                    // for.
                                    hospitalReportModel.i = deviceCode;
                                    int status = data.optInt("status");
                                    if (status == 0) {
                                        // A local model shadows the field and carries
                                        // hospitalReportModel.b in a into LeaseInfoActivity; the
                                        // fragment's serviceModel is left untouched.
                                        d0 serviceModel = new d0();
                                        serviceModel.a = hospitalReportModel.b;
                                        LeaseInfoActivity.launch(getActivity(), serviceModel, true, REQUEST_CODE_COMPLETE_INFO);
                                    } else {
                                        // Hospital data is requested without a launch, and
                                        // discovery starts immediately.
                                        requestHospitalOpenServiceInfo(false);
                                        // 开始连接
                                        scanDevice();
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }, new j(new k("bluetooth_code", deviceCode)).toString());
    }

    /**
     * Asks the server whether the report can be interpreted. Code 0 opens RequestReportActivity
     * with REQUEST_CODE_REQUEST_INTERPRET; code 1 shows a used-up dialog whose renew button
     * appears only when serviceModel.m is 0; code 2 shows the server's hospital_rest_tips; other
     * codes do nothing. Code 1 reads serviceModel, so requestServiceInfo must have filled it.
     */
    private void requestValidate(final b0 model) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        c_2.d("https://app.example/service-web/user/app/fhm/interpret/userInterpretValidate.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            i jsonObject = new i(response);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    int code = data.optInt("code");
                                    if (code == 0) {
                                        RequestReportActivity.launch(getActivity(), model, REQUEST_CODE_REQUEST_INTERPRET);
                                    } else if (code == 1) {
                                        if (serviceModel.m == 0) {
                                            DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.interpret_times_use_up),
                                                    getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            RenewActivity.launch(getActivity(), new d0(), true, 0);
                                                            dialog.cancel();
                                                        }
                                                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                        } else {
                                            DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.interpret_times_use_up_offline),
                                                    getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                        }
                                    } else if (code == 2) {
                                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), data.optString("hospital_rest_tips"),
                                                getString(R.string.cancel));
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                    DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            DialogUtils.cancelLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        DialogUtils.cancelLoadingDialog();
                    }
                }, new j(model.c, true).toString(), true);
    }

    /**
     * Uploads the picked image and passes the returned URL to updateBabyIcon. The file is deleted
     * in every outcome, from finally or onFailure. On success this dialog is not dismissed here;
     * updateBabyIcon shows its own and dismisses it in its finally block.
     */
    private void uploadFile(final File file) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        c_2.b("https://app.example/service-web/common/uploadFile.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String response) {
                try {
                    i jsonObject = new i(response);
                    if (jsonObject.optBoolean("success")) {
                        String url = jsonObject.optString("data");
                        updateBabyIcon(url);
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                            DialogUtils.cancelLoadingDialog();
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON only closes the dialog, without a toast.
                    DialogUtils.cancelLoadingDialog();
                } finally {
                    file.delete();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                file.delete();
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, file.getAbsolutePath());
    }

    /**
     * Switches the shown baby on the server with the tapped baby's birthday, id, name and gender
     * plus the mother's birthday f from the shared user object. On success it sets status 2 and
     * the current baby id locally, copies those fields into the matching stored baby, and calls
     * notifyHeader to rebuild the header around the new baby.
     */
    private void switchToBabyBirth(final c.n.a.a.g.a_2 baby) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        final ArrayList<k> listParams = new ArrayList<>();
        listParams.add(new k("baby_birthday", baby.d));
        listParams.add(new k("baby_id", baby.a));
        listParams.add(new k("baby_name", baby.c_4));
        listParams.add(new k("gender", baby.e));
        listParams.add(new k("mom_birthday", c.n.a.a.g.c_2.c().f));
        c_2.d("https://app.example/service-web/user/app/fhm/my/switchToBabyBirthed.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String response) {
                try {
                    i jsonObject = new i(response);
                    if (jsonObject.optBoolean("success")) {
                        // Local state is set before the reload, so even if notifyHeader's reply
                        // fails to parse, createHeaderView builds the baby board around this baby.
                        c.n.a.a.g.c_2.c().o = 2;
                        c.n.a.a.g.c_2.c().s = baby.a;
                        for (c.n.a.a.g.a_2 b : c.n.a.a.g.c_2.c().p) {
                            if (b.a.equals(baby.a)) {
                                b.d = baby.d;
                                b.e = baby.e;
                                b.c_4 = baby.c_4;
                            }
                        }
                        notifyHeader();
                    } else {
                        if (!f_2.p(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new j(listParams).toString(), true);

    }

    /**
     * Saves the uploaded image URL as the icon of the baby whose id is the shared user object's s,
     * then reloads the header so the avatar shows the new image.
     */
    private void updateBabyIcon(final String url) {
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting);
        c_2.d("https://app.example/service-web/user/app/fhm/my/updateBabyIcon.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String response) {
                try {
                    i jsonObject = new i(response);
                    if (jsonObject.optBoolean("success")) {
                        notifyHeader();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(getContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new j(new k[]{new k("baby_icon", url), new k("baby_id", c.n.a.a.g.c_2.c().s)}).toString(), true);

    }

    /**
     * Drops pending handler messages so a queued scan or dialog message does not run after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Resumes the action that needed permission: 111 opens the image picker and 112 opens the QR
     * scanner, each only when no returned result is a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_CAMERA) {
            boolean isAllGranted = true;
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            if (isAllGranted) {
                goAlbum();
            }
        } else if (requestCode == PERMISSION_CODE_CAMERA_SCAN) {
            boolean isAllGranted = true;
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            if (isAllGranted) {
                Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(openCameraIntent, REQUEST_CODE_SCAN);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Must be called before the view is first created, because onCreateView reads the flag only on
     * its first call.
     */
    public void setShowBack(boolean showBack) {
        isShowBack = showBack;
    }

    /**
     * 蓝牙设备的状态广播
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        // Drives in-hospital discovery. A found classic or dual-mode device whose name equals
        // hospitalReportModel.i sets searchSuccess, shows the connecting dialog and goes to
        // linkDevice; unnamed devices, other types and any device before a QR scan are ignored.
        // When discovery ends without a match, a failure dialog offers a rescan. When the adapter
        // reports STATE_ON, or a scan mode of 23, after openBT switched it on, the pending scan
        // starts once.
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // Only classic and dual-mode devices pass, matching the spp device type later
                // handed to MonitorActivity.
                if (!(device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                    return;
                }
                String name = device.getName();
                if (!TextUtils.isEmpty(name) && hospitalReportModel != null
                        && name.equals(hospitalReportModel.i)) {
                    searchSuccess = true;
                    DialogUtils.showLoadingDialog(getContext(), R.string.connecting);
                    linkDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!searchSuccess) {
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.device_connect_fail),
                            getString(R.string.reconnect),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // A retry runs the full scanDevice path again, including
                                    // switching Bluetooth on if it has been turned off meanwhile.
                                    scanDevice();
                                }
                            }, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    || BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                // Off and turning-on states are ignored and the scan waits for the on state.
                // Scan-mode broadcasts carry no EXTRA_STATE, so state reads -1 for them and only
                // the scan mode value is compared.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_ON) {
                } else if (state == BluetoothAdapter.STATE_ON || scanMode == 23) {// 蓝牙已打开
                    if (isStartScan) {
                        startScanSPP();
                        isStartScan = false;
                    }
                }
            }
        }
    };

    /**
     * Entry point for a device search; it goes through openBT so Bluetooth is switched on first
     * when needed.
     */
    private void scanDevice() {
        openBT();
    }

    /**
     * Without an adapter it shows a not-supported toast. A disabled adapter is switched on and
     * isStartScan set, leaving the receiver to start the scan when the on state arrives; an
     * enabled adapter starts scanning at once.
     */
    private void openBT() {
        if (mBluetoothAdapter == null) {
            DialogUtils.showToast(getContext(), getString(R.string.device_not_support), Toast.LENGTH_SHORT);
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            isStartScan = true;
            // enable only requests the change; the scan waits for the state broadcast instead of
            // starting here.
            mBluetoothAdapter.enable();
        } else {
            startScanSPP();
        }
    }

    /**
     * Scanning goes through the handler's FIND_SPP_DEVICE case, which shows the search dialog,
     * clears searchSuccess and starts discovery.
     */
    public void startScanSPP() {
        handler.sendEmptyMessage(FIND_SPP_DEVICE);
    }

    /**
     * Called on pause and before linking; does nothing without an adapter or when no discovery is
     * running.
     */
    public void stopScanSPP() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Stops discovery, then opens MonitorActivity for the found device with the spp type and
     * hospitalReportModel under REQUEST_CODE_DETECT. If f_2.p holds for the hospital id h, the
     * launch is left to requestHospitalOpenServiceInfo so the model gets hospital data first.
     * searchSuccess is already true here, so the discovery-finished broadcast that follows
     * cancelling does not show the failure dialog.
     */
    private void linkDevice(BluetoothDevice device) {
        stopScanSPP();
        // 医院信息为空时，需要先查询医院权益
        if (f_2.p(hospitalReportModel.h)) {
            // 查询医院权益，之后跳转界面
            requestHospitalOpenServiceInfo(true, device);
        } else {
            Intent intent = new Intent();
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra("device_type", "spp");
            intent.putExtra("intent_report_model", hospitalReportModel);
            BaseActivity.launch(getActivity(), intent, MonitorActivity.class, REQUEST_CODE_DETECT);
            // The connecting dialog shown by the receiver is dismissed after the launch; in the
            // other branch the hospital callback dismisses it.
            DialogUtils.cancelLoadingDialog();
        }
    }

    /**
     * 本地handler
     */
    public Handler handler = new Handler() {
        // Dispatches the message codes declared at the top. FIND_SPP_DEVICE resets searchSuccess
        // and starts discovery; SEARCH_DEVICES runs scanDevice; the two dialog cases show the
        // service start time and the expiry notice from serviceModel, with a renew button only
        // when m is 0.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_SPP_DEVICE:// 扫描spp蓝牙设备
                    DialogUtils.showLoadingDialog(getContext(), R.string.device_search_reload);
                    if (mBluetoothAdapter == null) {
                        return;
                    }
                    searchSuccess = false;
                    // startDiscovery runs on its own thread; results still arrive through the
                    // receiver's broadcasts.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothAdapter.startDiscovery();
                        }
                    }).start();
                    break;
                case SEARCH_DEVICES:
                    scanDevice();
                    break;
                case FIND_BLE_DEVICE:
                    ((BluetoothDevice) msg.obj).getName();
                    break;
                case MESSAGE_SHOW_START_TIME:
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.start_service_time, b_2.h(serviceModel.i, "yyyy年MM月dd日")));
                    break;
                case MESSAGE_SHOW_TIME_OUT: {
                    if (serviceModel.m == 0) {
                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.service_time_out),
                                getString(R.string.renew), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RenewActivity.launch((Activity) getContext(), serviceModel, false, 0);
                                        dialog.cancel();
                                    }
                                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                    } else {
                        DialogUtils.showBaseDialog(getContext(), getString(R.string.tips), getString(R.string.service_time_out_offline),
                                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                    }
                    break;
                }
            }
        }
    };

    /**
     * Fixed 280-page adapter over the prebuilt listPregnancyView pages. instantiateItem attaches
     * the page for its position and returns the view itself as the key, which is why
     * isViewFromObject compares by identity; destroyItem detaches it again. Because pages are
     * reused, content written by assignPregnancyView stays when a page is paged out and back in.
     */
    public class PregnancyPagerAdapter extends a.u.a.a_2 {

        /**
         * Private, so only HomeFragment creates it, and only after listPregnancyView has been
         * filled.
         */
        private PregnancyPagerAdapter() {}

        @Override
        public int getCount() {
            // The count matches the 280 pre-inflated pages, so every position indexes a real view.
            return 280;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listPregnancyView[position]);//删除页卡
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listPregnancyView[position]);
            return listPregnancyView[position];
        }
    }
}
