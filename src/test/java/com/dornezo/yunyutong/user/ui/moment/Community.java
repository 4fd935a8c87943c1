package com.dornezo.yunyutong.user.ui.moment;

import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import testsupport.AppState;

/** Steps shared by the community tests: the logged-in user 42, the stand-in's data, what was sent. */
final class Community {

    static final String PC = "portal.example/web/wechat/pregnantcircle/";

    private Community() {
    }

    /** Logs in as the app does from a login reply (user 42), then seeds the stand-in with path/json pairs. */
    static void start(String... pairs) throws Exception {
        AppState.logIn(AppState.USER + ",\"user_nick\":\"小安\"");
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i].contains(".example/") ? pairs[i] : PC + pairs[i], pairs[i + 1]);
        seed(data);
    }

    /** A post record as the feeds send it. */
    static String post(int id, String user, String nick, String content) {
        return "{\"post_id\":\"" + id + "\",\"post_user_id\":\"" + user + "\",\"user_nick\":\"" + nick + "\",\"user_icon\":\"\","
                + "\"post_content\":\"" + content + "\",\"post_type\":0,\"circle_id\":7,\"circle_name\":\"孕早期\",\"like_count\":3,"
                + "\"time_text\":\"刚刚\"}";
    }

    /** The params of the last request to an endpoint, once one holding this key has come. */
    static JSONObject param(String endpoint, String key) {
        until(() -> lastRequest(endpoint) != null && lastRequest(endpoint).optString("body").contains("\"" + key + "\""));
        return sent(endpoint);
    }

    static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
