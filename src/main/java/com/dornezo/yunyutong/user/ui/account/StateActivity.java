/*
 * Shows the user's current stage as a checkable list and saves the chosen one to the server.
 * initData builds the rows from UserInfo and records the starting checked row in curIndex. Edits
 * made in other screens come back through onActivityResult and change only the in-memory rows,
 * setting babyChanged. Leaving by the title bar or back key compares the checked row with
 * curIndex; if anything changed, it sends the switch request for that row's kind, and
 * onSaveSuccess then stores UserInfo and closes. Adding and deleting babies go to the server at
 * once, and each updates the list only after a success response.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.login.CompleteInfoActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.ExRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.BabyDao;
import app.db.UserDao;
import app.model.LogEntry;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import app.user.BabyInfo;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick one current state: preparing, pregnant, or one of the babies. Adapter rows
 * are fixed: row 0 is prepare, row 1 is pregnancy, and rows 2 onward follow UserInfo.addresses in
 * order. So the baby shown at row r is addresses.get(r - 2). In each entry, rowKind is the row
 * kind (0, 1 or 2), name the name, timeMillis the date, gender the gender and babyId the baby id.
 */
public class StateActivity extends BaseActivity {

    private ExRecyclerView rvState;
    private StateAdapter stateAdapter;

    /**
     * Set when any edit returns RESULT_OK. Together with a changed checked row it decides whether
     * leaving triggers a save.
     */
    private boolean babyChanged = false;
    /**
     * Row that was checked when the screen opened, worked out in initData. Both exit paths compare
     * it with the adapter's current checked row.
     */
    private int curIndex;

    /**
     * Request codes that route results in onActivityResult: 801 for a new baby, 802 for an edit to
     * any row.
     */
    private static final int REQUEST_CODE_ADD_BABY = 801;
    private static final int REQUEST_CODE_EDIT = 802;

    /**
     * Posts a new baby's birthday, name and gender. On success the server's data field becomes the
     * baby id, and the baby is added to UserInfo. A kind-2 row is then appended and checked. For
     * example, with two babies the list holds rows 0 to 3; after the add it has five rows and row
     * 4 is checked, which differs from curIndex, so leaving will send the switch to this baby.
     */
    private void createBaby(final BabyInfo baby) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ApiClient.send(ApiUrls.myBabyCreateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    // The list and UserInfo change only here. A failed add leaves both untouched
                    // and shows the server's msg or the time-out text.
                    if (response.optBoolean("success")) {
                        baby.id = response.optString("data");
                        UserInfo.getInstance().addAddress(baby);
                        LogEntry logEntry = new LogEntry();
                        logEntry.rowKind = 2;
                        logEntry.name = baby.name;
                        logEntry.timeMillis = baby.birthday;
                        logEntry.babyId = baby.id;
                        logEntry.gender = baby.gender;
                        stateAdapter.add(logEntry);
                        stateAdapter.setCheckedPosition(stateAdapter.getItemCount() - 1);
                    } else {
                        if (!AppUtils.isEmptyOrNull(response.optString("msg"))) {
                            DialogUtils.showToast(StateActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("baby_birthday", baby.birthday),
                new HttpParam("baby_name", baby.name),
                new HttpParam("gender", baby.gender)).toString(), true);
    }

    /**
     * The row's entry is read before the request is sent, so the babyId posted and later matched
     * is the one tapped. On success the adapter row is removed, and the cached baby with that id
     * is deleted from BabyDao and from UserInfo.addresses.
     */
    private void deleteBaby(final int index) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        final LogEntry logEntry = (LogEntry) stateAdapter.getItem(index);

        ApiClient.send(ApiUrls.myBabyDeleteUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    if (response.optBoolean("success")) {
                        if (stateAdapter != null) {
                            stateAdapter.remove(index);
                            List<BabyInfo> babies = UserInfo.getInstance().addresses;
                            for (int i = 0; i < babies.size(); i++) {
                                if (babies.get(i).id.equals(logEntry.babyId)) {
                                    BabyDao.getInstance().deleteBaby(babies.get(i));
                                    babies.remove(i);
                                }
                            }
                        }
                    } else {
                        if (!AppUtils.isEmptyOrNull(response.optString("msg"))) {
                            DialogUtils.showToast(StateActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(logEntry.babyId, true).toString(), true);
    }

    /**
     * Rows 0 and 1 take the user's expireTime and updateTime as the prepare and pregnancy dates,
     * and each baby row copies name, birthday, gender and id. curIndex is then picked from
     * sortOrder: 0 checks row 0, 1 checks row 1, and any other value keeps the row of the baby
     * whose id equals selectedId, or 0 if none matches. Example: sortOrder 2 with selectedId equal
     * to the second baby's id gives curIndex 3.
     */
    private void initData() {
        List<LogEntry> datas = new ArrayList<>();
        UserInfo user = UserInfo.getInstance();
        List<BabyInfo> baby = user.addresses;
        LogEntry logEntry = new LogEntry();
        logEntry.rowKind = 0;
        logEntry.name = getString(R.string.state_prepare);
        logEntry.timeMillis = user.expireTime;
        datas.add(logEntry);

        LogEntry logEntry2 = new LogEntry();
        logEntry2.rowKind = 1;
        logEntry2.name = getString(R.string.state_pregnancy);
        logEntry2.timeMillis = user.updateTime;
        datas.add(logEntry2);

        // Rows 0 and 1 are the prepare and pregnancy states; babies follow
        for (int i = 0; i < baby.size(); i++) {
            BabyInfo b = baby.get(i);
            if (b.id.equals(user.selectedId)) {
                curIndex = i + 2;
            }
            LogEntry logEntry3 = new LogEntry();
            logEntry3.rowKind = 2;
            logEntry3.name = b.name;
            logEntry3.timeMillis = b.birthday;
            logEntry3.gender = b.gender;
            logEntry3.babyId = b.id;
            datas.add(logEntry3);
        }
        // All rows go in with one addAll before the checked position is set, so setCheckedPosition
        // always points at an existing row.
        stateAdapter.addAll(datas);

        int sortOrder = user.sortOrder;

        if (sortOrder == 0) {
            curIndex = 0;
        } else if (sortOrder == 1) {
            curIndex = 1;
        }

        stateAdapter.setCheckedPosition(curIndex);
    }

    /**
     * Sets the content view and wires up the title bar, the list with its edit and delete
     * callbacks, the add button and the row spacing. stateAdapter is created here, so this must
     * run before initData.
     */
    private void initView() {
        setContentView(R.layout.activity_state);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's back button saves without asking, while onBackPressed offers a
                // dialog first. A changed state sends the switch request for the checked row;
                // otherwise the screen just closes.
                if (babyChanged || stateAdapter.getCheckedPosition() != curIndex) {
                    if (stateAdapter.getCheckedPosition() == 0) {
                        switchToPrepare();
                    } else if (stateAdapter.getCheckedPosition() == 1) {
                        switchToPregnant();
                    } else {
                        // Checked row r maps to the cached baby at r - 2. Edits held in the row
                        // entry are copied onto that baby before sending, and a zero time keeps
                        // its existing birthday.
                        BabyInfo baby = UserInfo.getInstance().addresses.get(stateAdapter.getCheckedPosition() - 2);
                        LogEntry logEntry = (LogEntry) stateAdapter.getItem(stateAdapter.getCheckedPosition());
                        baby.name = logEntry.name;
                        baby.gender = logEntry.gender;
                        if (logEntry.timeMillis != 0) {
                            baby.birthday = logEntry.timeMillis;
                        }
                        switchToBabyBirth(baby);
                    }
                } else {
                    StateActivity.this.finish();
                }
            }
        });

        rvState = findViewById(R.id.rvState);
        stateAdapter = new StateAdapter(this);
        stateAdapter.setOnMoreItemClickListener(new StateAdapter.OnMoreItemClickListener() {
            @Override
            public void onNextClick(int p, int index) {
                // The edited row is remembered here because onActivityResult receives only the
                // result intent and needs these values to place the returned data.
                moreIndex = index;
                moreGestationState = p;
                // p 0 and 1 open the date editor with the row's current date and the matching
                // prompt. Any other value opens the baby editor for the cached baby at index - 2,
                // after updating that baby from the row.
                if (p == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("state_text_view_hint", getString(R.string.set_last_menstruation_time));
                    intent.putExtra("state_text_view_date", ((LogEntry) stateAdapter.getItem(index)).timeMillis);
                    BaseActivity.launch(StateActivity.this, intent, EditStateActivity.class, REQUEST_CODE_EDIT);
                } else if (p == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("state_text_view_hint", getString(R.string.set_due_date));
                    intent.putExtra("state_text_view_date", ((LogEntry) stateAdapter.getItem(index)).timeMillis);
                    BaseActivity.launch(StateActivity.this, intent, EditStateActivity.class, REQUEST_CODE_EDIT);
                } else {
                    BabyInfo baby = UserInfo.getInstance().addresses.get(index - 2);
                    LogEntry logEntry = (LogEntry) stateAdapter.getItem(index);
                    baby.name = logEntry.name;
                    baby.gender = logEntry.gender;
                    baby.birthday = logEntry.timeMillis;
                    CompleteInfoActivity.launch(StateActivity.this, baby, REQUEST_CODE_EDIT);
                }
            }

            @Override
            public void onDeleteClick(int position) {
                deleteBaby(position);
            }
        });
        rvState.setAdapter(stateAdapter);
        rvState.setLayoutManager(new LinearLayoutManager(StateActivity.this, LinearLayoutManager.VERTICAL, false));

        // Passes intent_is_add_baby true. A RESULT_OK reply is expected to carry intent_baby_info,
        // which onActivityResult hands to createBaby.
        findViewById(R.id.tvAddBaby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intent_is_add_baby", true);
                BaseActivity.launch(StateActivity.this, intent, CompleteInfoActivity.class, REQUEST_CODE_ADD_BABY);
            }
        });

        rvState.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a 0.5 dp gap above every row except the first, converted to pixels by
                // AppUtils.dpToPx.
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = AppUtils.dpToPx(StateActivity.this, 0.5f);
                }
            }
        });
    }

    /**
     * Shared final step of the three switch requests. It writes UserInfo through UserDao, returns
     * RESULT_OK and closes. Each caller updates UserInfo first, so the stored copy includes the
     * new state.
     */
    private void onSaveSuccess() {
        UserDao.getInstance().saveUser(UserInfo.getInstance());
        setResult(RESULT_OK);
        StateActivity.this.finish();
    }

    /**
     * Row kind and adapter position of the row last opened for editing. They are set in
     * onNextClick and read when the edit result returns.
     */
    private int moreGestationState;
    private int moreIndex;

    /**
     * Sends the baby's birthday, id, name and gender, plus the user's createTime as mom_birthday.
     * On success sortOrder becomes 2 and selectedId becomes the baby's id, so initData would check
     * this baby's row the next time the screen opens. Cached babies with the same id take the
     * values that were sent.
     */
    private void switchToBabyBirth(final BabyInfo baby) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("baby_birthday", baby.birthday));
        params.add(new HttpParam("baby_id", baby.id));
        params.add(new HttpParam("baby_name", baby.name));
        params.add(new HttpParam("gender", baby.gender));
        params.add(new HttpParam("mom_birthday", UserInfo.getInstance().createTime));

        ApiClient.send(ApiUrls.switchToBabyBirthedUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    if (response.optBoolean("success")) {
                        UserInfo.getInstance().sortOrder = 2;
                        UserInfo.getInstance().selectedId = baby.id;
                        for (BabyInfo b : UserInfo.getInstance().addresses) {
                            if (b.id.equals(baby.id)) {
                                b.birthday = baby.birthday;
                                b.gender = baby.gender;
                                b.name = baby.name;
                            }
                        }
                        onSaveSuccess();
                    } else {
                        if (!AppUtils.isEmptyOrNull(response.optString("msg"))) {
                            DialogUtils.showToast(StateActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(params).toString(), true);
    }

    /**
     * Row 1's date is the due date, and 0 means it is unset. In that case the user is told to set
     * it and nothing is sent. The check runs before the loading dialog appears, so this early
     * return leaves no dialog open. On success sortOrder becomes 1 and updateTime becomes the due
     * date, the same field initData reads for row 1.
     */
    private void switchToPregnant() {
        final long dueDate = ((LogEntry) stateAdapter.getItem(1)).timeMillis;
        if (dueDate == 0) {
            DialogUtils.showToast(this, R.string.please_set_due_date, Toast.LENGTH_SHORT);
            return;
        }

        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ApiClient.send(ApiUrls.switchToPregnantingUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    if (response.optBoolean("success")) {
                        UserInfo.getInstance().sortOrder = 1;
                        UserInfo.getInstance().updateTime = dueDate;
                        onSaveSuccess();
                    } else {
                        if (!AppUtils.isEmptyOrNull(response.optString("msg"))) {
                            DialogUtils.showToast(StateActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("expected_date", dueDate)).toString(), true);
    }

    /**
     * Sends row 0's date as last_menstrual_date. On success sortOrder becomes 0 and expireTime
     * takes row 0's date, which is the field initData reads for row 0, so the new date appears
     * when the screen reopens.
     */
    private void switchToPrepare() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);

        ApiClient.send(ApiUrls.switchToPrepareUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    if (response.optBoolean("success")) {
                        UserInfo.getInstance().sortOrder = 0;
                        UserInfo.getInstance().expireTime = ((LogEntry) stateAdapter.getItem(0)).timeMillis;
                        onSaveSuccess();
                    } else {
                        if (!AppUtils.isEmptyOrNull(response.optString("msg"))) {
                            DialogUtils.showToast(StateActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(StateActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("last_menstrual_date", ((LogEntry) stateAdapter.getItem(0)).timeMillis)).toString(), true);
    }

    /**
     * Only RESULT_OK replies are used. An add result creates the baby on the server at once. An
     * edit result changes only the in-memory row picked by moreGestationState: rows 0 and 1 take
     * intent_edit_data as the new date, or 0 if it is absent, and a baby row takes name, birthday
     * and gender from the returned baby. Nothing is sent until the user leaves, and setting
     * babyChanged makes that exit path save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_BABY) {
            if (resultCode == RESULT_OK) {
                BabyInfo baby = data.getParcelableExtra("intent_baby_info");
                createBaby(baby);
            }
        } else if (requestCode == REQUEST_CODE_EDIT) {
            if (resultCode == RESULT_OK) {
                babyChanged = true;
                LogEntry entry = null;
                if (moreGestationState == 0) {
                    entry = (LogEntry) stateAdapter.getItem(0);
                    entry.timeMillis = data.getLongExtra("intent_edit_data", 0);
                } else if (moreGestationState == 1) {
                    entry = (LogEntry) stateAdapter.getItem(1);
                    entry.timeMillis = data.getLongExtra("intent_edit_data", 0);
                } else {
                    BabyInfo baby = data.getParcelableExtra("intent_baby_info");
                    entry = (LogEntry) stateAdapter.getItem(moreIndex);
                    entry.name = baby.name;
                    entry.timeMillis = baby.birthday;
                    entry.gender = baby.gender;
                }
                // Redraws all rows, since the edited row may be at any position.
                stateAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With unsaved changes, asks whether to save. Save runs the same per-row switch logic as the
     * title bar, and give up closes without sending anything. The prompt is cancelled before the
     * request, which then shows its own loading dialog.
     */
    @Override
    public void onBackPressed() {
        if (babyChanged || stateAdapter.getCheckedPosition() != curIndex) {
            DialogUtils.showBaseDialog(this, getString(R.string.tips),
                    getString(R.string.is_forgive_cur_setting),
                    getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            if (stateAdapter.getCheckedPosition() == 0) {
                                switchToPrepare();
                            } else if (stateAdapter.getCheckedPosition() == 1) {
                                switchToPregnant();
                            } else {
                                BabyInfo baby = UserInfo.getInstance().addresses.get(stateAdapter.getCheckedPosition() - 2);
                                LogEntry logEntry = (LogEntry) stateAdapter.getItem(stateAdapter.getCheckedPosition());
                                baby.name = logEntry.name;
                                baby.gender = logEntry.gender;
                                if (logEntry.timeMillis != 0) {
                                    baby.birthday = logEntry.timeMillis;
                                }
                                switchToBabyBirth(baby);
                            }
                        }
                    }, getString(R.string.give_up), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            StateActivity.this.finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * initView must run first because it sets the content view and creates stateAdapter, which
     * initData fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

}
