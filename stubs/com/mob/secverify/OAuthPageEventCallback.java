// Stand-in for Mob SecVerify's OAuthPageEventCallback (events of the authorization page, never shown here).
package com.mob.secverify;

public interface OAuthPageEventCallback {
    void initCallback(OAuthPageEventResultCallback callback);

    interface OAuthPageEventResultCallback {
    }
}
