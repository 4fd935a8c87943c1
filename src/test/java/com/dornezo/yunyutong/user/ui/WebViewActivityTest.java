/*
 * Checks WebViewActivity in its two launch forms. One is a titled URL page that keeps link clicks
 * on itself. The other is an untitled HTML body, started for a result and answered by its confirm
 * button.
 */
package com.dornezo.yunyutong.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import com.dornezo.yunyutong.user.R;

/** A plain web page: a link under its title (links inside stay on it), or HTML with a confirm button. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aLinkOpensUnderItsTitleAndItsLinksStayOnThePage() throws Exception {
        Activity page = launch(launchedBy(WebViewActivity.class,
                host -> WebViewActivity.launch(host, "用户协议", "http://h5.example/agreement", true)));
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));

        assertEquals("用户协议", ((TextView) page.findViewById(R.id.tb_title)).getText().toString());
        assertEquals("http://h5.example/agreement", web.getLastLoadedUrl());
        // true for another URL means the WebView does not navigate there by itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.findViewById(R.id.webView), "http://elsewhere.example/"));
        // The URL form hides the confirm button, and the left title button finishes the screen.
        assertEquals(View.GONE, page.findViewById(R.id.tvConfirm).getVisibility());
        page.findViewById(R.id.tb_left).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void anHtmlContractIsConfirmedWithItsButton() throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // One second of real time passes before the launch.
        Thread.sleep(1000);
        // A null title and an HTML body with confirm text, started with request code 7.
        WebViewActivity.launch(caller, null, "<p>租赁合同</p>", "同意并签署", 7);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Activity page = launch(started.intent);

        assertEquals("no title: no title bar", View.GONE, page.findViewById(R.id.title_bar).getVisibility());
        assertEquals("<p>租赁合同</p>", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        TextView confirm = page.findViewById(R.id.tvConfirm);
        assertEquals("同意并签署", confirm.getText().toString());
        // Confirming answers the caller with RESULT_OK and closes the page.
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
