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
        // target must match kind: 0 needs a DashboardFragment and any other value a
        // MonitorActivity, or the cast throws.
        switch(kind) {
            case 0: {
                ((DashboardFragment)target).mBluetoothAdapter.startDiscovery();
                return;
            }
        }

        ((MonitorActivity)target).startBluetoothDiscovery();
    }
}
