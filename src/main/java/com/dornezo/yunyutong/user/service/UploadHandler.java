/*
 * A Handler that dispatches messages just as the base class does, adding no handling.
 */
package com.dornezo.yunyutong.user.service;

import android.os.Handler;
import android.os.Message;

public final class UploadHandler extends Handler {
   @Override
   public final void dispatchMessage(Message msg) {
      super.dispatchMessage(msg);
   }
}
