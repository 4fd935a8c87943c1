package com.dornezo.yunyutong.user.ui.guardservice;

/** Shared by the guard-service and guard-order tests. */
public final class GuardServiceTests {
    public static final String SERVICE = "api.example/monitor/user/app/fhm/open/monitor/service/";

    private GuardServiceTests() {
    }

    /** A user's pause between two screens: the app drops a launch within a second of the last one. */
    public static void pause() throws InterruptedException {
        Thread.sleep(1000);
    }
}
