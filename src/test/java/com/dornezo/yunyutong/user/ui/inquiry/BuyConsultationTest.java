/*
 * Exercises buying a consultation from a doctor's profile: the optional pregnancy-details form,
 * the description screen with photos and an agreement box, the free path that creates the order at
 * once, and the paid paths that hand an InquiryCart to PayActivity. openDoctor seeds the inquiry
 * config, the used free count, the subscription flag, the upload reply and the doctor profile,
 * then opens ExpertDetailActivity for doctor 7. Its freeTimes argument decides whether the picture
 * inquiry is free. Each later screen is opened from the intent the previous tap started, and
 * results are handed back with receiveResult.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.activity.ImagePickerActivity;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;
import app.model.InquiryCart;

/** Buying a consultation: the pregnancy details, the description with photos, a free quota or the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class BuyConsultationTest extends InquiryTestBase {

    private Activity openDoctor(String more, int freeTimes) throws Exception {
        // image_limit 3 caps the photos. With 0 free consultations already used, free_times 1
        // shows one free consultation left on the buy screen.
        data.put(P + "inquiryConfig/queryConfig.json", "{\"image_limit\":3,\"free_times\":" + freeTimes + "}");
        data.put(P + "inquiry/userFreeInquiryUsed.json", "0");
        data.put(P + "doctor/isUserSubscribeDoctor.json", "false");
        // Every upload answers with this one URL, which the order's images are later compared
        // against.
        data.put("api.example/monitor/common/uploadFile.json", "\"https://img.example/a.jpg\"");
        // more is spliced inside the doctor JSON, so a non-empty value must begin with a comma.
        data.put(P + "doctor/queryInquiryDoctorDetail.json", DoctorProfileTest.doctor(more));
        return open(new Intent().putExtra(ExpertDetailActivity.INTENT_DOCTOR_ID, 7), ExpertDetailActivity.class);
    }

    /**
     * Fills the description, ticks the agreement and submits; with an empty text the content tip
     * is expected instead.
     */
    private static void describe(Activity buy, String text) {
        ((EditText) buy.findViewById(R.id.etDesc)).setText(text);
        ((CheckBox) buy.findViewById(R.id.cbAgreement)).setChecked(true);
        click(buy, R.id.tvSubmit);
    }

    @Test
    public void pictureInquiryWithPhotosUsesTheFreeQuotaAfterThePregnancyDetails() throws Exception {
        // need_complete_inquiry_info true sends the picture inquiry through the details form
        // first.
        Activity expert = openDoctor(",\"need_complete_inquiry_info\":true", 1);
        click(expert, R.id.layoutPicInquiry);
        Intent infoIntent = started(CompleteInquiryInfoActivity.class);
        Activity info = open(infoIntent, CompleteInquiryInfoActivity.class);

        // The phone field is prefilled from the logged-in user.
        assertEquals("13800000000", ((EditText) info.findViewById(R.id.etPhoneNum)).getText().toString());
        ((EditText) info.findViewById(R.id.etAge)).setText("28");
        ((EditText) info.findViewById(R.id.etInspection)).setText("市妇幼");
        ((EditText) info.findViewById(R.id.etChildCount)).setText("1");
        // The last-menstruation date is set with the picker dialog's finish button; the last test
        // shows that the form stops without it.
        click(info, R.id.tvLastMenstruation);
        tapDialog(R.id.finish);
        click(info, R.id.tvSubmit);
        JSONObject sentInfo = sent("info/create.do");
        assertEquals("28", sentInfo.getString("age"));
        assertEquals("7", sentInfo.getString("doctor_id"));
        // has_yqbfz is sent as false when it is left untouched.
        assertEquals("false", sentInfo.getString("has_yqbfz"));
        assertEquals(Activity.RESULT_OK, resultOf(info));

        // Handing RESULT_OK back to the profile makes it go on to the buy screen.
        shadowOf(expert).receiveResult(infoIntent, Activity.RESULT_OK, null);
        Intent buyIntent = started(BuyInquiryActivity.class);
        Activity buy = open(buyIntent, BuyInquiryActivity.class);
        assertEquals("剩余免费问诊1次", text(buy, R.id.tvInquiryDesc));

        RecyclerView images = buy.findViewById(R.id.rvImage);
        // The first cell opens the image picker; after one image is picked the adapter counts two
        // items.
        images.getChildAt(0).performClick();
        Intent picker = started(ImagePickerActivity.class);
        pickImages(buy, picker, png(20, 20).getPath());
        assertEquals(2, images.getAdapter().getItemCount());

        describe(buy, "孕28周，血糖偏高怎么办");
        // The order goes out after the photo upload, which is why the upload request is checked as
        // well; the picture inquiry is sent as inquiry_type 0.
        JSONObject order = awaitSent("inquiryCreate.do", null, null);
        assertTrue(lastRequest("uploadFile.do") != null);
        assertEquals("孕28周，血糖偏高怎么办", order.getString("content"));
        assertEquals("0", order.getString("inquiry_type"));
        assertEquals("https://img.example/a.jpg", order.getJSONArray("images").getString(0));
        assertEquals("图文问诊购买成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        // Cancelling the success dialog is what finishes the buy screen with RESULT_OK.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertEquals(Activity.RESULT_OK, resultOf(buy));
        shadowOf(expert).receiveResult(buyIntent, Activity.RESULT_OK, null);
        // Back on the profile, the OK result opens MyInquiryActivity.
        started(MyInquiryActivity.class);
    }

    @Test
    public void withoutAFreeQuotaThePictureInquiryGoesToPayment() throws Exception {
        Activity expert = openDoctor("", 0);
        click(expert, R.id.layoutPicInquiry);
        Activity buy = open(started(BuyInquiryActivity.class), BuyInquiryActivity.class);
        // Without a free quota the description line shows the price, 20.0.
        assertEquals("20.0", text(buy, R.id.tvInquiryDesc));

        describe(buy, "孕期腰痛");

        // The paid path builds a cart instead of creating the order, with quantity 3 and price 20
        // for the picture inquiry.
        InquiryCart cart = started(PayActivity.class).getParcelableExtra("intent_pay_model");
        assertEquals(3, cart.quantity);
        assertEquals(20f, cart.price, 0);
        assertEquals("孕期腰痛", cart.buyModel.getContent());
        assertNull("nothing is created before it is paid", lastRequest("inquiryCreate.do"));
    }

    @Test
    public void monthServiceChoosesAPackageAndNeedsTheAgreementBeforePayment() throws Exception {
        Activity expert = openDoctor(",\"month_service_switch\":0,\"inquiry_month_pkg_list\":[{\"id\":5,\"title\":\"一个月\","
                + "\"current_price\":99,\"days\":30,\"description\":\"不限次数\"}]", 0);
        // The package's current_price 99 is shown as ￥99.0/月.
        assertEquals("￥99.0/月", text(expert, R.id.tvMonthInquiryPrice));
        click(expert, R.id.layoutMonthInquiry);

        // Paying from the package dialog before ticking its agreement only shows a toast.
        tapDialog(R.id.tvPay);
        assertEquals("请先同意用户协议", toast());
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cbAgreement)).setChecked(true);
        tapDialog(R.id.tvPay);

        InquiryCart cart = started(PayActivity.class).getParcelableExtra("intent_pay_model");
        // The cart has quantity 4 here, against 3 for the picture inquiry, and carries the package
        // id 5 in remark and its current_price as price.
        assertEquals(4, cart.quantity);
        assertEquals("5", cart.remark);
        assertEquals(99f, cart.price, 0);

        // A user who already has a valid month service skips buying: the tap opens the chat for
        // inquiry 40.
        expert = openDoctor(",\"month_service_switch\":0,\"current_user_valid_inquiry_month\":{\"id\":\"40\"}", 0);
        assertEquals("点击问诊", text(expert, R.id.tvMonthInquiryPrice));
        click(expert, R.id.layoutMonthInquiry);
        InquiryModel month = started(InquiryChatActivity.class).getParcelableExtra(InquiryModel.INTENT_INQUIRY_MODEL);
        assertEquals("40", month.getId());
    }

    @Test
    public void missingDetailsStopTheFormsWithATip() throws Exception {
        // Opened on its own, the form needs only the doctor id extra.
        Activity info = open(new Intent().putExtra("intent_doctor_id", 7), CompleteInquiryInfoActivity.class);
        ((EditText) info.findViewById(R.id.etAge)).setText("28");
        ((EditText) info.findViewById(R.id.etInspection)).setText("市妇幼");
        // Submitting without the date shows a toast and sends nothing.
        click(info, R.id.tvSubmit);
        assertEquals("请选择末次月经日期", toast());
        assertNull(lastRequest("info/create.do"));

        Activity expert = openDoctor("", 0);
        click(expert, R.id.layoutPicInquiry);
        Activity buy = open(started(BuyInquiryActivity.class), BuyInquiryActivity.class);
        // Submitting without the agreement is refused first, then an empty description is refused,
        // and neither creates an order or payment.
        click(buy, R.id.tvSubmit);
        assertEquals("请先同意用户协议", toast());
        describe(buy, "");
        assertEquals("请输入问诊内容", toast());
        // Neither refused submit started any screen.
        assertNull(nextStarted());
    }
}
