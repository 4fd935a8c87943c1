/*
 * Opens JSWebViewActivity on an H5 page as a logged-in user and calls its native bridge the way
 * the page's script would. Setup waits for the URL to load, calls onPageFinished on the WebView
 * client and takes the object registered as WebViewJavascriptBridgeNative. call() sends a handler
 * name, data and a callback id through that object. answer() reads the reply out of the last
 * JavaScript the WebView evaluated. Replies and the messages the app pushes unprompted (told())
 * come from that one recorded script, so each check must happen before the next evaluation
 * replaces it.
 */
package com.dornezo.yunyutong.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.count;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dialog.ShareDialog;
import testsupport.AppState;

/** H5 pages with the native bridge: each handler called as the page would call it, answers read back from the page side. */
@RunWith(RobolectricTestRunner.class)
public class JSWebViewActivityTest extends AppState {

    /**
     * The query part stays in the loaded URL, which setup compares exactly.
     */
    private static final String PAGE = "http://h5.example/user/#/shop?closeWindow=true";
    private Application app;
    private JSWebViewActivity web;
    private ShadowWebView page;
    private BridgeWebView.NativeSide bridge;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The nick and real name extend the base user, so the login handler has a real_name to
        // report.
        logIn(USER + ",\"user_nick\":\"小安\",\"real_name\":\"安安\"");
        JSWebViewActivity.launch(app, PAGE, false, false);
        web = (JSWebViewActivity) launch(nextStarted());
        page = shadowOf((android.webkit.WebView) web.findViewById(R.id.webView));
        // Polls until the WebView records PAGE as loaded, rather than assuming the launch loads it
        // at once.
        until(() -> PAGE.equals(page.getLastLoadedUrl()));
        BridgeWebView view = web.findViewById(R.id.webView);
        // onPageFinished is called directly with the same URL, so the client's end-of-page work
        // runs before the bridge object is looked up.
        page.getWebViewClient().onPageFinished(view, PAGE);
        bridge = (BridgeWebView.NativeSide) page.getJavascriptInterface("WebViewJavascriptBridgeNative");
    }

    /** Calls a handler as the page does; the answer the page then gets, or null. */
    private String call(String handler, String data) {
        // The callback id is cb- plus the handler name, and answer() finds the reply by that id.
        // Two pending calls to one handler therefore cannot be told apart.
        bridge.send(handler, data, "cb-" + handler);
        return answer(handler);
    }

    private String answer(String handler) {
        // Runs 100 ms of posted main-looper work, so handlers that reply through the main thread
        // have answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String js = page.getLastEvaluatedJavascript();
        String head = "WebViewJavascriptBridge._handleResponseFromNative(\"cb-" + handler + "\",";
        // Returns null when nothing was evaluated or the last script is something else, such as a
        // pushed message or another callback's reply. Tests poll on that null with until().
        if (js == null || !js.startsWith(head)) return null;
        try {
            // Drops the last two characters, the closing parenthesis and semicolon. Wrapping the
            // rest in brackets lets JSONArray unescape the string literal: a script ending
            // ,"{\"a\":1}"); yields {"a":1}.
            return new JSONArray("[" + js.substring(head.length(), js.length() - 2) + "]").optString(0, null);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the app sent the page last (handler name and data). */
    private String told() {
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void thePageGetsTheUserAndVersionAndSetsTheNavigationBar() throws Exception {
        // The login reply nests the user under data.user, with the token and id of the logged-in
        // user as strings.
        JSONObject user = new JSONObject(call("login", "{}")).getJSONObject("data").getJSONObject("user");
        assertEquals("tok-1", user.getString("token"));
        assertEquals("42", user.getString("user_id"));
        assertEquals("安安", user.getString("real_name"));
        assertEquals("13800000000", user.getString("user_phone"));
        assertEquals("1.0.0", new JSONObject(call("getVersion", "{}")).getJSONObject("data").getString("version"));

        // These three handlers send no reply that is checked. Their effect is read from the
        // activity: the title text, the hidden bar, the finishing screen.
        call("navigationBarInfo", "{\"title\":\"孕妈商城\"}");
        assertEquals("孕妈商城", ((TextView) web.findViewById(R.id.tb_title)).getText().toString());
        call("hideNavigationBar", "{}");
        assertEquals(View.GONE, web.findViewById(R.id.title_bar).getVisibility());
        call("closeWindow", "{}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void payGoesToTheWalletAndAnUnpaidResultOnlyWakesThePage() throws Exception {
        // The pay handler sends no reply of its own; its outcome comes back later as an ACTION_PAY
        // broadcast.
        assertNull(call("chooseWXPay", "{\"partnerId\":\"p1\",\"prepayId\":\"wx1\",\"package\":\"Sign=WXPay\",\"nonceStr\":\"n\","
                + "\"timeStamp\":\"1\",\"sign\":\"s\"}"));
        // setPackage keeps the broadcast inside the app. A false INTENT_PAY_RESULT must only push
        // becomActive to the page.
        app.sendBroadcast(new Intent(JSWebViewActivity.ACTION_PAY).setPackage(app.getPackageName())
                .putExtra(JSWebViewActivity.INTENT_PAY_RESULT, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(told(), told().startsWith("WebViewJavascriptBridge._handleMessageFromNative(\"becomActive\""));
    }

    @Test
    public void sharingTheDataThePageGaveReportsThatShareIsNotAvailable() throws Exception {
        // menuList names the extra entries that the right title button's menu must show.
        call("showMenuItems", "{\"menuList\":[\"menuItem:refresh\",\"menuItem:floating\"]}");
        web.findViewById(R.id.tb_right).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvRefresh).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvFloating).getVisibility());
        menu.dismiss();

        // Once share data is set and all non-base items are enabled, the same button opens a
        // ShareDialog instead of the plain menu.
        call("updateAppMessageShareData", "{\"title\":\"好文\",\"desc\":\"孕期必读\",\"imgUrl\":\"\",\"link\":\"http://h5.example/a\"}");
        call("showAllNonBaseMenuItem", "{}");
        web.findViewById(R.id.tb_right).performClick();
        ShareDialog sheet = (ShareDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tvShareWeChat).getVisibility());

        sheet.findViewById(R.id.tvShareWeChat).performClick();
        assertEquals("分享失败", toast());
    }

    @Test
    public void withoutAFixTheLocationCallTellsThePageItFailed() throws Exception {
        // With permissions granted, the handler goes as far as asking for a location. With none to
        // return, its reply carries result fail.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.send("getLocation", "{}", "cb-loc");
        until(() -> answer("loc") != null);
        assertEquals("fail", new JSONObject(answer("loc")).getString("result"));
    }

    @Test
    public void aScannedQrCodeGoesBackToThePage() throws Exception {
        // needResult 1 asks for the scanned text back. The scanner is started for a result, and
        // that result is delivered by hand below.
        bridge.send("scanQRCode", "{\"needResult\":1}", "cb-scan");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.CaptureActivity", scan.intent.getComponent().getClassName());

        shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("intent_scan_result_string", "YYT-7"));
        assertEquals("YYT-7", new JSONObject(answer("scan")).getJSONObject("data").getString("result"));
    }

    @Test
    public void aVoiceIsRecordedPlayedAndUploaded() throws Exception {
        // pausing or stopping before anything played does nothing
        call("pauseVoice", "{}");
        call("stopVoice", "{}");
        // startRecord and stopRecord send no replies. The recording is announced by a pushed
        // onVoiceRecordEnd message whose data holds the file path as localId.
        call("startRecord", "{}");
        call("stopRecord", "{}");
        String recorded = told();
        assertTrue(recorded, recorded.startsWith("WebViewJavascriptBridge._handleMessageFromNative(\"onVoiceRecordEnd\""));
        // Takes the text between the first comma, after the handler name, and the last comma. That
        // is the data argument when one more argument follows it. The text is then unwrapped as in
        // answer().
        String localId = new JSONObject(new JSONArray("[" + recorded.substring(recorded.indexOf(',') + 1,
                recorded.lastIndexOf(',')) + "]").getString(0)).getString("localId");

        // A 500 ms clip with no preparation delay is registered for that path so the shadow
        // MediaPlayer can play it. Idling one second runs past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localId), new ShadowMediaPlayer.MediaInfo(500, 0));
        call("playVoice", "{\"localId\":\"" + localId + "\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(told(), told().startsWith("WebViewJavascriptBridge._handleMessageFromNative(\"onVoicePlayEnd\""));

        // a file outside the screen's voice folder is neither uploaded nor deleted
        File other = new File(app.getFilesDir(), "notes.txt");
        Files.write(other.toPath(), new byte[]{4});
        // This reply is never awaited. The later checks, one uploadFile.do request in total and
        // notes.txt still existing, cover it.
        bridge.send("uploadVoice", "{\"localId\":\"" + other + "\"}", "cb-other");
        Files.write(new File(localId).toPath(), new byte[]{1, 2, 3});
        bridge.send("uploadVoice", "{\"localId\":\"" + localId + "\"}", "cb-up");
        until(() -> answer("up") != null);
        assertTrue(new JSONObject(answer("up")).getJSONObject("data").getString("url").contains("/__files/"));
        assertEquals(1, count("uploadFile.do"));
        assertTrue(other.exists());
    }

    @Test
    public void imagesAreChosenOrTakenUploadedAndPreviewed() throws Exception {
        bridge.send("chooseImage", "{\"count\":1,\"sourceType\":[\"album\",\"camera\"]}", "cb-choose");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(web).getNextStartedActivityForResult();
        File photo = new File(app.getCacheDir(), "bump.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(web).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", picked));
        String localId = new JSONObject(answer("choose")).getJSONObject("data").getJSONArray("localIds").getString(0);
        assertEquals("file://" + photo.getPath(), localId);

        // Camera-only starts ACTION_IMAGE_CAPTURE. RESULT_OK with no data still yields a .jpg
        // localId, so the path does not come from the result.
        bridge.send("chooseImage", "{\"count\":1,\"sourceType\":[\"camera\"]}", "cb-camera");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(new JSONObject(answer("camera")).getJSONObject("data").getJSONArray("localIds").getString(0).endsWith(".jpg"));

        bridge.send("uploadImage", "{\"localId\":\"" + localId + "\"}", "cb-up");
        until(() -> answer("up") != null);
        String url = new JSONObject(answer("up")).getJSONObject("data").getString("url");
        assertTrue(url, url.contains("/__files/"));

        // Waits one second of real time, not looper time, before the preview starts another
        // screen.
        Thread.sleep(1000);
        // current chooses which of the urls opens; ImageActivity gets that url in
        // intent_image_uri.
        call("previewImage", "{\"urls\":[\"http://cdn.example/a.jpg\",\"" + url + "\"],\"current\":\"" + url + "\"}");
        Intent preview = nextStarted();
        assertEquals(ImageActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(url, preview.getStringExtra("intent_image_uri"));
    }
}
