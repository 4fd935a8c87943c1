package com.dornezo.yunyutong.user.ui.dashboard;

public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // target must match kind: 0 needs a DashboardFragment$1 and any other value a
        // MonitorActivity, or the cast throws.
        switch(kind) {
            case 0: {
                DashboardFragment$1.startDiscovery(((DashboardFragment$1)target));
                return;
            }
        }

        MonitorActivity.startBluetoothDiscovery(((MonitorActivity)target));
    }
}
