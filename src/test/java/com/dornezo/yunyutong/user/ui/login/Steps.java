package com.dornezo.yunyutong.user.ui.login;

import android.app.Dialog;
import android.widget.NumberPicker;

import org.robolectric.shadows.ShadowDialog;

import com.dornezo.yunyutong.user.R;

/** Shared by the start, login and account tests: their paths, their user (6), and the app's date dialog. */
public final class Steps {
    public static final String API = "api.example/monitor/user/app/fhm/", LOGIN = "api.example/auth/user/app/fhm/login/";

    private Steps() {
    }

    /** The fields of data.user in a login reply for user 6, then these more fields. */
    public static String user(String more) {
        return "\"user_id\":\"6\",\"user_nick\":\"小安\",\"user_phone\":\"13800000006\"" + more;
    }

    /** Picks a date in the date dialog just shown (year 0: the one it offers first) and confirms it. */
    public static void pickDate(int year, int month, int day) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (year > 0) ((NumberPicker) d.findViewById(R.id.year_picker)).setValue(year);
        ((NumberPicker) d.findViewById(R.id.month_picker)).setValue(month);
        ((NumberPicker) d.findViewById(R.id.day_picker)).setValue(day);
        d.findViewById(R.id.finish).performClick();
    }
}
