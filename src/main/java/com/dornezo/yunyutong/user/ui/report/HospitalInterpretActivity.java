package com.dornezo.yunyutong.user.ui.report;

/**
 * Asks the hospital to interpret a report recorded under its in-hospital service
 * (ScheduleItem.enabled). It takes the report under "intent_report_model" and returns it with
 * RESULT_OK, as RequestReportActivity does.
 */
public class HospitalInterpretActivity extends RequestReportActivity {
}
