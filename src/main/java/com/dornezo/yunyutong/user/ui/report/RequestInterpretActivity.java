package com.dornezo.yunyutong.user.ui.report;

/**
 * Asks a doctor to interpret a report opened from the monitor home's report list. It takes the
 * report under "intent_report_model" and returns it with RESULT_OK, as RequestReportActivity does.
 */
public class RequestInterpretActivity extends RequestReportActivity {
}
