/*
 * Shows a paged list of growth diary entries for the user's baby and lets the user add or delete
 * entries. On create it first asks the server whether a baby record exists. If one does, it loads
 * page one of the diary; if not, it opens a date picker whose choice creates the record.
 * requestDiary fills the adapter and switches the screen between a list view and an empty view
 * with a large camera button; pull-to-refresh, load-more, the create screen's result and delete
 * all feed back into that view state. The curPage counter, the hasBaby flag and a single loading
 * dialog are the state these calls share.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.growth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class GrowthDiaryActivity extends BaseActivity {
    private View layoutMessage;
    private ImageView ivBg;
    private ImageView ivCamera;
    private GrowthDiaryAdapter mAdapter;
    private RefreshLayout refreshLayout;
    private RecyclerView rvMessage;
    private View viewDivider;
    private ImageView ivTitleCamera;

    /**
     * Request code used when opening CreateDiaryActivity; onActivityResult reloads the list only
     * for a result with this code and RESULT_OK.
     */
    private int REQUEST_CODE_CREATE_DIARY = 6101;

    /**
     * Set only from server replies in requestBabyInfo and requestCreateBaby. The empty-state
     * camera button reads it to choose between opening the create screen and first asking for the
     * baby's birth date.
     */
    private boolean hasBaby = false;

    private void initView() {
        setContentView(R.layout.activity_growth_diary);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layoutMessage = findViewById(R.id.layoutMessage);
        ivBg = (ImageView) findViewById(R.id.ivBg);
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        rvMessage = (RecyclerView) findViewById(R.id.rvMessage);
        viewDivider = findViewById(R.id.viewDivider);
        ivTitleCamera = (ImageView) findViewById(R.id.ivTitleCamera);

        viewDivider.setBackgroundColor(getResources().getColor(R.color.white));

        mAdapter = new GrowthDiaryAdapter(this);
        mAdapter.setOnMoreItemClickListener(new GrowthDiaryAdapter.OnMoreItemClickListener() {
            @Override
            public void onMore(int position) {
                // A fresh bottom sheet is built on each tap. position is the adapter position
                // captured when the row was bound, and the delete handler reads the model at that
                // position when tapped.
                View view = LayoutInflater.from(GrowthDiaryActivity.this).inflate(R.layout.dialog_growth_diary, null, false);
                BottomCustomDialog dialog = new BottomCustomDialog(GrowthDiaryActivity.this, view);
                view.findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GrowthDiaryModel model = (GrowthDiaryModel) mAdapter.getItem(position);
                        requestDelete(model.getId(), position);
                        dialog.cancel();
                    }
                });
                view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        rvMessage.setAdapter(mAdapter);
        rvMessage.setLayoutManager(new LinearLayoutManager(rvMessage.getContext(), LinearLayoutManager.VERTICAL, false));
        rvMessage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // First row gets 15dp above it, the last row 15dp below, every other row 10dp
                // below, and all rows 16dp on each side; with three rows the vertical gaps read
                // 15, 10, 10, 15.
                if (rvMessage.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(GrowthDiaryActivity.this, 15);
                }

                if (rvMessage.getChildAdapterPosition(view) == mAdapter.getItemCount() - 1) {
                    outRect.bottom = AppUtils.dpToPx(GrowthDiaryActivity.this, 15);
                } else {
                    outRect.bottom = AppUtils.dpToPx(GrowthDiaryActivity.this, 10);
                }
                outRect.left = AppUtils.dpToPx(GrowthDiaryActivity.this, 16);
                outRect.right = AppUtils.dpToPx(GrowthDiaryActivity.this, 16);
            }
        });

        // Pull-to-refresh restarts from page one and replaces the list.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                requestDiary(false);
            }
        });

        // Load-more appends the page held in curPage, which the last successful load has already
        // advanced.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                requestDiary(true);
            }
        });

        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button shows only in the empty state. Without a baby record the user picks
                // a birth date first; that creates the record but does not open the create screen
                // by itself.
                if (hasBaby) {
                    launch(GrowthDiaryActivity.this, CreateDiaryActivity.class, REQUEST_CODE_CREATE_DIARY);
                } else {
                    showSelectDialog();
                }

            }
        });

        // Unlike the empty-state button, this one opens the create screen without looking at
        // hasBaby; it is made visible only when the list holds entries.
        ivTitleCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch(GrowthDiaryActivity.this, CreateDiaryActivity.class, REQUEST_CODE_CREATE_DIARY);
            }
        });
    }

    /**
     * Shows the loading dialog and asks the server for the current user's baby record. A non-null
     * data object sets hasBaby and hands off to requestDiary, which keeps the dialog up and closes
     * it when the page arrives. A missing one clears hasBaby, closes the dialog and opens the
     * birth-date picker. Server errors, unparsable JSON and network failure each toast the server
     * message or the timeout text, then close the dialog.
     */
    private void requestBabyInfo() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.babySelectByUserIdUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                // Replies that arrive after the activity started finishing are dropped, so no
                // toast or picker appears on a closing screen.
                if (isFinishing()) return;
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        if (jsonObject.optJSONObject("data") != null) {
                            hasBaby = true;
                            requestDiary(false);
                        } else {
                            hasBaby = false;
                            DialogUtils.cancelLoadingDialog();
                            showSelectDialog();
                        }
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(GrowthDiaryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) return;
                DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Sends the chosen birthday to create the baby record and sets hasBaby on success. The list is
     * not reloaded here, so the user still taps the camera button to write the first entry. The
     * finally block closes the loading dialog whether or not the reply parses.
     */
    private void requestCreateBaby(long birthday) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.babyCreateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (isFinishing()) return;
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        hasBaby = true;
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(GrowthDiaryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) return;
                DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(birthday, true).toString(), true);
    }

    /**
     * Deletes entry id on the server and, only on success, removes the row at position from the
     * adapter. When that leaves the list empty, it switches to the same empty state requestDiary
     * uses: load-more disabled and the title camera swapped for the large one.
     */
    private void requestDelete(int id, int position) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.growthDiaryDeleteUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (isFinishing()) return;
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        mAdapter.remove(position);
                        if (mAdapter.getItemCount() == 0) {
                            refreshLayout.setEnableLoadMore(false);
                            layoutMessage.setVisibility(View.GONE);
                            ivBg.setVisibility(View.VISIBLE);
                            ivCamera.setVisibility(View.VISIBLE);
                            ivTitleCamera.setVisibility(View.GONE);
                        }
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(GrowthDiaryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isFinishing()) return;
                DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(id, true).toString(), true);
    }

    /**
     * Loads one page of entries. With isAdd false, curPage resets to 1 and the result replaces the
     * list; with isAdd true, the page held in curPage is appended. The page number is read when
     * the request is built, and curPage only moves after a reply whose data has a records array.
     */
    private void requestDiary(boolean isAdd) {
        if (!isAdd) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.growthDiaryPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // This return sits inside try, so the finally block still closes the loading
                    // dialog for a finishing activity.
                    if (isFinishing()) return;
                    JSONObject jsonObject = new LenientJsonObject(content);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        if (dataJson != null) {
                            JSONArray recordArray = dataJson.optJSONArray("records");
                            if (recordArray != null) {
                                List<GrowthDiaryModel> list = new ArrayList<>();
                                for (int i = 0; i < recordArray.length(); i++) {
                                    // Each record becomes a model. The images array is copied into
                                    // a string list only when present; otherwise listImage stays
                                    // null, which the adapter treats as no images.
                                    JSONObject record = recordArray.optJSONObject(i);
                                    GrowthDiaryModel model = new GrowthDiaryModel();
                                    model.setId(record.optInt("id"));
                                    model.setContent(record.optString("content"));
                                    model.setRecordTime(record.optLong("record_time"));
                                    model.setRecordTimeStr(record.optString("record_time_str"));

                                    JSONArray imageArray = record.optJSONArray("images");
                                    if (imageArray != null) {
                                        List<String> images = new ArrayList<>();
                                        for (int j = 0; j < imageArray.length(); j++) {
                                            images.add(imageArray.optString(j));
                                        }
                                        model.setListImage(images);
                                    }

                                    list.add(model);
                                }
                                if (isAdd) {
                                    mAdapter.addAll(list);
                                } else {
                                    mAdapter.reset(list);
                                }

                                // Example: with pages 3, the first load runs with curPage 1, sets
                                // no-more-data false and moves to 2. The third load sees 3 >= 3,
                                // sets no-more-data and moves to 4. A reply with pages 0 or
                                // missing marks no more data at once.
                                if (curPage >= dataJson.optInt("pages")) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    refreshLayout.setNoMoreData(false);
                                }
                                curPage++;
                            }

                            // The view state follows the adapter's total count, not this page's
                            // size, so an empty later page keeps the list shown.
                            if (mAdapter.getItemCount() == 0) {
                                refreshLayout.setEnableLoadMore(false);
                                layoutMessage.setVisibility(View.GONE);
                                ivBg.setVisibility(View.VISIBLE);
                                ivCamera.setVisibility(View.VISIBLE);
                                ivTitleCamera.setVisibility(View.GONE);
                            } else {
                                refreshLayout.setEnableLoadMore(true);
                                layoutMessage.setVisibility(View.VISIBLE);
                                ivBg.setVisibility(View.GONE);
                                ivCamera.setVisibility(View.GONE);
                                ivTitleCamera.setVisibility(View.VISIBLE);
                            }
                        }
                        // Both finish calls run again here so the spinners also stop when data is
                        // null.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        // Passing false tells the refresh layout the refresh or load failed.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(GrowthDiaryActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                    DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
                DialogUtils.showToast(GrowthDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(
                new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize)
        ).toString(), true);
    }

    /**
     * The picked birthday goes straight to requestCreateBaby, under the baby birth date title.
     */
    private void showSelectDialog() {
        DatePickerDialog dateDialog = new DatePickerDialog(GrowthDiaryActivity.this, new DatePickerDialog.OnSelectListener() {
            @Override
            public void onSelect(long birthday) {
                requestCreateBaby(birthday);
            }
        }, getString(R.string.baby_birth_date));
        dateDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved entry reloads the list from page one behind a loading dialog, which requestDiary
        // closes when it finishes.
        if (requestCode == REQUEST_CODE_CREATE_DIARY && resultCode == Activity.RESULT_OK) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
            requestDiary(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageSize must be set before requestBabyInfo can lead to requestDiary, which sends it as
        // the page size of every request.
        pageSize = 15;
        initView();
        requestBabyInfo();
    }
}
