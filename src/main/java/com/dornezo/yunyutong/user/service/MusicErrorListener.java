/*
 * Reports every MediaPlayer error as handled, which keeps the completion listener from firing
 * afterwards.
 */
package com.dornezo.yunyutong.user.service;

import android.media.MediaPlayer;

public final class MusicErrorListener implements MediaPlayer.OnErrorListener {
   @Override
   public final boolean onError(MediaPlayer mp, int what, int extra) {
      return true;
   }
}
