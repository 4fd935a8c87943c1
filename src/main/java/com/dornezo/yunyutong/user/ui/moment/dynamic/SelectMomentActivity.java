/*
 * Lets the user pick circles from two lists and follow all the picked ones in one request. The
 * hot-follow list flows in wrapped lines, and the guess-you-like list is a four-column grid. Both
 * adapters report check changes into listId, refresh() restyles the finish button from its size,
 * and the finish click sends listId once it holds at least four ids. Both lists are fetched when
 * the view is built, and the grid is fetched again on each batch-replace click. A successful
 * follow ends the screen with RESULT_OK.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;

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

public class SelectMomentActivity extends BaseActivity {

    private RecyclerView rvHotFollow;
    private RecyclerView rvGuessYouLike;
    private TextView tvSelectFinish;
    private TextView tvReplaceBatch;
    private ImageView ivClose;
    private HotFollowAdapter hotFollowAdapter;
    private GuessYouLikeAdapter guessYouLikeAdapter;

    /**
     * Ids checked in either list, in check order. This list is the body of the follow request, and
     * its size alone gates the finish button. Replacing the grid batch does not clear it, so ids
     * checked in an earlier batch stay here.
     */
    private List<Integer> listId = new ArrayList<>();

    private void initView() {
        // The content must be set first, since every findViewById below looks in this layout.
        setContentView(R.layout.activity_select_moment);

        TextView tvHotFollow = findViewById(R.id.tvHotFollow);
        TextView tvGuessYouLike = findViewById(R.id.tvGuessYouLike);
        tvHotFollow.getPaint().setFakeBoldText(true);
        tvGuessYouLike.getPaint().setFakeBoldText(true);

        rvHotFollow = findViewById(R.id.rvHotFollow);
        rvGuessYouLike = findViewById(R.id.rvGuessYouLike);
        tvSelectFinish = findViewById(R.id.tvSelectFinish);
        tvReplaceBatch = findViewById(R.id.tvReplaceBatch);
        ivClose = findViewById(R.id.ivClose);
        // Closes through the back-press path, so this path does not reach the setResult(RESULT_OK)
        // call in requestFollow.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectMomentActivity.this.onBackPressed();
            }
        });

        hotFollowAdapter = new HotFollowAdapter(SelectMomentActivity.this);
        guessYouLikeAdapter = new GuessYouLikeAdapter(SelectMomentActivity.this);
        tvSelectFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks with fewer than four ids do nothing, and refresh() has already dimmed the
                // button to show this. For example, a tap with three ids checked is ignored, and a
                // tap with four sends the batch follow.
                if (listId.size() >= 4) {
                    requestFollow();
                }
            }
        });
        tvReplaceBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestGuessYouLike();
            }
        });
        // Adds the id on check and, on uncheck, removes entries equal to it. The == compares
        // values because the Integer from get() is unboxed, and remove(i) removes by index because
        // i is an int.
        hotFollowAdapter.setOnCheckChangeListener(new HotFollowAdapter.OnCheckChangeListener() {
            @Override
            public void onChecked(int id, boolean checked) {
                if (checked) {
                    listId.add(id);
                } else {
                    for (int i = 0; i < listId.size(); i++) {
                        if (listId.get(i) == id) {
                            listId.remove(i);
                        }
                    }
                }
                // Restyles the button after every change so its label and alpha match the new
                // count.
                refresh();
            }
        });
        // Uses the same bookkeeping as the hot-follow listener and writes into the same listId, so
        // both lists count toward the four-id minimum.
        guessYouLikeAdapter.setOnCheckChangeListener(new GuessYouLikeAdapter.OnCheckChangeListener() {
            @Override
            public void onChecked(int id, boolean checked) {
                if (checked) {
                    listId.add(id);
                } else {
                    for (int i = 0; i < listId.size(); i++) {
                        if (listId.get(i) == id) {
                            listId.remove(i);
                        }
                    }
                }
                refresh();
            }
        });
        rvHotFollow.setAdapter(hotFollowAdapter);
        rvGuessYouLike.setAdapter(guessYouLikeAdapter);

        // Hot-follow items are laid out by AutoLineLayoutManager, with auto-measure enabled before
        // it is attached.
        AutoLineLayoutManager autoLineLayoutManager = new AutoLineLayoutManager();
        autoLineLayoutManager.setAutoMeasureEnabled(true);
        rvHotFollow.setLayoutManager(autoLineLayoutManager);
        // Leaves 10dp to the right of and 15dp below each hot-follow item, converted to pixels for
        // the screen density on each call.
        rvHotFollow.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = AppUtils.dpToPx(SelectMomentActivity.this, 10);
                outRect.bottom = AppUtils.dpToPx(SelectMomentActivity.this, 15);
            }
        });
        // Guess-you-like items fill a vertical grid four across.
        rvGuessYouLike.setLayoutManager(new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false));
        // Both lists load asynchronously, so their rows arrive after this method returns.
        requestHotFollow();
        requestGuessYouLike();
        // listId is still empty here, so this sets the dimmed at-least-four label before anything
        // is checked.
        refresh();
    }

    /**
     * Below four ids the button shows the at-least-four text at half opacity, and from four on it
     * shows the finish text fully opaque. For example, 3 ids give alpha 0.5 and 4 ids give alpha
     * 1.
     */
    private void refresh() {
        if (listId.size() < 4) {
            tvSelectFinish.setText(R.string.select_at_least_4);
            tvSelectFinish.setAlpha(0.5f);
        } else {
            tvSelectFinish.setText(R.string.select_finish);
            tvSelectFinish.setAlpha(1);
        }
    }

    /**
     * Posts listId as the "ids" parameter behind a loading dialog. A response with success true
     * returns RESULT_OK and closes the screen. Otherwise the server's msg is toasted, or the
     * time-out text when msg is empty or the body fails to parse.
     */
    private void requestFollow() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.dynamicFollowCircleBatchUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new LenientJsonObject(data);
                    if (obj.optBoolean("success")) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            DialogUtils.showToast(SelectMomentActivity.this, obj.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every parse outcome, so the dialog closes whether the follow
                    // succeeded, was rejected or failed to parse.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                // On a network failure the dialog is closed here, because the finally block above
                // covers only onSuccess.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("ids", listId)).toString(), true);
    }

    /**
     * Fetches a batch for the grid and swaps it in with reset(), so each batch-replace click shows
     * a new set instead of appending. Each item carries circle_id, circle_name and pic_url. A
     * missing data array leaves the grid as it was.
     */
    private void requestGuessYouLike() {
        ApiClient.send(ApiUrls.dynamicIndexGuessLikeUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new LenientJsonObject(data);
                    if (obj.optBoolean("success")) {
                        JSONArray array = obj.optJSONArray("data");
                        if (array != null) {
                            List<MomentModel> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                MomentModel momentModel = new MomentModel();
                                momentModel.setId(item.optInt("circle_id"));
                                momentModel.setName(item.optString("circle_name"));
                                momentModel.setImage(item.optString("pic_url"));
                                list.add(momentModel);
                            }
                            guessYouLikeAdapter.reset(list);
                        }
                    } else {
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            DialogUtils.showToast(SelectMomentActivity.this, obj.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            // A failed request leaves the grid unchanged and shows no message.
            @Override
            public void onFailure(Throwable throwable, String errorResponse) {

            }
        }, new RequestParams().toString(), true);
    }

    /**
     * Fetches the hot list once, from initView, and appends it with addAll. Unlike grid items, its
     * items get an id and a name but no image.
     */
    private void requestHotFollow() {
        ApiClient.send(ApiUrls.dynamicIndexHotFollowUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new LenientJsonObject(data);
                    if (obj.optBoolean("success")) {
                        JSONArray array = obj.optJSONArray("data");
                        if (array != null) {
                            List<MomentModel> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                MomentModel momentModel = new MomentModel();
                                momentModel.setId(item.optInt("circle_id"));
                                momentModel.setName(item.optString("circle_name"));
                                list.add(momentModel);
                            }
                            hotFollowAdapter.addAll(list);
                        }
                    } else {
                        if (!TextUtils.isEmpty(obj.optString("msg"))) {
                            DialogUtils.showToast(SelectMomentActivity.this, obj.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SelectMomentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {

            }
        }, new RequestParams().toString(), true);
    }

    /**
     * The status bar settings are applied before initView builds the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTrans();
        setStatusBarColor(true);
        initView();
    }
}
