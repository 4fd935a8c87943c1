package api;

/**
 * Subscription to the doctor's early stop of a record; the stop arrives in messageArrived.
 */
public class StopMonitorListener extends SubscribeActionListener {
}
