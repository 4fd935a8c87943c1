package com.dornezo.yunyutong.user.ui.merchant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The AMap location SDK never answers under Robolectric: this shadow answers a one-off location from the device's
 * LocationManager (Robolectric's, fed by the test), or AMap's "no location permission" error when it is not granted.
 * Use with @Config(shadows = ShadowAMapLocationClient.class, instrumentedPackages = "com.amap.api.location").
 */
@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {
    private Context context;
    private AMapLocationListener listener;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void startLocation() {
        Location last = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ? null : ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        AMapLocation location = last == null ? new AMapLocation("") : new AMapLocation(last);
        if (last == null) location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(location));
    }

    @Implementation
    protected void onDestroy() {
    }
}
