/*
 * Walks a to-be-opened service (status 0, total 399) from the my-services list through the lease
 * form. It ends in PayActivity or CompleteOpenActivity, depending on the hospital pay method given
 * to leaseForm. setUp seeds the prefilled emergency contact, the contract HTML and the service
 * detail. leaseForm adds the list, seeds, and launches the form that the row's action started.
 * submitAndSign then fills the ID number, sends the form and returns RESULT_OK from the contract
 * page, which drives the next step.
 */
package com.dornezo.yunyutong.user.ui.guardservice;

import static com.dornezo.yunyutong.user.ui.guardservice.GuardServiceTests.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.InquiryCart;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.activity.ImagePickerActivity;
import com.dornezo.yunyutong.user.ui.WebViewActivity;
import testsupport.AppState;

/** My services → "open now": the lessee form with ID-card OCR, the contract, then pay online or confirm offline. */
@RunWith(RobolectricTestRunner.class)
public class LeaseInfoActivityTest extends AppState {
    private static final String SERVICE = GuardServiceTests.SERVICE;
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        logIn(USER);
        // Prefill answer; the form shows 13900000000 in the emergency field.
        data.put(SERVICE + "showServiceUserInfo.json", "{\"emergent_contact\":\"13900000000\"}");
        data.put(SERVICE + "getContractContent.json", "\"<p>租赁合同</p>\"");
        // rent_days 30 and interpret_pkg_count 5 appear as 30天 and 5次 on the completion screen.
        data.put(SERVICE + "queryServiceDetail.json", "{\"rent_days\":30,\"interpret_pkg_count\":5}");
    }

    /** Opens the lease form from a to-be-opened service in my list; payMethod is the hospital's (0 online, 1 offline). */
    private Activity leaseForm(int payMethod) throws Exception {
        // A single status-0 row whose total_pay_money of 399 becomes the payment price.
        data.put(SERVICE + "queryServiceList.json", "{\"pages\":1,\"records\":[{\"service_id\":\"12\",\"hospital_name\":\"市妇幼\","
                + "\"service_status\":0,\"rent_days\":30,\"total_pay_money\":399,\"bluetooth_code\":\"BT01\",\"service_code\":\"SC12\","
                + "\"hospital_pay_method\":" + payMethod + "}]}");
        seed(data);
        Activity services = open(GuardServiceActivity.class);
        ((RecyclerView) services.findViewById(R.id.rvMyService)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvAction).performClick();
        return launch(nextStarted());
    }

    /** Fills the ID number, sends the form and agrees to the contract page it opens. */
    private static void submitAndSign(Activity lease, String idCard) throws Exception {
        ((EditText) lease.findViewById(R.id.etIDCard)).setText(idCard);
        // Waits before the tap that starts the contract page, so the launch is not dropped as too
        // soon after the form's own launch.
        pause();
        lease.findViewById(R.id.tvNext).performClick();
        settle();
        Intent contract = nextStarted();
        assertEquals(WebViewActivity.class.getName(), contract.getComponent().getClassName());
        assertEquals("<p>租赁合同</p>", contract.getStringExtra(WebViewActivity.INTENT_WEB_DATA));
        pause();
        // RESULT_OK from the contract page counts as agreeing; settling lets the sign request and
        // the next launch finish.
        shadowOf(lease).receiveResult(contract, Activity.RESULT_OK, null);
        settle();
    }

    @Test
    public void idCardPhotoIsReadByOcrThenTheSignedLeaseGoesToPayment() throws Exception {
        // OCR answer with the name and address the form fills in.
        data.put("api.example/monitor/common/identityOcr.json", "{\"name\":\"王小美\",\"addr\":\"杭州市西湖区\"}");
        Activity lease = leaseForm(0);
        assertEquals("13900000000", ((EditText) lease.findViewById(R.id.etEmergency)).getText().toString());

        lease.findViewById(R.id.tvIdCardPhoto).performClick();
        Intent picker = nextStarted();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // Three known bytes in a .jpg file let the test check the exact Base64 image and the type
        // taken from the file extension.
        File photo = File.createTempFile("idcard", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The file comes back as the picker's result, which sets off the OCR request.
        pickImages(lease, picker, photo.getPath());

        JSONObject ocr = sent("identityOcr.do");
        // The image is sent as Base64 without line breaks, and the type is jpg.
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), ocr.getString("image"));
        assertEquals("jpg", ocr.getString("type"));
        assertEquals("王小美", text(lease, R.id.etRealName));
        assertEquals("杭州市西湖区", text(lease, R.id.etAddress));

        submitAndSign(lease, "330106199001011234");

        // The form carries the typed ID, the OCR name and service 12, and signing sends the same
        // id as param.
        JSONObject form = sent("improveUserInfo.do");
        assertEquals("330106199001011234", form.getString("idcard_no"));
        assertEquals("王小美", form.getString("real_name"));
        assertEquals("12", form.getString("service_id"));
        assertEquals("12", body("signContract.do").getString("param"));
        // Pay method 0 leads to PayActivity with a cart of quantity 0, remark 12 (the service id)
        // and price 399.
        Intent pay = nextStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        InquiryCart cart = pay.getParcelableExtra("intent_pay_model");
        assertEquals(0, cart.quantity);
        assertEquals("12", cart.remark);
        assertEquals(399f, cart.price, 0f);
    }

    @Test
    public void offlinePaidServiceIsConfirmedOnTheCompletionScreen() throws Exception {
        // Pay method 1 skips online payment and goes to the completion screen after signing.
        Activity lease = leaseForm(1);
        submitAndSign(lease, "330106199001011234");
        Intent complete = nextStarted();
        assertEquals(CompleteOpenActivity.class.getName(), complete.getComponent().getClassName());

        Activity done = launch(complete);
        assertTrue(texts(done.getWindow().getDecorView()).containsAll(List.of("30天", "5次")));
        // Confirming sends service 12 to offlineConfirmOpenService and finishes the screen with
        // RESULT_OK. Fed back to the form, that result leaves the form's own result as RESULT_OK
        // too.
        done.findViewById(R.id.tvConfirm).performClick();
        settle();

        assertEquals("12", body("offlineConfirmOpenService.do").getString("param"));
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        shadowOf(lease).receiveResult(complete, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(lease).getResultCode());
    }

    @Test
    public void anIdNumberOfWrongLengthIsRefusedWithoutSending() throws Exception {
        // A 14-digit number, shorter than the 18-digit one the other tests submit, gets the ID
        // error toast. No improveUserInfo is sent and the form stays open.
        Activity lease = leaseForm(0);
        ((EditText) lease.findViewById(R.id.etIDCard)).setText("33010619900101");
        lease.findViewById(R.id.tvNext).performClick();
        settle();

        assertEquals(lease.getString(R.string.enter_idcard_error_tips), toast());
        assertNull(lastRequest("improveUserInfo.do"));
        assertFalse(lease.isFinishing());
    }
}
