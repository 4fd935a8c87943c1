package com.dornezo.yunyutong.user.ui.bloodsugar.disease;

import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.at;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.inDialog;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.sent;
import static com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest.wasSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodSugarActivityTest;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;

import api.ApiUrls;
import app.model.DoctorModel;
import testsupport.Screens;
import testsupport.StandIn;

/** Choosing a doctor and buying a disease-management package; the payment itself never succeeds here. */
@RunWith(RobolectricTestRunner.class)
public class DiseasePackageTest {

    private static final String PKG = "{\"id\":3,\"title\":\"控糖月卡\",\"description\":\"30天营养管理\",\"current_price\":199,"
            + "\"simple_title\":\"月卡\",\"image_text_description\":\"<p>月卡</p>\",\"blood_sugar_meter_title\":\"血糖仪\","
            + "\"blood_sugar_meter_price\":50,\"can_cancel_blood_sugar_meter\":1}";
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        BloodSugarActivityTest.login();
        data.put(at(ApiUrls.specialDiseaseOrderNotBuyDoctorPageUrl), "{\"pages\":1,\"records\":[{\"doctor_id\":7,"
                + "\"doctor_name\":\"王医生\",\"dept_name\":\"产科\",\"hospital_name\":\"市妇幼保健院\"}]}");
        data.put(at(ApiUrls.specialDiseaseDoctorDetailUrl), detail(0, "[0,1]", ""));
        data.put(at(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl), "{\"order_no\":\"SD1\",\"order_id\":\"5\","
                + "\"payment_param\":{\"appid\":\"wx-test\",\"prepayid\":\"p1\"}}");
    }

    private static String detail(int showType, String receive, String order) {
        return "{\"inquiry_count\":12,\"subscribe_count\":30,\"comment_score\":4.8,\"pkg_show_type\":" + showType
                + ",\"receive_types\":" + receive + ",\"blood_sugar_pkg_list\":[" + PKG + "],"
                + "\"global_config\":{\"blood_sugar_service_title\":\"营养门诊\"}" + order + "}";
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aPackageIsChosenAndSentToPaymentWhichStaysUnpaid() throws Exception {
        StandIn.seed(data);
        Activity doctors = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), DoctorListActivity.class));
        RecyclerView list = doctors.findViewById(R.id.rvDoctor);
        assertEquals(doctors.getString(R.string.select_doctor), Screens.texts(list).get(0));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = Screens.nextStarted();
        assertEquals(BloodManageActivity.class.getName(), open.getComponent().getClassName());

        Activity manage = Screens.launch(open);
        assertEquals("12", text(manage, R.id.tvInquiryNum));
        assertEquals("营养门诊", text(manage, R.id.tvServiceTitle));
        assertEquals("7", sent(ApiUrls.specialDiseaseDoctorDetailUrl).getString("param"));
        manage.findViewById(R.id.tvBuy).performClick();
        assertEquals("the meter is included", "￥249", ((TextView) inDialog(R.id.tvTotalMoney)).getText().toString());
        inDialog(R.id.tvPay).performClick();
        assertEquals(manage.getString(R.string.please_agree_user_protocol_first), BloodSugarActivityTest.toast());
        assertNull(Screens.nextStarted());
        ((CheckBox) inDialog(R.id.cbAgreement)).setChecked(true);
        BaseActivity.lastLaunchTime = 0;
        inDialog(R.id.tvPay).performClick();
        Intent pay = Screens.nextStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());

        Activity payment = Screens.launch(pay);
        payment.findViewById(R.id.tvPay).performClick();
        StandIn.await(() -> wasSent(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl));
        Screens.settle();
        JSONObject order = sent(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl).getJSONObject("param");
        assertEquals("7", order.getString("doctor_id"));
        assertEquals("3", order.getString("pkg_id"));
        assertEquals("true", order.getString("buy_meter"));
        assertEquals("the hospital pick-up is preselected", "0", order.getString("receive_type"));
        assertFalse("no payment is reported", payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
    }

    @Test
    public void aPaidOrderFromTheTestTurnsThePageIntoTheConsultEntry() throws Exception {
        StandIn.seed(data);
        DoctorModel doctor = new DoctorModel();
        doctor.id = 7;
        Activity manage = Screens.launch(new Intent().setClass(RuntimeEnvironment.getApplication(), BloodManageActivity.class)
                .putExtra("intent_doctor_model", doctor));
        manage.findViewById(R.id.tvBuy).performClick();
        ((CheckBox) inDialog(R.id.cbAgreement)).setChecked(true);
        inDialog(R.id.tvPay).performClick();
        Intent pay = Screens.nextStarted();

        data.put(at(ApiUrls.specialDiseaseDoctorDetailUrl), detail(0, "[0]", ",\"blood_sugar_order\":{\"id\":\"88\","
                + "\"expire_time\":1720000000000,\"pkgInfo\":{\"description\":\"30天营养管理\"}}"));
        StandIn.seed(data);
        shadowOf(manage).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra(PayActivity.INTENT_BUY_SUCCESS_TIPS, "购买成功"));
        StandIn.await(() -> manage.findViewById(R.id.layoutAfterBuy).getVisibility() == View.VISIBLE);

        assertEquals(manage.getString(R.string.nutrition_clinic_consult), text(manage, R.id.tvBuy));
        BaseActivity.lastLaunchTime = 0;
        manage.findViewById(R.id.tvBuy).performClick();
        Intent consult = Screens.nextStarted();
        assertEquals(ConsultActivity.class.getName(), consult.getComponent().getClassName());
        assertEquals("88", ((DoctorModel) consult.getParcelableExtra("intent_doctor_model")).orderId);
    }

    @Test
    public void theDoctorsHomePackageIsDeliveredToTheGivenAddress() throws Exception {
        data.put(at(ApiUrls.specialDiseaseDoctorDetailUrl), detail(1, "[1]", ""));
        StandIn.seed(data);
        DoctorModel doctor = new DoctorModel();
        doctor.id = 7;
        Activity manage = Screens.launch(new Intent().setClass(RuntimeEnvironment.getApplication(), DiseaseManageActivity.class)
                .putExtra("intent_doctor_model", doctor));
        manage.findViewById(R.id.tvBuy1).performClick();
        assertEquals("￥249", ((TextView) inDialog(R.id.tvTotalMoney)).getText().toString());
        assertEquals(View.GONE, inDialog(R.id.rbHospitalPick).getVisibility());

        ((EditText) inDialog(R.id.etAddressee)).setText("小安");
        ((EditText) inDialog(R.id.etAddress)).setText("人民路1号");
        ((CheckBox) inDialog(R.id.cbAgreement)).setChecked(true);
        inDialog(R.id.tvPay).performClick();
        Activity payment = Screens.launch(Screens.nextStarted());
        payment.findViewById(R.id.tvPay).performClick();
        StandIn.await(() -> wasSent(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl));

        JSONObject order = sent(ApiUrls.specialDiseaseOrderBuyBloodSugarUrl).getJSONObject("param");
        assertEquals("1", order.getString("receive_type"));
        assertEquals("人民路1号", order.getString("receive_address"));
        assertEquals("13800000000", order.getString("receive_mobile"));
    }
}
