package api;

/**
 * Subscription to the doctor's real-time notices on a record; the notices arrive in messageArrived.
 */
public class RealTimeMonitorNoticeListener extends SubscribeActionListener {
}
