/*
 * Loads the renewal packages offered for a guard service from the server, lists them, and
 * remembers which one the user picks. newInstance puts the DetailRecord into the arguments, and
 * onCreateView reads it, fills the summary texts, sets up the list, and then posts the package
 * request. On a successful reply, each entry of data becomes a ComboRecycleItem in
 * mRecycleViewItemData, the same list instance the adapter holds, and either the list or the
 * empty-data label is shown. A selection goes through onComboSelected, which stores the package id
 * for getCurComboId and highlights the row.
 */
package com.dornezo.yunyutong.user.ui.guardservice.fragment;

import util.TextBuilder;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;
import app.model.DetailRecord;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guard.GuardRefreshClickListener;

import util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenewServiceFragment extends Fragment {
    private ComboRecycleAdapter mRecycleAdapter;
    private RecyclerView mRecycleView;

    private DetailRecord mServiceModel;
    /**
     * Id of the chosen package. It stays -1 until onComboSelected runs, so getCurComboId returns
     * -1 when nothing was picked.
     */
    private Integer rentPkgId = -1;
    private TextView isEmptyData;


    /**
     * This list is final and shared by reference with the adapter, so items added here are what
     * the adapter reads once it is notified.
     */
    private final List<ComboRecycleItem> mRecycleViewItemData = new ArrayList<>();

    private void initRecycleView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecycleView.setLayoutManager(layoutManager);
        mRecycleAdapter = new ComboRecycleAdapter(mRecycleViewItemData, getActivity());
        mRecycleView.setAdapter(mRecycleAdapter);

        // Row clicks go to a GuardRefreshClickListener built around this fragment rather than
        // being handled inline.
        mRecycleAdapter.setOnRecyclerItemClickListener(new GuardRefreshClickListener(this));

    }

    /**
     * position must be a valid index into mRecycleViewItemData, or get throws
     * IndexOutOfBoundsException. For example, picking the second row whose id is 7 sets rentPkgId
     * to 7, and setChoosePosition(1) highlights that row.
     */
    public void onComboSelected(int position) {
        ComboRecycleItem item = mRecycleViewItemData.get(position);
        rentPkgId = item.getId();
        mRecycleAdapter.setChoosePosition(position);
    }

    public RenewServiceFragment() {
        // Required empty public constructor
    }

    public static RenewServiceFragment newInstance(DetailRecord model) {
        RenewServiceFragment fragment = new RenewServiceFragment();
        Bundle args = new Bundle();
        args.putParcelable("model", model);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The request body is built from the model's title, and the callback updates the list and
     * views directly.
     */
    private void requestUpgradePkist() {
        //加入一些post请求参数
        String body = new RequestParams(mServiceModel.title, true).toString();

        ApiClient.send(ApiUrls.serviceUpgradePkgListUrl, new MainLooperHandler(){
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    // A false or absent success flag takes the else branch, which shows the
                    // server's msg when it is non-empty and the time_out string otherwise.
                    if (response.optBoolean("success")) {
                        // 将data 转换成 JSONArray
                        JSONArray array = response.optJSONArray("data");
                        if(array != null){
                            Log.i(RenewServiceFragment.class.getName(), array.toString());
                        }else{
                            Log.i(RenewServiceFragment.class.getName(), "");
                        }
                        // An absent or empty data array counts as no packages, so the isEmptyData
                        // label is shown in place of the list.
                        if(array !=null && array.length() >0) {

                            for(int i=0 ; i < array.length() ; i++){
                                // A non-object entry makes getJSONObject throw. The catch below
                                // only prints the trace, so the list and the empty label keep
                                // their current visibility.
                                JSONObject obj = array.getJSONObject(i);
                                ComboRecycleItem item = new ComboRecycleItem();
                                // Fields are read with the opt getters rather than the throwing
                                // get ones.
                                item.setDay(obj.optInt("days"));
                                item.setTitle(obj.optString("name"));
                                item.setPrice(obj.optDouble("price"));
                                item.setId(obj.optInt("id"));
                                mRecycleViewItemData.add(item);
                            }


                            // Items have only been added to the shared list so far, and
                            // refreshLayout is what makes the adapter rebind them.
                            refreshLayout();
                            mRecycleView.setVisibility(View.VISIBLE);
                            isEmptyData.setVisibility(View.GONE);
                        }else{
                            mRecycleView.setVisibility(View.GONE);
                            isEmptyData.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!TextUtils.isEmpty(response.optString("msg"))) {
                            DialogUtils.showToast(getActivity(), response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getActivity(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, body, true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_renew_service, container, false);

        mRecycleView = view.findViewById(R.id.layoutComboService);

        TextView tvServiceTitle = view.findViewById(R.id.tvServiceTitle);
        isEmptyData = view.findViewById(R.id.isEmptyData);
        TextView tvServiceData = view.findViewById(R.id.tvServiceData);

        if (getArguments() != null) {
            mServiceModel = getArguments().getParcelable("model");

            tvServiceTitle.getPaint().setFakeBoldText(true);
            tvServiceTitle.setText(mServiceModel.hospitalName + getString(R.string.guard_service));

            tvServiceData.setText("");
            tvServiceData.append(getString(R.string.service_rest_days_));
            SpannableString ss = mServiceModel.kind < 0 ?
                    new SpannableString("0") : new SpannableString(TextBuilder.newStringBuilder("").append(mServiceModel.kind).toString());
            tvServiceData.append(ss);
            tvServiceData.append("天　");
            tvServiceData.append(getString(R.string.reback_date_) + DateUtils.formatDateTime(mServiceModel.expireTime, "yyyy-MM-dd"));

            // The adapter must exist before the request is sent, because the success callback
            // calls refreshLayout on it.
            initRecycleView();
            // 加载数据
            requestUpgradePkist();
        }

        return view;
    }
    private void refreshLayout(){
        // setComboList gets the same list instance the adapter already holds, so the notify call
        // is what actually redraws the rows.
        mRecycleAdapter.setComboList(mRecycleViewItemData);
        mRecycleAdapter.notifyDataSetChanged();
    }

    public Integer getCurComboId() { 
        return rentPkgId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
