/*
 * Shows a weight summary and a paged list of weight records inside WeightRecordActivity, which
 * makes every network call for it. The activity pushes summary values in through setUserWeightInfo
 * and record pages through reset or add. The fragment asks the activity for pages, first when its
 * view is built and then on each load-more. Tapping a row opens a bottom sheet whose modify and
 * delete actions call the activity's createWeight and deleteRecord. Summary values are kept in
 * fields, so values that arrive before the views exist are drawn later by refreshView.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.weight;

import util.TextBuilder;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import app.model.Metrics;
import util.SpanUtils;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;

import java.util.List;

public class WeightListFragment extends BaseFragment {

    /**
     * Set by casting getActivity() in onCreate, so attaching this fragment to any other activity
     * throws ClassCastException there.
     */
    private WeightRecordActivity activity;

    /**
     * Kept after the first inflation so that a repeat onCreateView returns the same tree without
     * binding views, listeners or the adapter again.
     */
    private View rootView;

    private RefreshLayout refreshLayout;

    private NoScrollRecyclerView rvWeight;

    private WeightAdapter weightAdapter;

    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvBMI;
    private TextView tvIncreaseRange;

    /**
     * Stored by setUserWeightInfo and read by refreshView; an empty weight means no summary has
     * arrived yet.
     */
    private String weight = "";
    private String height = "";
    private String bmi = "";
    private String increaseMin = "";
    private String increaseMax = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {

    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        activity = (WeightRecordActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // A repeat call also skips the initial list request and the refreshView call below.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_weight_record, container, false);

        tvWeight  = rootView.findViewById(R.id.tvWeight);
        tvHeight  = rootView.findViewById(R.id.tvHeight);
        tvBMI = rootView.findViewById(R.id.tvBMI);

        rvWeight = rootView.findViewById(R.id.rvWeight);
        tvIncreaseRange = rootView.findViewById(R.id.tvIncreaseRange);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh is turned off, so this layout is used only for load-more paging.
        refreshLayout.setEnableRefresh(false);

        tvHeight.getPaint().setFakeBoldText(true);
        tvBMI.getPaint().setFakeBoldText(true);

        weightAdapter = new WeightAdapter(getContext());
        rvWeight.setAdapter(weightAdapter);
        rvWeight.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // First page request: false makes the activity reset curPage to 1 and replace the adapter
        // contents through reset.
        activity.requestWeightList(refreshLayout, false);

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more passes true, so the activity keeps its page counter and appends the
                // result through add.
                activity.requestWeightList(refreshLayout, true);
            }
        });

        weightAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(final int position) {
                // A new sheet and view are built on each tap, and each button's listener captures
                // this tap's position.
                View view = LayoutInflater.from(getContext()).inflate(
                        R.layout.dialog_weight_more, null, false);

                final BottomCustomDialog dialog = new BottomCustomDialog(getContext(), view);

                view.findViewById(R.id.tvModify).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Metrics record = (Metrics) weightAdapter.getItem(position);
                        // Passing the record id (held in id) makes the submit send an "id",
                        // so this edits that record rather than creating a new one.
                        activity.createWeight(record.weight, record.recordDate, record.id);
                        dialog.cancel();
                    }
                });
                view.findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Metrics record = (Metrics) weightAdapter.getItem(position);
                        // The sheet closes before the request starts; deleteRecord shows its own
                        // loading dialog and reloads both tabs on success.
                        dialog.cancel();
                        activity.deleteRecord(record.id);
                    }
                });
                view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });
        // Draws any summary that setUserWeightInfo stored before these views existed.
        refreshView();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshView() {
        // Without a weight nothing is drawn, and height, BMI and range keep their inflated text.
        if (AppUtils.isEmptyOrNull(weight)) return;
        SpannableString spannableString = new SpannableString(weight);
        SpanUtils.setForegroundColor(spannableString, getResources().getColor(R.color.colorFirstTitle));
        tvWeight.setText(spannableString);

        // The unit suffix is appended after the number as a separately styled span at size 17.
        spannableString = new SpannableString("kg");
        SpanUtils.setTextStyle(spannableString, getResources().getColor(R.color.colorFirstTitle), getContext(), 17, false, null);
        tvWeight.append(spannableString);

        tvHeight.setText(height);
        tvBMI.setText(bmi);

        // The label is set again first, so repeated refreshes don't stack one appended range after
        // another.
        tvIncreaseRange.setText(R.string.suggest_increase_range);
        // The range is appended in pink only when both ends are non-empty; otherwise only the
        // label shows.
        if (!AppUtils.isEmptyOrNull(increaseMin) && !AppUtils.isEmptyOrNull(increaseMax)) {
            String increase = TextBuilder.appendAndBuild(TextBuilder.newStringBuilder(" ")
                    .append(increaseMin)
                    .append("~"), increaseMax, "kg");
            spannableString = new SpannableString(increase);
            SpanUtils.setForegroundColor(spannableString, getResources().getColor(R.color.pink));
            tvIncreaseRange.append(spannableString);
        }
    }

    /**
     * The activity calls this when summary info arrives; storing before drawing keeps values that
     * arrive before onCreateView.
     */
    public void setUserWeightInfo(String weight, String height, String bmi,
                                  String increaseMin, String increaseMax) {
        this.weight = weight;
        this.height = height;
        this.bmi = bmi;

        this.increaseMin = increaseMin;
        this.increaseMax = increaseMax;

        // tvIncreaseRange is null until onCreateView has run, and onCreateView then draws the
        // stored values itself.
        if (tvIncreaseRange != null)
            refreshView();
    }

    public void refresh() {
        // Reloads from page 1; the activity calls this after a create, edit or delete succeeds.
        activity.requestWeightList(refreshLayout, false);
    }

    public void reset(List<Metrics> weightList) {
        // Replaces the list with a first page.
        weightAdapter.reset(weightList);
    }

    public void add(List<Metrics> weightList) {
        // Appends a later page after the items already shown.
        weightAdapter.addAll(weightList);
    }
}
