/*
 * Hands an intent's extras to a bound service once, then unbinds. On connection it copies the
 * extras into a new Bundle and passes it to the service through its binder interface. Any
 * exception from that call is logged. The connection then unbinds through the owner's context, so
 * it serves a single hand-off.
 */
package app.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import logging.Log2;
import mcs.McsSdkService;

public final class McsServiceConnection implements ServiceConnection {
    public final DialogListeners owner;
    public final Intent intent;

    public McsServiceConnection(DialogListeners owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Bundle args = new Bundle();
        args.putAll(intent.getExtras());
        try {
            McsSdkService service = McsSdkService.Stub.asInterface(iBinder);
            service.handleBundle(args);
        } catch (Exception e) {
            Log2.log("bindMcsService exception:" + e);
        }
        // The unbind runs after the try block, so the binding is released even when the service
        // call fails.
        owner.context.unbindService(this);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {}
}
