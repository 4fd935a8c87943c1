/*
 * Shows a guard service's current state and lets the user choose how many days to renew,
 * previewing the new expiry date as the count changes. newInstance stores the DetailRecord in the
 * arguments bundle, and onCreateView reads it back and fills the summary texts. It also caps the
 * picker at the model's rotation value and wires the picker so each change reruns
 * refreshRenewDate. The host reads the chosen count through getPickServiceDays.
 */
package com.dornezo.yunyutong.user.ui.guardservice.fragment;

import util.TextBuilder;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model.DetailRecord;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.NumPicker;

import java.util.Calendar;
import java.util.Date;

import util.DateUtils;
import util.SpanUtils;

public class RenewCountFragment extends Fragment {

    private View mLayoutView;
    private TextView tvRenewDate;
    private DetailRecord mServiceModel;

    private NumPicker pickServiceDays;

    public RenewCountFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the model through arguments rather than a constructor lets the framework recreate
     * the fragment with the same data.
     */
    public static RenewCountFragment newInstance(DetailRecord model) {
        RenewCountFragment fragment = new RenewCountFragment();
        Bundle args = new Bundle();
        args.putParcelable("model", model);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the picked day count to expireTime with Calendar, which rolls the month and year over:
     * five days after the 28th of a 30-day month gives the 3rd of the next month. The label text
     * is reset first and the pink date is then appended, so repeated calls replace the text rather
     * than pile it up.
     */
    private void refreshRenewDate(){
        tvRenewDate.setText(getString(R.string.after_renew_date));
        Date date = new Date(mServiceModel.expireTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, pickServiceDays.getNum());
        Date newDate = calendar.getTime();
        SpannableString s = new SpannableString(DateUtils.formatDateTime(newDate.getTime(), "yyyy-MM-dd"));
        int color = getResources().getColor(R.color.pink);
        SpanUtils.setForegroundColor(s, color);
        tvRenewDate.append(s);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_renew_count, container, false);

        mLayoutView = view.findViewById(R.id.layoutService);

        TextView tvServiceTitle = view.findViewById(R.id.tvServiceTitle);
        TextView tvServiceData = view.findViewById(R.id.tvServiceData);
        TextView tvServiceMoney = view.findViewById(R.id.tvServiceMoney);
        // ------- 关键控件
        pickServiceDays = view.findViewById(R.id.pickServiceDays);

        tvRenewDate = view.findViewById(R.id.tvRenewDate);

        // Without arguments, mServiceModel stays null and the summary, the picker listener and the
        // preview are never set up.
        if (getArguments() != null) {
            mServiceModel = getArguments().getParcelable("model");

            tvServiceTitle.getPaint().setFakeBoldText(true);
            tvServiceTitle.setText(mServiceModel.hospitalName + getString(R.string.guard_service));

            tvServiceData.setText("");
            tvServiceData.append(getString(R.string.service_rest_days_));
            // A negative kind is displayed as 0 instead of the raw value.
            SpannableString ss = mServiceModel.kind < 0 ?
                    new SpannableString("0") : new SpannableString(TextBuilder.newStringBuilder("").append(mServiceModel.kind).toString());
            tvServiceData.append(ss);
            tvServiceData.append("天　");
            tvServiceData.append(getString(R.string.reback_date_) + DateUtils.formatDateTime(mServiceModel.expireTime, "yyyy-MM-dd"));

            tvServiceMoney.setText(mServiceModel.padY + "元/天");

            pickServiceDays.setOnNumChangedListener(new NumPicker.OnNumChangeListener() {
                @Override
                public void onMax() {
                    DialogUtils.showToast(getActivity(),
                            getString(R.string.max_renew_days, mServiceModel.rotation), Toast.LENGTH_SHORT);
                }

                @Override
                public void onChanged(int num) {
                    refreshRenewDate();
                }
            });

            // A value of -1 leaves the picker's own maximum in place. Any other rotation value
            // becomes the cap, and onMax quotes it in the toast.
            int maxDays = mServiceModel.rotation;
            if (maxDays != -1) {
                pickServiceDays.setMax(maxDays);
            }

            // Called once directly so the preview appears before the user touches the picker.
            refreshRenewDate();
        }

        return view;
    }

    public Integer getPickServiceDays(){
        // Reads the picker live, so it returns the latest choice. It needs onCreateView to have
        // run first.
        return pickServiceDays.getNum();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
