/*
 * Drives the blood-sugar disease-package flow on Robolectric against canned server responses. The
 * doctor list opens the manage screen, whose buy dialog totals the package and the meter, requires
 * the agreement box and then starts PayActivity. setUp stores three responses in the shared data
 * map keyed by endpoint, and detail builds the doctor-detail body so each test can vary the show
 * type, the receive types offered and an existing order. The payment screen only ever sends the
 * order request; success is simulated in the second test by handing RESULT_OK back to the manage
 * screen after swapping in a detail response that carries a paid order.
 */
package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarTestBase;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;

import api.ApiUrls;
import app.model.DoctorModel;

/** Choosing a doctor and buying a disease-management package; the payment itself never succeeds here. */
@RunWith(RobolectricTestRunner.class)
public class DiseasePackageTest extends BloodSugarTestBase {

    /**
     * One package priced 199 with an optional meter at 50 that may be dropped; the dialog total of
     * ￥249 in two tests is 199 + 50 with the meter kept.
     */
    private static final String PKG = "{\"id\":3,\"title\":\"控糖月卡\",\"description\":\"30天营养管理\",\"current_price\":199,"
            + "\"simple_title\":\"月卡\",\"image_text_description\":\"<p>月卡</p>\",\"blood_sugar_meter_title\":\"血糖仪\","
            + "\"blood_sugar_meter_price\":50,\"can_cancel_blood_sugar_meter\":1}";

    @Before
    public void setUp() throws Exception {
        // A single page with one doctor, whose doctor_id 7 is what the later detail and order
        // requests must carry.
        data.put(at(ApiUrls.specialDiseaseOrderNotBuyDoctorPageUrl), "{\"pages\":1,\"records\":[{\"doctor_id\":7,"
                + "\"doctor_name\":\"王医生\",\"dept_name\":\"产科\",\"hospital_name\":\"市妇幼保健院\"}]}");
        data.put(at(ApiUrls.specialDiseaseDoctorDetailUrl), detail(0, "[0,1]", ""));
        // The order answer includes payment_param for PayActivity; nothing here ever reports the
        // payment as made.
        data.put(at(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl), "{\"order_no\":\"SD1\",\"order_id\":\"5\","
                + "\"payment_param\":{\"appid\":\"wx-test\",\"prepayid\":\"p1\"}}");
    }

    /**
     * order is a raw JSON fragment spliced in before the closing brace, so it must start with a
     * comma when not empty; receive is a JSON array literal such as "[0,1]".
     */
    private static String detail(int showType, String receive, String order) {
        return "{\"inquiry_count\":12,\"subscribe_count\":30,\"comment_score\":4.8,\"pkg_show_type\":" + showType
                + ",\"receive_types\":" + receive + ",\"blood_sugar_pkg_list\":[" + PKG + "],"
                + "\"global_config\":{\"blood_sugar_service_title\":\"营养门诊\"}" + order + "}";
    }

    @Test
    public void aPackageIsChosenAndSentToPaymentWhichStaysUnpaid() throws Exception {
        Activity doctors = open(DoctorListActivity.class);
        RecyclerView list = doctors.findViewById(R.id.rvDoctor);
        // Position 0 of the list holds the header text, so the first doctor sits at adapter
        // position 1.
        assertEquals(doctors.getString(R.string.select_doctor), texts(list).get(0));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = nextStarted();
        assertEquals(BloodManageActivity.class.getName(), open.getComponent().getClassName());

        Activity manage = launch(open);
        assertEquals("12", text(manage, R.id.tvInquiryNum));
        assertEquals("营养门诊", text(manage, R.id.tvServiceTitle));
        // The detail request is made for the chosen doctor, with id 7 passed as param.
        assertEquals("7", body(ApiUrls.specialDiseaseDoctorDetailUrl).getString("param"));
        manage.findViewById(R.id.tvBuy).performClick();
        assertEquals("the meter is included", "￥249", ((TextView) inDialog(R.id.tvTotalMoney)).getText().toString());
        inDialog(R.id.tvPay).performClick();
        // With the agreement box unchecked, tapping pay only toasts and starts nothing.
        assertEquals(manage.getString(R.string.please_agree_user_protocol_first), toast());
        assertNull(nextStarted());
        ((CheckBox) inDialog(R.id.cbAgreement)).setChecked(true);
        // Reset before the second tap on pay so the time of an earlier launch from this screen
        // does not hold it back.
        BaseActivity.lastLaunchTime = 0;
        inDialog(R.id.tvPay).performClick();
        Intent pay = nextStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());

        Activity payment = launch(pay);
        payment.findViewById(R.id.tvPay).performClick();
        // The order request completes asynchronously, so the test waits until it is recorded and
        // then settles pending work before reading it.
        await(() -> lastRequest(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl) != null);
        settle();
        JSONObject order = sent(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl);
        assertEquals("7", order.getString("doctor_id"));
        assertEquals("3", order.getString("pkg_id"));
        // buy_meter stays true because the meter was not removed in the dialog.
        assertEquals("true", order.getString("buy_meter"));
        assertEquals("the hospital pick-up is preselected", "0", order.getString("receive_type"));
        // With no payment reported, PayActivity neither finishes nor sets a result, so its result
        // code stays RESULT_CANCELED.
        assertFalse("no payment is reported", payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
    }

    @Test
    public void aPaidOrderFromTheTestTurnsThePageIntoTheConsultEntry() throws Exception {
        DoctorModel doctor = new DoctorModel();
        doctor.id = 7;
        // Opening the manage screen straight from an Intent skips the doctor list; only the doctor
        // id is set.
        Activity manage = open(new Intent().putExtra("intent_doctor_model", doctor), BloodManageActivity.class);
        manage.findViewById(R.id.tvBuy).performClick();
        ((CheckBox) inDialog(R.id.cbAgreement)).setChecked(true);
        inDialog(R.id.tvPay).performClick();
        Intent pay = nextStarted();

        // The next detail load returns a paid order with id 88, so after the payment result the
        // page reloads into its bought state.
        data.put(at(ApiUrls.specialDiseaseDoctorDetailUrl), detail(0, "[0]", ",\"blood_sugar_order\":{\"id\":\"88\","
                + "\"expire_time\":1720000000000,\"pkgInfo\":{\"description\":\"30天营养管理\"}}"));
        // The data map changed after the screen opened, so it is seeded again for the reload to
        // see the new detail.
        seed(data);
        // Stands in for a successful PayActivity by delivering RESULT_OK with the success tips
        // directly to the manage screen.
        shadowOf(manage).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra(PayActivity.INTENT_BUY_SUCCESS_TIPS, "购买成功"));
        await(() -> manage.findViewById(R.id.layoutAfterBuy).getVisibility() == View.VISIBLE);

        // Once bought, tvBuy is relabelled as the nutrition-clinic consult and its tap opens
        // ConsultActivity instead of the buy dialog.
        assertEquals(manage.getString(R.string.nutrition_clinic_consult), text(manage, R.id.tvBuy));
        BaseActivity.lastLaunchTime = 0;
        manage.findViewById(R.id.tvBuy).performClick();
        Intent consult = nextStarted();
        assertEquals(ConsultActivity.class.getName(), consult.getComponent().getClassName());
        // The consult screen receives the order id from the reloaded detail, not the doctor id.
        assertEquals("88", ((DoctorModel) consult.getParcelableExtra("intent_doctor_model")).orderId);
    }

    @Test
    public void theDoctorsHomePackageIsDeliveredToTheGivenAddress() throws Exception {
        // receive_types [1] offers only delivery, which hides the hospital pick-up choice.
        data.put(at(ApiUrls.specialDiseaseDoctorDetailUrl), detail(1, "[1]", ""));
        DoctorModel doctor = new DoctorModel();
        doctor.id = 7;
        // This test uses DiseaseManageActivity, whose buy button is tvBuy1.
        Activity manage = open(new Intent().putExtra("intent_doctor_model", doctor), DiseaseManageActivity.class);
        manage.findViewById(R.id.tvBuy1).performClick();
        assertEquals("￥249", ((TextView) inDialog(R.id.tvTotalMoney)).getText().toString());
        assertEquals(View.GONE, inDialog(R.id.rbHospitalPick).getVisibility());

        ((EditText) inDialog(R.id.etAddressee)).setText("小安");
        ((EditText) inDialog(R.id.etAddress)).setText("人民路1号");
        ((CheckBox) inDialog(R.id.cbAgreement)).setChecked(true);
        inDialog(R.id.tvPay).performClick();
        Activity payment = launch(nextStarted());
        payment.findViewById(R.id.tvPay).performClick();
        await(() -> lastRequest(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl) != null);

        JSONObject order = sent(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl);
        // With delivery the typed address is sent; the mobile was not entered in the dialog at
        // all.
        assertEquals("1", order.getString("receive_type"));
        assertEquals("人民路1号", order.getString("receive_address"));
        assertEquals("13800000000", order.getString("receive_mobile"));
    }
}
