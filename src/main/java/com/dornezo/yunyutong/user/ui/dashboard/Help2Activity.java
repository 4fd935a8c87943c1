/*
 * Builds two lists of article rows on the help screen from the server. onCreate wires the title
 * bar's back action, then calls requestArticles once per position tag, each with its own container
 * and fallback title. requestArticles posts the tag to ApiUrls.indexBannerUrl. On a success
 * response it hands every element of data to addArticle, which inflates one row and appends it to
 * that container. A request failure or unparsable content shows the time-out toast and adds no
 * rows to that list.
 */
package com.dornezo.yunyutong.user.ui.dashboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.HelpDetailActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Help for the monitor service: the articles placed under the service introduction and the
 * after-sale positions, one row each; a row opens the article in HelpDetailActivity.
 */
public class Help2Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help2);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(view -> finish());
        // Each call gets its own layout, so the rows of one position never land in the other's
        // container.
        requestArticles("user_fetal_heart_monitor_service_introduce", findViewById(R.id.layoutIntroduce),
                getString(R.string.guard_service_detail));
        requestArticles("user_after_sale", findViewById(R.id.layoutAfterSale), getString(R.string.after_sale));
    }

    /**
     * An article without a title is listed under its position's name.
     */
    private void requestArticles(String positionTag, final LinearLayout layout, final String defaultTitle) {
        ApiClient.send(ApiUrls.indexBannerUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    // A response whose success flag is false or missing, or that has no data
                    // array, stops here with no rows and no toast.
                    JSONArray array = json.optBoolean("success") ? json.optJSONArray("data") : null;
                    if (array == null) {
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject article = array.optJSONObject(i);
                        String title = article.optString("title");
                        // redirect_url is read as an int and passed on as the article id; optInt
                        // gives 0 when it is missing or not a number. For example,
                        // {"title":"","redirect_url":12} becomes a row labelled defaultTitle that
                        // opens article 12.
                        addArticle(layout, article.optInt("redirect_url"), TextUtils.isEmpty(title) ? defaultTitle : title);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(Help2Activity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(Help2Activity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(new HttpParam("position_tag", positionTag)).toString(), true);
    }

    private void addArticle(LinearLayout layout, final int articleId, final String title) {
        // The row is inflated with the container as parent but not attached, so it gets the
        // container's layout params; addView attaches it below. The cast requires item_help's root
        // to be a TextView.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_help, layout, false);
        row.setText(title);
        // The displayed title, including the fallback, is what the detail screen receives.
        row.setOnClickListener(view -> HelpDetailActivity.launch(this, articleId, title));
        layout.addView(row);
    }
}
