/*
 * Plays a playlist of MusicModel entries through one MediaPlayer, with currentIndex marking the
 * entry in use. A bound client gets the service from MusicBinder, registers PlaybackListeners,
 * fills the playlist and then calls playCurrent, playNext or playPrevious. Each of these resets
 * the player, prepares the entry's URL asynchronously, starts on prepare and moves to the next
 * entry on completion, so the list loops. From onCreate until onDestroy a self-reposting handler
 * message pushes the position to the listeners. A phone-state listener pauses during calls and
 * resumes afterwards only when it did the pausing.
 */
package com.dornezo.yunyutong.user.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicService extends Service {
   /**
    * Created in onCreate, then released and set to null in onDestroy; getDuration, pause, resume,
    * stop and the progress loop check it for null.
    */
   public MediaPlayer mediaPlayer;
   /**
    * Entries are matched by getId in addToPlaylist and containsMusic; currentIndex must stay
    * within 0..size-1 for getCurrentMusic and playCurrent to succeed.
    */
   public ArrayList<MusicModel> playlist = new ArrayList();
   public int currentIndex = 0;
   public ArrayList<PlaybackListener> listeners = new ArrayList();
   public boolean playing = false;
   public boolean paused = false;
   /**
    * Set only by PhoneCallListener, so music the user paused is not resumed when a call ends.
    */
   public boolean pausedByCall = false;
   public boolean ready = false;
   public TelephonyManager telephonyManager;
   public MusicService.PhoneCallListener phoneCallListener;
   // Reports the playback position to all listeners every 500 ms
   @SuppressLint("HandlerLeak")
   public Handler progressHandler = new Handler() {
      @Override
      public final void dispatchMessage(Message msg) {
         super.dispatchMessage(msg);
         Iterator iterator = MusicService.this.listeners.iterator();

         while(iterator.hasNext()) {
            MusicService.PlaybackListener listener = (MusicService.PlaybackListener)iterator.next();
            // Positions come from MediaPlayer in milliseconds; 0 is reported once the player has
            // been released.
            listener.onProgressChanged(MusicService.this.mediaPlayer != null ? MusicService.this.mediaPlayer.getCurrentPosition() : 0);
         }

         // Re-posting from inside dispatch keeps one message cycling; the
         // removeCallbacksAndMessages call in onDestroy ends it.
         this.sendEmptyMessageDelayed(0, 500L);
      }
   };

   @Override
   public final void onCreate() {
      super.onCreate();
      this.mediaPlayer = new MediaPlayer();
      this.progressHandler.sendEmptyMessage(0);
      // "phone" is Context.TELEPHONY_SERVICE; the call listener is registered only when the
      // manager is present.
      this.telephonyManager = (TelephonyManager)this.getSystemService("phone");
      this.phoneCallListener = new MusicService.PhoneCallListener();
      if (this.telephonyManager != null) {
         // 32 = PhoneStateListener.LISTEN_CALL_STATE
         this.telephonyManager.listen(this.phoneCallListener, 32);
      }

   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      this.progressHandler.removeCallbacksAndMessages((Object)null);
      if (this.telephonyManager != null) {
         // Listening with 0 (LISTEN_NONE) unregisters the call listener.
         this.telephonyManager.listen(this.phoneCallListener, 0);
      }

      if (this.mediaPlayer != null) {
         this.mediaPlayer.release();
         this.mediaPlayer = null;
      }
      this.playing = false;
      this.paused = false;

   }

   /**
    * Throws IndexOutOfBoundsException when the playlist is empty or currentIndex is out of range.
    */
   public final MusicModel getCurrentMusic() {
      return (MusicModel)this.playlist.get(this.currentIndex);
   }

   public final void addListener(MusicService.PlaybackListener listener) {
      this.listeners.add(listener);
   }

   /**
    * Removes any entry with the same id before inserting, so for ids [1, 2, 3], adding 2 at the
    * end gives [1, 3, 2]; currentIndex is not moved.
    */
   public final void addToPlaylist(MusicModel music, boolean toEnd) {
      for(int i = 0; i < this.playlist.size(); ++i) {
         MusicModel tmp = (MusicModel)this.playlist.get(i);
         if (tmp.getId() == music.getId()) {
            this.playlist.remove(i);
         }
      }

      if (toEnd) {
         this.playlist.add(music);
      } else {
         this.playlist.add(0, music);
      }

   }

   public final void setPlaylist(List<MusicModel> playlist) {
      this.playlist.clear();
      this.playlist.addAll(playlist);
   }

   public final boolean containsMusic(MusicModel music) {
      Iterator iterator = this.playlist.iterator();

      MusicModel tmp;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         tmp = (MusicModel)iterator.next();
      } while(tmp.getId() != music.getId());

      return true;
   }

   public final int getDuration() {
      return this.mediaPlayer != null ? this.mediaPlayer.getDuration() : 0;
   }

   public final void playPrevious() {
      --this.currentIndex;
      // Wraps backwards: with three entries, index 0 becomes 2.
      if (this.currentIndex < 0) {
         this.currentIndex = this.playlist.size() - 1;
      }

      // Listeners hear onLast right after preparation is started, before the track actually begins
      // playing.
      this.playCurrent();
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         MusicService.PlaybackListener listener = (MusicService.PlaybackListener)iterator.next();
         listener.onLast(this.getCurrentMusic());
      }

   }

   public final void playNext() {
      ++this.currentIndex;
      // Wraps forwards: with three entries, index 2 becomes 0; this is also reached from the
      // completion listener, so playback loops over the list.
      if (this.currentIndex >= this.playlist.size()) {
         this.currentIndex = 0;
      }

      this.playCurrent();
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         MusicService.PlaybackListener listener = (MusicService.PlaybackListener)iterator.next();
         listener.onNext(this.getCurrentMusic());
      }

   }

   /**
    * The flags change even when the player is not playing, for example while it is still
    * preparing.
    */
   public final void pause() {
      this.playing = false;
      this.paused = true;
      if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.pause();
      }

   }

   /**
    * Exceptions are swallowed; the playing flag is cleared if the source could not be set.
    */
   public final void playCurrent() {
      try {
         this.playing = true;
         this.paused = false;
         // The player must be idle before setDataSource, which reset brings about whatever state
         // the previous track left it in.
         this.mediaPlayer.reset();
         String playUrl = ((MusicModel)this.playlist.get(this.currentIndex)).getUrl();
         // 3 = AudioManager.STREAM_MUSIC
         this.mediaPlayer.setAudioStreamType(3);
         this.mediaPlayer.setDataSource(playUrl);
         // Replaced on every call; the error listener reports each error as handled.
         this.mediaPlayer.setOnErrorListener(new MusicErrorListener());
         this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
               MusicService.this.mediaPlayer.start();
            }
         });
         // Returns at once; playback starts later in onPrepared.
         this.mediaPlayer.prepareAsync();
         this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
               MusicService.this.playNext();
            }
         });
      } catch (Exception e) {
         this.playing = false;
      }

   }

   /**
    * Keeps currentIndex on the same song where possible. With four entries and currentIndex 2:
    * removing 1 gives index 1; removing 2 keeps index 2, now the following song, and stops
    * playback; removing 3 leaves 2. With currentIndex 3, removing 3 gives 2. Removing the only
    * entry gives -1, clamped to 0. Returns the removed entry.
    */
   public final MusicModel removeMusic(int index) {
      if (index < this.currentIndex) {
         --this.currentIndex;
      } else if (this.currentIndex == index) {
         if (this.currentIndex >= this.playlist.size() - 1) {
            --this.currentIndex;
         }

         this.stop();
      }

      if (this.currentIndex < 0) {
         this.currentIndex = 0;
      }

      return (MusicModel)this.playlist.remove(index);
   }

   public final void resume() {
      this.playing = true;
      this.paused = false;
      // Only starts the player when it is not already playing.
      if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.start();
      }

   }

   public final void stop() {
      this.playing = false;
      this.paused = false;
      if (this.mediaPlayer != null) {
         // Resetting after stop leaves the player idle with no data source.
         this.mediaPlayer.stop();
         this.mediaPlayer.reset();
      }

   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public final IBinder onBind(Intent intent) {
      // A new binder is returned per bind; each hands back this same service.
      return new MusicService.MusicBinder();
   }

   // Pauses playback while ringing or off-hook and resumes it when the call ends
   private class PhoneCallListener extends PhoneStateListener {
      private PhoneCallListener() {
      }

      @Override
      public final void onCallStateChanged(int state, String incomingNumber) {
         // 1, 0 and 2 are TelephonyManager's CALL_STATE_RINGING, CALL_STATE_IDLE and
         // CALL_STATE_OFFHOOK.
         if (state == 1) {
            if (MusicService.this.playing) {
               MusicService.this.pausedByCall = true;
               MusicService.this.pause();
            }
         } else if (state == 0) {
            if (MusicService.this.pausedByCall) {
               MusicService.this.pausedByCall = false;
               MusicService.this.resume();
            }
         } else if (state == 2 && MusicService.this.playing) {
            MusicService.this.pausedByCall = true;
            MusicService.this.pause();
         }

         super.onCallStateChanged(state, incomingNumber);
      }
   }

   /**
    * Called for every registered listener; onNext follows playNext, including auto-advance, and
    * onLast follows playPrevious, both with the new current entry.
    */
   public interface PlaybackListener {
      void onProgressChanged(int position);

      void onNext(MusicModel music);

      void onLast(MusicModel music);
   }

   public final class MusicBinder extends Binder {
      public final MusicService getService() {
         return MusicService.this;
      }
   }
}
