package com.ixtavio.pro.draggonballzringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio477507 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
   private static boolean firstRun = true;
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable asks it,
    * with the "material" argument, whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();
   /**
    * Set by onToolbarSwatchReady only when it receives a color other than -1, and then used as the
    * background of the music controls container.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
    * "StatusText", restored in onCreate, and compared with the no_track string to decide whether a
    * title may be overwritten or cleared.
    */
   private String statusText;
   /**
    * Taken from the binder in playerConnection and set to null in onDestroy. It stays null until
    * the service connects, so each use checks it first.
    */
   private AudioService audioService;
   private Audio477507.AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   /**
    * The four receivers are created and registered in onStart and unregistered and nulled in
    * onStop; the null checks in onStart stop a second registration of the same receiver.
    */
   private Audio477507.SetRingtoneReceiver ringtoneReceiver;
   private Audio477507.PlaylistManagerReceiver playlistReceiver;
   private Audio477507.AudioCacheServiceReceiver cacheReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Started once the cache service connects and cancelled in onStop; the task itself checks
    * isCancelled between items.
    */
   private Audio477507.CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track info dialog (id 2), inflated in onCreateDialog and searched by
    * onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold what the track info dialog shows. showTrackInfo fills them,
    * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
    * recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for the progress dialog (id 3). A non-null value restored in
    * onCreate also counts as a track info dialog being shown.
    */
   AudioItem pendingItem;
   /**
    * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and cleared by showTrackInfo.
    */
   TrackInfoTask pendingTask;
   /**
    * Url compared by isNewHtml: a live stream whose url equals it skips the metadata download and
    * shows only its title. volatile makes a write from any thread visible to readers on other
    * threads.
    */
   volatile String lastBadHtml;
   /**
    * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
    * It picks the loading path in onCreate and makes onStop and onRestart save or reload the
    * playlist.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch not opened from a notification, and cleared after the first auto-play
    * attempt once both a playlist and the service are present.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item. It is null when the menu has not been created yet or when refreshNeeded is
    * false and the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * Records that a refresh animation was asked for before refreshItem existed, so
    * onCreateOptionsMenu can start it later. It is also saved across recreation.
    */
   private boolean refreshInProgress;
   /**
    * Whether the refresh menu entry is kept; set when the playlist is expandable.
    */
   private boolean refreshNeeded;
   /**
    * True from showTrackInfo until the info dialog's OK button or a cancel clears it; it decides
    * whether onPrepareDialog fills the dialog.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheRequest cacheRequest;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet resolved; onCreate then reads the theme color through AppInfo. It is also
    * passed to AppInfo.getLabel when building share text.
    */
   int accentColor = -1;
   /**
    * Holds the menu group 1 to 3 of a ringtone request that is waiting for permission; -1 means no
    * request.
    */
   private int pendingRingtoneType = -1;
   /**
    * Playlist position of the waiting ringtone request; -1 means no request. The group and the
    * position are set and cleared together.
    */
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created on first use by showToast and reused for every later message.
    */
   private Toast toast = null;
   /**
    * Color for the play, pause, skip, title and time controls and for active mode indicators.
    * applyThemeColors replaces this start value.
    */
   private int activeColor = -536870913;
   /**
    * Color for mode indicators that are off. applyThemeColors sets it to the theme's secondary
    * text color, or to activeColor when no toolbar theme resolves.
    */
   private int inactiveColor = -536870913;
   /**
    * Set true when the player connection succeeds, false on disconnect or unbind.
    */
   private boolean serviceBound = false;
   /**
    * True from a bindService call until onStop unbinds. Together with serviceBound it keeps
    * onStart and playTrack from binding twice.
    */
   private boolean serviceStarting = false;
   /**
    * The four allowed flags gate both the context menu entries and their handlers in
    * onContextItemSelected.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   /**
    * Next visibility the blinker applies to the current time label; it flips on every tick.
    */
   private boolean blinkVisible = false;
   private final Handler mainHandler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh creation
    * so that recreation does not replay it; -1 means none.
    */
   private int autoPlayTrack = -1;
   /**
    * Player service connection. On connect it aligns the service's playlist with this activity's,
    * updates the controls, and runs the one-time auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder wraps a reference to the service. What it yields is stored as is, and the
         // code below checks it for null before use.
         Audio477507.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio477507.this.serviceBound = true;
         // Controls are refreshed right away, so the seek bar, title and buttons show the state of
         // a service that was already playing.
         Audio477507.this.refreshControls();
         // A service found paused on this playlist starts the time label blinking, as a Paused
         // broadcast would.
         if(Audio477507.this.audioService != null && Audio477507.this.isPlayingCurrentPlaylist() && Audio477507.this.audioService.getState() == AudioService.PlayerState.Paused && Audio477507.this.blinker != null) {
            Audio477507.this.blinker.start();
         }

         if(Audio477507.this.playlist != null && Audio477507.this.audioService != null) {
            Playlist svcPlaylist = Audio477507.this.audioService.getPlaylist();
            if(svcPlaylist != null && svcPlaylist.size() != 0) {
               // When the service already holds the same playlist, the activity adopts the
               // service's instance, so both share one object with its current index and player
               // state, and the adapter is pointed at it.
               if(Audio477507.this.playlist.isSamePlaylist(svcPlaylist)) {
                  Audio477507.this.playlist = svcPlaylist;
                  Audio477507.this.audioService.startIndex = 0;
                  Audio477507.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio477507.this.trackList.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(svcPlaylist);
                  }
               }
            } else {
               Audio477507.this.audioService.setPlaylist(Audio477507.this.playlist);
               Audio477507.this.audioService.startIndex = 0;
               Audio477507.this.audioService.setAutoPlay(false);
            }

            // Auto-play happens at most once. An explicit track from the launching intent wins
            // over the plain "play the first track" request, and both flags are cleared so a later
            // reconnect does not start playback again. Nothing plays if the activity has no
            // playlist yet; displayPlaylist retries once the playlist arrives. As there, a track
            // starts only when the service is stopped or paused on another playlist.
            boolean idle = Audio477507.this.audioService.isStopped() || (Audio477507.this.audioService.isPaused() && !Audio477507.this.playlist.isSamePlaylist(Audio477507.this.audioService.getPlaylist()));
            if(Audio477507.this.autoPlayTrack >= 0) {
               if(idle) {
                  Audio477507.this.playTrack(Audio477507.this.autoPlayTrack);
               }
               Audio477507.this.autoPlayTrack = -1;
               Audio477507.this.autoPlayPending = false;
            } else if(Audio477507.this.autoPlayPending) {
               if(idle) {
                  Audio477507.this.playTrack(0);
               }
               Audio477507.this.autoPlayPending = false;
            }
         }

         // Shuffle and repeat icons are redrawn from the stored modes after every connection.
         Audio477507.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is reset; audioService keeps its last reference until onDestroy.
         Audio477507.this.serviceBound = false;
      }
   };
   /**
    * Cache service connection. Once connected it prepares the cache file and starts a
    * CacheSyncTask against the current playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // Like the player binder, this one wraps a reference that is read through get().
         Audio477507.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio477507.this.cacheBound = true;
         // audio_cache.dat is loaded and merged before the service switches to
         // Audio477507_cache.dat. The sync task starts only after both calls, so it works on the
         // switched state.
         Audio477507.this.cacheService.loadAndMerge("audio_cache.dat");
         Audio477507.this.cacheService.switchFile("Audio477507_cache.dat");
         Audio477507.this.cacheSyncTask = new Audio477507.CacheSyncTask();
         // The task reads the playlist and both services through this back reference, so it must
         // be set before execute.
         Audio477507.this.cacheSyncTask.activity = Audio477507.this;
         Audio477507.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio477507.this.cacheBound = false;
         // The cache request is dropped along with the binding.
         Audio477507.this.cacheRequest = null;
      }
   };
   // Toggles the current time display while playback is paused
   private Blinker blinker = new Blinker(new Runnable() {
      // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
      @Override
      public final void run() {
         // Does nothing until the current time label has been looked up by setCurrentTime.
         if(Audio477507.this.currentTimeView != null) {
            int visibility;
            if(Audio477507.this.blinkVisible) {
               visibility = View.VISIBLE;
            } else {
               visibility = View.INVISIBLE;
            }

            Audio477507.this.currentTimeView.setVisibility(visibility);
            // The flag flips after each call, so successive ticks alternate shown and hidden.
            Audio477507.this.blinkVisible = !Audio477507.this.blinkVisible;
         }

      }
   });
   /**
    * Progress loop: each run copies the service position to the seek bar and time label and
    * schedules itself a second later, but only while the service reports playing, so a pause or
    * stop ends the loop by itself.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio477507.this.audioService != null) {
            if(Audio477507.this.seekBar != null) {
               int position = Audio477507.this.audioService.getPosition();
               // A position of -1 shows "0:00" in the time label.
               if(position != -1) {
                  Audio477507.this.seekBar.setProgress(position);
                  Audio477507.this.setCurrentTime(TimeFormat.format(position));
               } else {
                  Audio477507.this.seekBar.setProgress(position);
                  Audio477507.this.setCurrentTime("0:00");
               }

               if(Audio477507.this.audioService.isPlaying()) {
                  Audio477507.this.seekBar.postDelayed(Audio477507.this.progressUpdater, 1000L);
               }

            }
         }
      }
   };

   /**
    * Builds share text as title, then artist, album and year in parentheses, then the uri when the
    * item has a url. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
    * 1999)". With no title, only a non-empty uri is used. The text is always passed through the
    * listening_to string.
    */
   private String describeTrack(AudioItem item) {
      String description = "";
      if(item != null) {
         String name = item.title;
         if(name != null && name.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album or year is
            // non-empty, and only the present parts are joined with ", ".
            if(hasArtist || hasAlbum || hasYear) {
               name = name + " (";
               if(hasArtist) {
                  name = name + artist;
                  if(hasAlbum) {
                     name = name + ", " + album;
                  }

                  if(hasYear) {
                     name = name + ", " + year;
                  }
               } else if(hasAlbum) {
                  name = name + album;
                  if(hasYear) {
                     name = name + ", " + year;
                  }
               } else if(hasYear) {
                  name = name + year;
               }

               name = name + ")";
            }

            // The uri is appended only for items with a url, separated by one space.
            if(item.hasUrl()) {
               if(name.length() > 0) {
                  name = name + " ";
               }

               name = name + item.uri;
            }

            description = name;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               description = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, description);
   }

   /**
    * Stores the request so the asynchronous permission result can finish it. Menu groups 1, 2 and
    * 3 map to the ringtone, notification and alarm types, the values getTypeLabel accepts. A type
    * outside 1 to 3 does nothing but clear the pending request.
    */
   private void startRingtoneAction(int type, int index) {
      this.pendingRingtoneType = type;
      this.pendingTrackIndex = index;
      // Runs the ringtone action at once when storage write permission is held; otherwise the
      // system permission request is sent, with a rationale dialog first when the platform asks
      // for one.
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // showConfirmDialog uses one listener for both buttons. The negative button and
                  // anything else clear the request.
                  case DialogInterface.BUTTON_POSITIVE:
                     // The pending type doubles as the request code, so onRequestPermissionsResult
                     // can map 1, 2 or 3 back to a ringtone type.
                     ActivityCompat.requestPermissions(Audio477507.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio477507.this.pendingRingtoneType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio477507.this.pendingRingtoneType = -1;
                     Audio477507.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio477507.this.pendingRingtoneType = -1;
                  Audio477507.this.pendingTrackIndex = -1;
               }
            });
         } else {
            // Same request-code convention as the rationale path: the group number 1 to 3 is the
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         switch(type) {
         case 1:
            this.startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.startSetRingtone(index, RingtoneManager.TYPE_ALARM);
         }

         // With permission already held, the action has run synchronously, so the pending request
         // is cleared here.
         this.pendingRingtoneType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager to load Audio477507_playlist.json, passing maxAge as the extra's
    * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylistService(long maxAge) {
      Intent action = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.LOAD", null, this, Audio477507_PlaylistManager.class);
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477507_playlist.json");
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(action);
   }

   /**
    * Called when a track info fetch finishes. It clears the pending fetch at once, then posts the
    * dialog update to the main handler, where the progress dialog (id 3) is removed and the info
    * dialog (id 2) is shown.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.pendingTask = null;
      this.pendingItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio477507.this.removeDialog(3);
               String shoutcast;
               // info is compared with TrackInfo2.empty() by reference, so only that exact
               // instance, or null, counts as no stream data.
               if(info != null && info != TrackInfo2.empty()) {
                  String newline = System.getProperty("line.separator");
                  // A non-empty stream name is added under the title after a blank line, for
                  // example "Song", newline, newline, "Radio".
                  if(info.getStreamName().length() > 0) {
                     Audio477507.this.trackInfoTitle = item.title + newline + newline + info.getStreamName();
                  } else {
                     Audio477507.this.trackInfoTitle = item.title;
                  }

                  int statusId = R.string.metadata_status_offline;
                  if(info.online != 0) {
                     statusId = R.string.metadata_status_online;
                  }

                  // Five lines of stream statistics: online status, current and unique listeners,
                  // peak listeners, maximum listeners and bitrate, each from a format string and
                  // joined with the platform line separator.
                  shoutcast = Audio477507.this.getString(statusId) + newline + Audio477507.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio477507.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio477507.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Audio477507.this.getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  Audio477507.this.trackInfoTitle = item.title;
                  shoutcast = "";
               }

               Audio477507.this.trackInfoShoutcast = shoutcast;
               // Artist, album and year are emptied, so onPrepareDialog hides those rows for this
               // dialog.
               Audio477507.this.trackInfoArtist = "";
               Audio477507.this.trackInfoAlbum = "";
               Audio477507.this.trackInfoYear = "";
               Audio477507.this.trackInfoDescription = item.description;
               // A new dialog starts scrolled to the top; onSaveInstanceState updates this value
               // only while the dialog is showing.
               Audio477507.this.trackInfoScrollY = 0;
               Audio477507.this.showingTrackInfo = true;
               Audio477507.this.showDialog(2);
               Audio477507.this.isNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * In shuffle mode only the color changes, so the icon keeps whatever drawable it has;
    * sequential mode and any other value reset the icon and apply the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffle != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
    * indicator, stores the mode under PLAYLIST_MODE and shows the toast when it is non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Switching to shuffle also reorders the tracks immediately; switching back to
            // sequential only sets the mode.
            this.playlist.shuffle();
         }
      }

      Playlist fromService = null;
      if(this.audioService != null) {
         fromService = this.audioService.getPlaylist();
      }

      if(fromService != null) {
         fromService.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if(this.playlist != null) {
               // The service's list is shuffled only when its order differs from the activity's,
               // so a list shared with the activity, already shuffled above, is not shuffled a
               // second time.
               if(!fromService.hasSameOrder(this.playlist)) {
                  fromService.shuffle();
               }
            } else {
               fromService.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so getShuffleMode reads the new value straight away.
            editor.commit();
         }
      }

      if(toast != null && toast.length() > 0) {
         this.showToast(toast);
      }

   }

   /**
    * Repeat off shows the plain icon in the inactive color, one track shows the repeat-one icon
    * and all tracks the plain icon, both in the active color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeat != null) {
         switch(repeatMode) {
         case OFF:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a repeat mode to the service and to the activity's playlist, redraws the indicator,
    * stores the mode under REPEAT_MODE and shows the toast when it is non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(toast != null && toast.length() > 0) {
         this.showToast(toast);
      }

   }

   /**
    * The same click listener serves both OK and Cancel, so it has to check which button it got;
    * the cancel listener handles back presses and touches outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
   }

   /**
    * Pause is shown only while playing this activity's playlist. Otherwise play is shown.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingCurrentPlaylist();

      // The buttons are looked up once and then kept in fields.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * False when the cache service is not bound or the path is null or empty; otherwise the path
    * goes through getCacheFilePath and the resulting file is checked on disk.
    */
   private boolean cachedFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && (new File(this.cacheService.getCacheFilePath(path))).exists();
   }

   /**
    * A null url is never new; any other url is new unless it equals lastBadHtml.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Stores the request, then asks the user to grant write-settings access in the system screen.
    * onActivityResult with code 50 resumes the request or drops it.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      this.pendingRingtoneType = type;
      this.pendingTrackIndex = index;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package uri opens this app's own entry in the write-settings screen.
               intent.setData(Uri.parse("package:com.ixtavio.pro.draggonballzringtones"));
               Audio477507.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               Audio477507.this.pendingRingtoneType = -1;
               Audio477507.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio477507.this.pendingRingtoneType = -1;
            Audio477507.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands a freshly loaded playlist to the audio service, keeping the current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Gives a newly loaded playlist to the service. When the service holds an equal list of
      // different content, nothing changes. When the list is the same one, the current track is
      // carried over into the new list.
      if(this.audioService != null && newPlaylist != null) {
         Playlist svcPlaylist = this.audioService.getPlaylist();
         if(svcPlaylist != null) {
            Playlist.verify();
            // A service list equal to the activity's own playlist skips the index carry-over; the
            // new list is still handed over below.
            if(!svcPlaylist.equals(this.playlist)) {
               if(!svcPlaylist.isSamePlaylist(newPlaylist)) {
                  // A service busy with some other playlist is left untouched, and setPlaylist
                  // below is not reached.
                  return;
               }

               // The service list's own current index is kept when it still points at the
               // service's current item. Otherwise the item is searched in the new list, first as
               // an item and then by uri. Example: current item at 5 in the old list and at 7 in
               // the new one gives 7.
               int index = svcPlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1, or one outside the new list, leaves the new list's current index
               // as it was.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's player state, so savePlaybackState stores a
            // state that matches the service.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Empty or null messages are ignored. The one Toast instance gets the new text on each call, so
    * a new message replaces the previous one.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Resolves the active and inactive colors and applies them to the controls. A toolbarTextColor
    * of -1 means take the text color of the theme's toolbar style; when that style does not
    * resolve, activeColor keeps its previous value.
    */
   private void applyThemeColors(int toolbarTextColor) {
      if(toolbarTextColor == -1) {
         int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            this.activeColor = toolbarTextColor;
         }
      } else {
         this.activeColor = toolbarTextColor;
      }

      // The inactive color falls back to the active one and is replaced by the theme's secondary
      // text color when a toolbar theme resolves.
      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.activeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if(titleText != null) {
         titleText.setTextColor(this.activeColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.activeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
         // updateRepeatIndicator recolor them once a mode is known.
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.activeColor);
      }

   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the index is
    * valid, that the track is not a live stream and, for ringtones only, that the device has a
    * phone. It then starts SetRingtoneService with the item, the playlist folder and the type.
    * Each failed check shows a long toast.
    */
   private void startSetRingtone(int trackIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item == null) {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(item.source.isLiveStream()) {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if(this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
               Intent service = new Intent(this, SetRingtoneService.class);
               service.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_ITEM", item);
               service.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               service.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(service);
            } else {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The label is looked up once and then reused until onStop.
    */
   private void setTotalTime(String formatted) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(formatted);
      }

   }

   /**
    * Selects a track in the activity's playlist and asks the service to play it. The item comes
    * from the adapter, so trackList must be set, as onCreate does, and nothing happens when the
    * adapter has no item at that index or the service is not connected.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         item = adapter.getItem(index);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         // The play request travels as a service intent carrying TRACK_INDEX, so it goes through
         // onStartCommand rather than a direct method call.
         Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         action.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", index);
         this.startService(action);
         // Clearing the cached title view makes setTrackTitle look the view up again and lets
         // refreshControls replace the title.
         this.titleView = null;
         // An unbound service is bound now and refreshControls runs from onServiceConnected; a
         // bound one is refreshed at once.
         if(!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(action, this.playerConnection, 1);
         } else {
            this.refreshControls();
         }

      }
   }

   private void setCurrentTime(String formatted) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(formatted);
      }

   }

   /**
    * Lowercases "Audio" and appends "_event", giving "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
    * A menu group such as 3 must be mapped to TYPE_ALARM first.
    */
   private String getTypeLabel(int ringtoneType) {
      String label;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         label = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         label = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         label = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return label;
   }

   /**
    * The text is stored in statusText even when no title view exists, so it is saved and restored
    * with the instance state.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   /**
    * Asks the playlist manager to build the playlist from the track resource arrays and save it
    * afterwards. A playlist built from the key, the stored modes and this class's name is placed
    * in the manager's static slot first, then the EXPAND intent carries the array ids. The reply
    * is PLAYLIST_EXPANDED or an ERROR broadcast.
    */
   private void expandPlaylist() {
      Intent action = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio477507_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio477507/playlist_908171_714185_477507";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerName = this.getClass().getName();
      Audio477507_PlaylistManager.setLoadedPlaylist(expander.build());
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477507_track_files);
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477507_track_titles);
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477507_track_descriptions);
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477507_track_types);
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477507_playlist.json");
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(action);
      // The animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
      // ERROR_EXPANDING, or until onStop.
      this.startRefreshAnimation();
   }

   /**
    * Shows the current playlist, creating the adapter on the first call and swapping the playlist
    * afterwards. It scrolls back to the saved row and runs the one-time auto-play when both the
    * playlist and the service are present.
    */
   private void displayPlaylist() {
      if(this.trackList == null) {
         return;
      }

      if(this.trackList.getAdapter() == null) {
         this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio477507));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // getPreferences(0) is the activity's private file, separate from the named file that holds
      // the modes; savePlaybackState writes listIndex there.
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         // As in onServiceConnected, a track starts only when the service is stopped, or paused on
         // another playlist. The intent's track wins over the plain first-track request.
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // Without a pending request nothing is cleared, so the early return leaves
            // autoPlayPending false as it already was.
            if(!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by every instance of
    * this activity.
    */
   private SharedPreferences getPreferences() {
      return this.getSharedPreferences("com.ixtavio.pro.draggonballzringtones.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF. The stored name must be a RepeatMode constant or
    * valueOf throws. The playlist and service fallbacks are reached only when the preferences are
    * null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getPreferences();
      if(prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist and
    * service fallbacks apply only when the preferences are null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getPreferences();
      if(prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, falling back to 0 when none is fully visible, together
    * with the playlist's player state and current index, into the activity's private preferences.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstItem == -1) {
            firstItem = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstItem);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True when the service holds the same playlist as this activity, whether it is playing, paused
    * or stopped.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before Android M no runtime grant exists, so writing settings counts as allowed.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Counts the device as having a phone when no TelephonyManager is returned or its phone type is
    * not 0.
    */
   private boolean hasPhoneService() {
      TelephonyManager phoneService = (TelephonyManager)this.getSystemService("phone");
      return phoneService == null || phoneService.getPhoneType() != 0;
   }

   /**
    * Without a menu item the request is remembered in refreshInProgress, and onCreateOptionsMenu
    * starts the animation once the item exists.
    */
   void startRefreshAnimation() {
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.refreshInProgress = false;
      } else {
         this.refreshInProgress = true;
      }

   }

   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshInProgress = false;
   }

   /**
    * Re-reads the seek bar and rebuilds the controls from the service. While the service holds
    * this playlist, it sets the range, position, times, title, seek listener and buttons and
    * starts the progress loop; otherwise it resets everything to "0:00" and no_track.
    */
   private void refreshControls() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service title replaces the label only when no title is shown yet or the label
               // shows no_track, so a title set by a broadcast is kept.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getTitle());
               }

               String currentTime = "0:00";
               int time = this.audioService.getPosition();
               if(time != -1) {
                  this.seekBar.setProgress(time);
                  currentTime = TimeFormat.format(time);
               } else {
                  this.seekBar.setProgress(0);
               }

               this.setCurrentTime(currentTime);
               String totalTime = "0:00";
               time = this.audioService.getDuration();
               if(time != -1) {
                  totalTime = TimeFormat.format(time);
               }

               this.setTotalTime(totalTime);
               if(this.audioService.isPlaying()) {
                  // The first tick comes one second later; progressUpdater then keeps rescheduling
                  // itself while playing.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek, and only when the service holds this playlist;
                  // the time label follows the drag in either case.
                  if(fromUser && Audio477507.this.audioService != null) {
                     if(Audio477507.this.isPlayingCurrentPlaylist()) {
                        Audio477507.this.audioService.seekTo(progress);
                     }

                     Audio477507.this.setCurrentTime(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            // The list is redrawn so rows stop showing a playing state.
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * The manager reads the playlist from its static slot, so setLoadedPlaylist must run before the
    * SAVE intent is sent.
    */
   private void savePlaylist() {
      Intent action = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.SAVE", null, this, Audio477507_PlaylistManager.class);
      action.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477507_playlist.json");
      Audio477507_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(action);
   }

   /**
    * The label is forced visible after stopping, so a blink stopped in its hidden phase does not
    * leave the time hidden.
    */
   void stopTitleBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes are ignored.
      if(index < 0) {
         return;
      }

      this.playTrack(index);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group id names the action and its item id carries the row position;
    * onContextItemSelected reads both back. The ringtone entry also needs a phone, matching the
    * check in startSetRingtone.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The track info entry, group 6, is added only when the row has an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed && this.hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio477507_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with the "material" argument.
      return sharedState.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 comes from requestWriteSettingsPermission. With access granted, the waiting
      // request is retried, and startRingtoneAction then checks the storage permission; without
      // access, it is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
               this.startRingtoneAction(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
    * next go to the service when it holds this playlist, otherwise they only move the local
    * selection. Shuffle and repeat step through their modes.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId = view.getId();
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Playback starts at the playlist's current index, or 0 without a playlist, and
               // player type 0 is passed.
               action.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               action.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
               this.startService(action);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(viewId == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               // Without the service on this playlist, previous and next only move the current
               // index locally, and the list is redrawn to show the new selection.
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between sequential and shuffle; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with its toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Dispatches on the menu group set by onCreateItemContextMenu, with the item id as the playlist
    * position. An item id of -1 and unknown groups go to the superclass. Most branches return true
    * at once; only groups 11, 14 and 15 break out to the shared ending.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Group 6 stores the item and shows the progress dialog; onPrepareDialog starts the actual
      // fetch.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem infoItem = this.playlist.getItem(itemId);
            if(infoItem != null) {
               infoItem.source.isLiveStream();
               this.pendingItem = infoItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      Intent intent;
      switch(groupId) {
      case 1:
         // Groups 1 to 3 need write-settings access first; without it the request waits for the
         // settings screen, with it the storage permission step follows.
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.startRingtoneAction(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }

         return true;
      case 2:
         if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
               this.startRingtoneAction(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }

         return true;
      case 3:
         if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
               this.startRingtoneAction(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }

         return true;
      case 4:
         // Shares a plain-text line describing the tapped row through the system chooser, falling
         // back to the app label when the description is empty.
         if(this.shareAllowed) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem shareItem = this.playlist.getItem(itemId);
               if(shareItem != null) {
                  String text = this.describeTrack(shareItem);
                  if(text.length() == 0) {
                     text = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.accentColor));
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }

         return true;
      case 11:
         // Group 11 downloads a cacheable, non-live track and plays it afterwards. The play
         // request is wrapped in a PendingIntent that the cache service fires when the download is
         // done.
         if(this.playlist != null) {
            AudioItem playItem = this.playlist.getItem(itemId);
            if(playItem != null && playItem.isCacheable() && !playItem.source.isLiveStream()) {
               int requestId = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = playItem.title;
               Intent play = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.PLAY", null, this, AudioService.class);
               play.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", itemId);
               play.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
               if(currentPlaylist != null) {
                  play.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               // The play intent carries the manager's action prefix and a PendingIntent that
               // reloads Audio477507_playlist.json, so the service can rebuild the playlist when
               // it is later started from the cache.
               play.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio477507_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  play.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TITLE", title);
               }

               Intent loadIntent = Audio477507_PlaylistManager.createLoadIntent(this, "Audio477507_playlist.json");
               // Each PendingIntent gets its own IdGenerator request code, so the load and play
               // intents are not taken for the same PendingIntent.
               play.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent pendingIntent = PendingIntent.getService(this, requestId, play, 0);
               if(pendingIntent != null) {
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                  // AUTOPLAY true starts it.
                  if(this.cacheService != null) {
                     this.cacheService.startDownload(playItem.uri, false, true, pendingIntent);
                     break;
                  }

                  intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", playItem.uri);
                  intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", true);
                  intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                  this.startService(intent);
                  break;
               }

               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }
         }

         return true;
      // Group 12 downloads a cacheable, non-live track without playing it, directly or through a
      // DOWNLOAD intent with AUTOPLAY false.
      case 12:
         if(this.playlist != null) {
            AudioItem downloadItem = this.playlist.getItem(itemId);
            if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
               if(this.cacheService != null) {
                  this.cacheService.download(downloadItem.uri);
                  return true;
               }

               intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", downloadItem.uri);
               intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false);
               this.startService(intent);
               return true;
            }
         }

         return true;
      case 13:
         // Group 13 cancels the download for the row's uri, and only when the cache service is
         // bound.
         if(this.playlist != null && this.cacheService != null) {
            AudioItem retryItem = this.playlist.getItem(itemId);
            if(retryItem != null) {
               this.cacheService.cancelDownload(retryItem.uri);
               return true;
            }
         }

         return true;
      case 14:
      case 15:
         this.playTrack(itemId);
         break;
      case 16:
         // Groups 16 and 17 pause or stop only when the row is the current track of this playlist
         // in the service; any other row does nothing.
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
            return true;
         }

         return true;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
            return true;
         }

         return true;
      case 18:
         // Group 18 rewinds: the current track of this playlist seeks to 0 in the service, and the
         // cached progress for the row's uri is reset when the cache service is bound. The list is
         // redrawn when something changed.
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.audioService.seekTo(0);
               if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
               }

               changed = true;
            } else if(this.cacheService != null) {
               this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }

         return true;
      case 19:
         // Group 19 deletes the cached file for the row, directly or through a DELETE intent.
         if(this.playlist != null) {
            AudioItem deleteItem = this.playlist.getItem(itemId);
            if(deleteItem != null) {
               if(this.cacheService != null) {
                  this.cacheService.delete(deleteItem.uri);
                  return true;
               }

               intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", deleteItem.uri);
               this.startService(intent);
               return true;
            }
         }

         return true;
      default:
         return super.onContextItemSelected(item);
      }

      // Only the groups that break out of the switch reach this shared ending.
      getEventName();
      this.getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Local broadcasts from the services arrive through this manager; onStart and onStop
      // register and unregister the receivers with it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio477507_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // The controls are inflated into the stub's place; a null result hides the stub.
         controlsStub.setInflatedId(-1);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // trackList is assumed present from here on; playTrack and the broadcast handlers read its
      // adapter without a null check.
      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = AppInfo.getThemeColor(this);
      }

      boolean restoringTrackInfo;
      if(savedInstanceState != null) {
         // Restored state must use the same keys that onSaveInstanceState writes, including
         // "LastBad7Html" and "GettingTrackInfo".
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // An info fetch that was still running counts as showing track info, which changes the
         // playlist load below.
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      if(intent != null) {
         // The intent's track is honored only on a fresh creation; a recreation after rotation
         // gets -1.
         this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // A launch from a notification, or any recreation, does not auto-play.
      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      // A new load starts only when the manager is idle. If it is busy, its broadcast will deliver
      // the playlist, so only the flags are recomputed on a fresh start and the animation resumes
      // when an expansion is running.
      if(!Audio477507_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio477507_track_types, R.array.Audio477507_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            // An expandable playlist is loaded from the saved file with a maximum age of 86400000
            // ms, 24 hours. 0 is passed instead when the track info dialog is showing or being
            // restored.
            this.loadPlaylistService(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // A non-expandable playlist is built here from the resource arrays, takes the stored
            // modes and is shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio477507/playlist_908171_714185_477507";
            Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio477507_track_files, R.array.Audio477507_track_titles, R.array.Audio477507_track_descriptions, R.array.Audio477507_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = this.getShuffleMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.ownerName = this.getClass().getName();
            this.playlist = loaded.build();
            this.displayPlaylist();
         }
      } else {
         if(savedInstanceState == null) {
            this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio477507_track_types, R.array.Audio477507_track_files);
         }

         if(Audio477507_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      this.setVolumeControlStream(3);
      AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the text color from the toolbar theme;
      // onToolbarSwatchReady may call it again with a resolved color.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track info dialog, dialog 3 the indeterminate progress shown while info is
    * fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio477507.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio477507.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog TrackInfoDialog = new ProgressDialog(this);
         TrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
         TrackInfoDialog.setIndeterminate(true);
         // Cancelling the progress dialog stops the running fetch and removes the dialog, so
         // onPrepareDialog starts a new fetch next time.
         TrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio477507.this.pendingTask != null) {
                  Audio477507.this.pendingTask.cancel(true);
                  Audio477507.this.pendingTask = null;
                  Audio477507.this.pendingItem = null;
                  Audio477507.this.removeDialog(3);
               }

            }
         });
         return TrackInfoDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Inflates the options menu. The share item is kept when shareMenuVisible is set, and the
    * refresh item only when the playlist is expandable.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuVisible) {
         MenuItem share = menu.findItem(R.id.share);
         if(share != null) {
            share.setShowAsAction(2);
            if(share != null) {
               share.setShowAsAction(2);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Keeps the refresh item and starts an animation that was requested before the menu existed.
      if(this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshInProgress) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // A running info fetch is cancelled, so its callback does not reach a destroyed activity.
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Menu actions. Items that set consume are handled here; the rest, including both shuffle
    * items, also go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consume = false;
      switch(item.getItemId()) {
      // Always shows the no_current_track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         consume = true;
         break;
      case R.id.refresh:
         // The scroll row and player state are saved before expanding, so displayPlaylist can
         // scroll back after PLAYLIST_EXPANDED.
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         consume = true;
         break;
      case R.id.repeat_mode_all:
         // Repeat entries act only when a playlist exists; otherwise the superclass gets the item.
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            consume = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            consume = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            consume = true;
         }
         break;
      case R.id.share:
         String shareText = "";
         // Share text prefers the service: the playing title unless it is no_track, then the
         // current item's uri when it has a url. Without a track, the activity's current item is
         // described. The app label is the last fallback.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getTitle();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, title);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.hasUrl()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + current.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.describeTrack(this.playlist.getCurrentItem());
         }

         if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.accentColor));
         }

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         consume = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         consume = true;
         break;
      default:
         break;
      }

      if(!consume) {
         consume = super.onOptionsItemSelected(item);
      }

      return consume;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The scroll row and player state are stored each time the activity leaves the foreground.
      this.savePlaybackState();
      this.retainingConfig = false;
   }

   /**
    * Prepares dialogs each time they are shown: dialog 2 gets the stored track info fields, dialog
    * 3 starts the info fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Nothing is filled unless the info dialog was opened by showTrackInfo and its view
         // exists.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
               // An empty title shows the track_has_no_title string instead.
               title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each row's heading, divider and text are hidden together when its field
            // is empty.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted so it runs after the dialog lays out the new text;
                     // scrolling at once could find no content height yet.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio477507.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // For live streams, metadata is fetched only when the url differs from
            // lastBadHtml. Otherwise the dialog shows just the title.
            if(item.source.isLiveStream()) {
               // A live stream with a new url is downloaded by Downloader and answered through the
               // download listener; a url equal to lastBadHtml goes straight to showTrackInfo with
               // empty data.
               if(this.isNewHtml(item.uri)) {
                  this.pendingItem = item;
                  Downloader streamTask = new Downloader(new Audio477507_TrackInfoDownloadListener(this, item));
                  this.pendingTask = streamTask;
                  streamTask.execute(item.uri);
                  return;
               }

               this.showTrackInfo(item, TrackInfo2.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoCallback onInfoAvailable = new Audio477507_TrackInfoLoadedCallback(this, item);
            // Asset tracks read their metadata from an AssetFileDescriptor; all other non-live
            // tracks use RemoteInfoTask on the uri.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(onInfoAvailable);
               this.pendingTask = assetTask;

               try {
                  String path = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // A non-empty playlist folder prefixes the asset path; for example folder
                  // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                  if(folder != null && !"".equals(folder)) {
                     path = folder + "/" + path;
                  }

                  assetTask.execute(this.getAssets().openFd(path));
               } catch (IOException e) {
                  e.printStackTrace();
                  this.pendingTask = null;
                  this.pendingItem = null;
                  if(this.mainHandler != null) {
                     this.mainHandler.post(new Audio477507_ShowTrackInfoRunnable(this, item));
                  }
               }

               return;
            }

            RemoteInfoTask remoteTask = new RemoteInfoTask(onInfoAvailable);
            this.pendingTask = remoteTask;
            remoteTask.execute(item.uri);
            return;
         }

         // Without an item to fetch, the error runnable is posted instead.
         if(this.mainHandler != null) {
            this.mainHandler.post(new Audio477507_TrackInfoErrorRunnable(this));
         }
      }

   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is shown; unknown repeat modes check "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
      if(shuffleGroup != null) {
         SubMenu shuffleSubmenu = shuffleGroup.getSubMenu();
         if(shuffleSubmenu != null) {
            MenuItem shuffleItem = shuffleSubmenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if(shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }

      MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
      if(repeatGroup != null) {
         SubMenu repeatSubmenu = repeatGroup.getSubMenu();
         if(repeatSubmenu != null) {
            int id = R.id.repeat_mode_off;
            switch(this.getRepeatMode()) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem repeatItem = repeatSubmenu.findItem(id);
            if(repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from startRingtoneAction and map to the three ringtone types. An
    * empty grantResults array counts as not granted. The pending request is cleared whatever the
    * outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists reload on restart. A manager status of EXPANDED triggers a new
      // expansion, SAVED a load with a maximum age of 24 hours; any other status does nothing.
      if(this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio477507_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistService(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The item is saved only while a fetch is running; onCreate treats its presence as a
      // restored info dialog.
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll position is read from the dialog only while it is showing; otherwise the key is
      // absent and onCreate falls back to 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View info = this.trackInfoView.findViewById(R.id.scrollview);
         if(info != null) {
            this.trackInfoScrollY = info.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read from PodcastPreferences each time the activity starts.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds with the START action and player type 0. serviceStarting keeps a second start from
      // binding again before onServiceConnected runs.
      if(!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         Intent startIntent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playerConnection, 1);
      }

      if(!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new Audio477507.AudioServiceReceiver();
         // The four receivers are registered in onStart and unregistered in onStop, so broadcasts
         // reach the activity only while it is started.
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new Audio477507.SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.cacheReceiver == null) {
         this.cacheReceiver = new Audio477507.AudioCacheServiceReceiver();
         this.broadcastManager.registerReceiver(this.cacheReceiver, AudioCacheService.createBroadcastFilter());
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new Audio477507.PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // The controls are reset right away; a bind that completes later refreshes them again from
      // onServiceConnected.
      this.refreshControls();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio477507_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      // The sync task is cancelled before the cache service is unbound; it checks isCancelled
      // between items.
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind still connecting is undone too; serviceStarting is reset here, so the next onStart
      // binds again.
      if(this.serviceBound || this.serviceStarting) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceStarting = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      if(this.cacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }

      // Cached view references are dropped, so refreshControls and setTrackTitle look the views up
      // again after onStart.
      this.titleView = null;
      this.seekBar = null;
      // Collapses a running refresh animation; an expansion still running shows it again through
      // onCreate or onRestart.
      this.stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int spinnerTextColor) {
      // -1 means no toolbar color, so the controls keep their background; the text color is
      // applied in either case.
      if(toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout controlsContainer = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlsContainer != null) {
            controlsContainer.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(spinnerTextColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Receives the playlist manager's answers. A loaded or expanded playlist replaces the
    * activity's playlist, takes the stored modes and is shown and handed to the service. An empty
    * load triggers an expansion, and an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService = true;
            // Decided before the playlist is replaced: the service is updated when it has no
            // playlist or holds the same playlist as the old local one, and skipped when it is
            // busy with another list.
            if(Audio477507.this.audioService == null || Audio477507.this.audioService.getPlaylist() != null && !Audio477507.this.audioService.getPlaylist().isSamePlaylist(Audio477507.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio477507.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio477507.this.getShuffleMode();
            Playlist loaded = Audio477507_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               // The stored repeat and shuffle modes override whatever the loaded playlist
               // carried.
               Audio477507.this.playlist = loaded;
               Audio477507.this.playlist.repeatMode = repeatMode;
               Audio477507.this.playlist.shuffleMode = shuffleMode;
               Audio477507.this.syncServicePlaylist(Audio477507.this.playlist);
               Audio477507.this.displayPlaylist();
               Audio477507.this.updateModeIndicators();
               // The freshly loaded playlist is saved back through the manager.
               Audio477507.this.savePlaylist();
               if(updateService) {
                  Audio477507.this.audioService.setPlaylist(Audio477507.this.playlist);
                  Audio477507.this.audioService.startIndex = 0;
               }

               Audio477507.this.refreshControls();
               // A service paused on this playlist starts the time label blinking, as in
               // onServiceConnected.
               if(Audio477507.this.audioService != null && Audio477507.this.isPlayingCurrentPlaylist() && Audio477507.this.audioService.getState() == AudioService.PlayerState.Paused && Audio477507.this.blinker != null) {
                  Audio477507.this.blinker.start();
               }
            }

            return;
         }

         if("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A load that finds nothing falls back to expanding from the resource arrays.
            Audio477507.this.expandPlaylist();
            return;
         }

         // Handled like PLAYLIST_LOADED, without saving afterwards, since the expand intent
         // already asked the manager to save.
         if("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = true;
            if(Audio477507.this.audioService == null || Audio477507.this.audioService.getPlaylist() != null && !Audio477507.this.audioService.getPlaylist().isSamePlaylist(Audio477507.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio477507.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio477507.this.getShuffleMode();
            Playlist expanded = Audio477507_PlaylistManager.getLoadedPlaylist();
            if(expanded != null) {
               Audio477507.this.playlist = expanded;
               Audio477507.this.playlist.repeatMode = repeatMode;
               Audio477507.this.playlist.shuffleMode = shuffleMode;
               Audio477507.this.syncServicePlaylist(Audio477507.this.playlist);
               Audio477507.this.displayPlaylist();
               Audio477507.this.updateModeIndicators();
               if(updateService) {
                  Audio477507.this.audioService.setPlaylist(Audio477507.this.playlist);
                  Audio477507.this.audioService.startIndex = 0;
               }
            }

            Audio477507.this.stopRefreshAnimation();
            return;
         }

         if("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS");
            // Only ERROR_EXPANDING has an effect; save and load errors are ignored.
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio477507.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives player broadcasts and applies them to the controls, ignoring them all unless the
    * service holds this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio477507.this.isPlayingCurrentPlaylist()) {
            return;
         }

         String extra;
         if("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED".equals(action)) {
            extra = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.STATE");
            intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
            // The STATE extra must name an AudioService.PlayerState constant for valueOf.
            switch(AudioService.PlayerState.valueOf(extra)) {
            // Preparing shows the new title, a pause button and a zero position.
            case Preparing:
               if(Audio477507.this.audioService != null) {
                  Audio477507.this.setTrackTitle(Audio477507.this.audioService.getTitle());
               }

               Audio477507.this.updatePlayPauseButtons(true);
               Audio477507.this.stopTitleBlink();
               if(Audio477507.this.seekBar != null) {
                  Audio477507.this.seekBar.setProgress(0);
               }

               Audio477507.this.setCurrentTime("0:00");
               break;
            // Stopped resets the position and buttons and blanks the title, unless it already
            // shows no_track.
            case Stopped:
               if(Audio477507.this.seekBar == null) {
                  Audio477507.this.seekBar = (SeekBar)Audio477507.this.findViewById(R.id.seekbar);
               }

               if(Audio477507.this.seekBar != null) {
                  Audio477507.this.seekBar.setProgress(0);
               }

               Audio477507.this.setCurrentTime("0:00");
               Audio477507.this.updatePlayPauseButtons(false);
               Audio477507.this.stopTitleBlink();
               if(Audio477507.this.statusText != null && !Audio477507.this.statusText.equals(Audio477507.this.getString(R.string.no_track))) {
                  Audio477507.this.setTrackTitle("");
               }
               break;
            case Playing:
               // Playing rebuilds the controls, which also restarts the one-second progress loop.
               Audio477507.this.refreshControls();
               Audio477507.this.updatePlayPauseButtons(true);
               Audio477507.this.stopTitleBlink();
               break;
            case Paused:
               // Paused shows the play button and starts the time label blinking until a Playing,
               // Stopped or Preparing state stops it.
               Audio477507.this.updatePlayPauseButtons(false);
               if(Audio477507.this.blinker != null) {
                  Audio477507.this.blinker.start();
               }
               break;
            default:
               break;
            }

            // Every state change redraws the list so the rows show the new playing state.
            RecyclerView.Adapter adapter = Audio477507.this.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 and is ignored until the seek bar has been looked
            // up.
            if(Audio477507.this.seekBar != null) {
               int position = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.SEEK_POSITION", 0);
               Audio477507.this.seekBar.setProgress(position);
               Audio477507.this.setCurrentTime(TimeFormat.format(position));
            }
         } else if("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            extra = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. While the service is stopped, a non-empty text is
            // blanked unless the title already shows no_track.
            if(extra == null || extra.length() == 0) {
               extra = Audio477507.this.getString(R.string.no_track);
            } else if(Audio477507.this.audioService != null && Audio477507.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio477507.this.statusText != null && !Audio477507.this.statusText.equals(Audio477507.this.getString(R.string.no_track))) {
               extra = "";
            }

            Audio477507.this.setTrackTitle(extra);
         } else if("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR".equals(action)) {
            extra = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE");
            // A player error message replaces the title; a missing message changes nothing.
            if(extra != null) {
               Audio477507.this.setTrackTitle(extra);
            }
         }

      }
   }

   // Brings the cache state of each playlist item in line with the files on disk and the player state
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by the cache connection before execute; doInBackground reads the playlist and both
       * services through it.
       */
      Audio477507 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         // The work runs only when a playlist exists and the cache service is bound. The result
         // tells onPostExecute whether the list must be redrawn.
         if(playlist != null && this.activity.cacheService != null) {
            boolean useCache = CachePolicy.keepCached();
            boolean autoFetch = CachePolicy.autoDownload();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // With the service on another playlist, AudioItem.empty() stands in as the current
               // item, so no row counts as current.
               AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // The loop checks isCancelled before each item, so a cancel from onStop ends it
               // early.
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = AudioItem.isSame(item, currentItem);
                     if(this.activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A pinned entry loses its cached flag when caching is disabled or its
                        // file is missing; an unpinned DOWNLOADED entry becomes cached when the
                        // file exists and NONE otherwise.
                        if(cacheItem.pinned) {
                           if(!(useCache && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.cacheService.setCached(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(useCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.setCached(uri, true);
                           } else {
                              this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, QUEUED entries of cacheable, non-live tracks are
                        // downloaded. Entries marked PLAYING or STREAMING that are not the
                        // service's current track become STOPPED.
                        if(autoFetch && state == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.source.isLiveStream()) {
                              this.activity.cacheService.download(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track takes the player's state: STREAMING or PLAYING while
                     // playing, PAUSED while paused. Any other player state leaves the entry as it
                     // is.
                     if(samePlaylist && isCurrent) {
                        CacheItem.CacheState playerState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              playerState = CacheItem.CacheState.STREAMING;
                           } else {
                              playerState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           playerState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setState(uri, playerState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the player service only the pinned and DOWNLOADED reconciliation runs;
               // entries already in line are skipped with continue and do not mark a change.
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.pinned) {
                           if(useCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setCached(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(useCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.setCached(uri, true);
                           } else {
                              this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The list is redrawn only when the task was not cancelled, something changed and the
         // list view still exists.
         if(!this.isCancelled() && changed && this.activity.trackList != null) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
