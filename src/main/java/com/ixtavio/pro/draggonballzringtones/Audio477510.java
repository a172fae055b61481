/*
 * Shows an audio playlist with a control bar (play, pause, previous, next, shuffle, repeat, seek
 * bar) that drives a bound AudioService, and per-track context menus for setting a track as
 * ringtone, notification or alarm sound, sharing it, caching it and showing its track info. The
 * playlist is either built directly from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio477510_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers four
 * receivers; onStop saves, unbinds and unregisters them, so service fields are usable only between
 * those calls. Setting a sound passes through write-settings and storage permission steps, with
 * pendingType and pendingPosition carrying the request across the asynchronous callbacks.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Acts as the click listener for every control button and as both item listeners of the
 * PlaylistAdapter; refreshList passes this activity to the adapter for each of those roles.
 */
public class Audio477510 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	
	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Each value is a context menu group id; onCreateItemContextMenu passes the track position as
	 * the item id, so one group covers every row and onContextItemSelected reads the group to pick
	 * the action and the item id to pick the track. Only the track info, ringtone, notification,
	 * alarm and share groups are added by this class, but every group is still dispatched.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_TRACK_INFO = 6;
	
	private static final int MENU_PLAY_NOW = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;
	
	// Permission request types
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as ActivityCompat.requestPermissions request codes and as
	 * pendingType tags that requestStoragePermission and onRequestPermissionsResult map to
	 * RingtoneManager types. 50 is the startActivityForResult code for the write-settings screen
	 * and is kept apart from them so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int toolbarColor;
	
	/**
	 * A value of -1 means the theme color has not been read yet; onCreate fills it once. It is
	 * also passed as the second argument of AppInfo.getLabel when share text falls back to the app
	 * label.
	 */
	int defaultColor = -1;
	/**
	 * Together these hold a sound request that is waiting on a permission. Both are -1 when
	 * nothing is pending; every denial, dialog cancel and onRequestPermissionsResult call resets
	 * them to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast so a new shuffle or repeat message replaces the one on
	 * screen instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both start at the same value and are replaced by applyThemeColor: activeColor tints the main
	 * controls and enabled mode indicators, inactiveColor tints shuffle and repeat when they are
	 * off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Mirrors the text last given to setTrackTitle. It is saved as "StatusText" and compared
	 * against the no_track string to decide whether a title may be overwritten or blanked.
	 */
	private String currentTitle;
	
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Binding is asynchronous,
	 * so nearly every use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * serviceBinding is raised before bindService so a second onStart does not bind again while a
	 * connection is still pending. onServiceConnected sets serviceBound but leaves serviceBinding
	 * raised; onStop lowers both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	
	// Menu controls
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	
	/**
	 * Flipped by the blinker runnable on each run so the current-time label alternates between
	 * shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created anew on each cache service connection and cancelled in onStop, so at most one
	 * reconciliation run belongs to this activity at a time.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; track-info callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads its scroll view to keep the scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * Filled by setTrackInfo and saved and restored across recreation, so dialog 2 can be rebuilt
	 * with the same text without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while progress dialog 3 is up. It is saved as
	 * a Parcelable, and when restored it makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfo;
	
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream uri equal to this value gets an empty TrackInfo2 instead of a download in
	 * onPrepareDialog. It is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Index of a track requested by the launching intent, or -1 for none. It is read only on first
	 * creation and consumed by whichever of refreshList and onServiceConnected first sees both the
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track resource arrays describe a playlist the playlist manager must expand; it
	 * selects the load, save and refresh paths and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not opened from the notification; it starts track 0 once if the
	 * player is idle and is then cleared.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh menu item whose action view is expanded while a refresh runs; it is null when
	 * the menu has not been built or the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh started while refreshItem was still null, so onCreateOptionsMenu can
	 * start the spinner once the item exists; it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
	 * it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's current playlist. It is replaced by a loaded or expanded playlist and may be
	 * swapped for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheRequest cacheRequest;
	
	// Playback controls
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView trackTitleView;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	
	// Toggles the visibility of the current time so that it blinks
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The label may not be looked up yet; the visibility flag flips only when it exists,
			// so the blink phase does not advance without a view.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Moves the seek bar and current-time label to the player position, then reposts itself after
	 * 1000 ms. It reposts only while the service reports playing, so the loop ends on its own
	 * after a pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Runs on the UI thread when the bind completes: caches the service, refreshes the controls,
	 * resumes blinking for a paused track of this playlist, then reconciles playlists and pending
	 * autoplay.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; get() yields the service object
			// itself, so calls below go straight to it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			// When reattaching to a service that is paused on this playlist, the blinker is
			// started.
			if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// Reconciliation needs both sides. A service with no tracks gets this playlist without
			// autoplay; a service already holding the same playlist is adopted instead, so the
			// list and the player share one current index and state. A service on another playlist
			// is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						// The adapter is repointed at the service's instance so row highlights
						// follow the player's current index.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A track requested by the launching intent takes precedence over
				// autoplay-on-start. Both flags are cleared so the request fires only once. A track
				// starts only when the service is stopped or paused on another playlist.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// The flags are cleared whether or not a track started, so a busy player is never
				// interrupted by a later reconnection.
				if (autoPlayTrack >= 0)
				{
					if (idle)
						playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (idle)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
			
			// Icons follow the persisted modes, which may differ from what the service had before
			// this activity set them.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag drops; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Entries from the shared "audio_cache.dat" are merged into the service before it
			// switches to this activity's own cache file; then a CacheUpdateTask reconciles the
			// playlist's cache states with the files on disk and the player.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.switchFile("Audio477510_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			// The task reads everything through this field, so it has to be set before execute
			// starts doInBackground.
			cacheUpdateTask.activity = Audio477510.this;
			cacheUpdateTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost connection drops any request tied to the old service instance.
			cacheRequest = null;
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio477510_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if writing is now allowed and a sound
		// request is pending, it moves on to the storage permission step; otherwise the request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		// Dispatches on the id of the clicked control; every branch that talks to the player
		// checks the service first because the bind may not have finished.
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null) {
					// Play hands this playlist to the service and sends a PLAY intent through
					// startService, so the service is started as well as bound; the track index is
					// the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the player is on this playlist, previous and next go to the service;
				// otherwise only the playlist's own cursor moves and the list is redrawn so the
				// highlighted row follows.
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between exactly two modes; any mode other than SEQUENTIAL turns
				// it off.
				Playlist.ShuffleMode mode = currentShuffleMode();
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = currentRepeatMode();
				
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
				// mode each time.
				switch (mode) {
					case OFF: {
						setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set by onCreateItemContextMenu; an id of -1 means
		// the item is not one of this activity's rows and goes to the superclass.
		int position = item.getItemId();
		
		if (position != -1)
		{
			int group = item.getGroupId();
			
			// Cases that break instead of returning fall to the return true after the switch, so
			// the selection counts as handled even when nothing was done.
			switch (group) {
				case MENU_RINGTONE: {
					// Setting a sound needs two grants in order: the write-settings permission
					// (checked by canWriteSettings) and then storage. Without the first,
					// requestWriteSettings stores the request and the flow resumes in
					// onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, position);
						}
						else {
							requestWriteSettings(REQUEST_RINGTONE, position);
						}
						return true;
					}
					break;
				}
				case MENU_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, position);
						}
						else {
							requestWriteSettings(REQUEST_NOTIFICATION, position);
						}
						return true;
					}
					break;
				}
				case MENU_ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM, position);
						}
						else {
							requestWriteSettings(REQUEST_ALARM, position);
						}
						return true;
					}
					break;
				}
				case MENU_SHARE: {
					if (shareEnabled)
					{
						Intent intent = null;
						
						// Sharing builds text from the item's title, album, artist, year and URL;
						// if that text comes back empty, the app label is shared instead.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							
							if (audioItem != null)
							{
								String listeningText = getListeningText(audioItem);
								
								if (listeningText.length() == 0)
								{
									String label = AppInfo.getLabel(this, defaultColor);
									listeningText = getString(R.string.listening_to, label);
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				case MENU_DOWNLOAD_AND_PLAY: {
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Only cacheable items that are not live streams can be downloaded, since
						// a live stream has no finite file to store.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
							// A fresh IdGenerator request code per track keeps PendingIntents for
							// different tracks apart; PendingIntents with equal request codes and
							// matching intents would be merged, because extras are not compared.
							int requestCode = IdGenerator.next();
							String title = audioItem.title;
							
							// Intent that plays the track once it has been downloaded
							Intent playIntent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
							
							if (playlist != null) {
								playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_ID", playlist.id);
							}
							
							playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio477510_PlaylistManager.getPrefix());
							
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TITLE", title);
							}
							
							// The PLAY intent also carries a PendingIntent that reloads this
							// activity's playlist from its JSON file, so the service can rebuild
							// the playlist if this activity is gone when the download ends.
							Intent loadIntent = Audio477510_PlaylistManager.createLoadIntent(this, "Audio477510_playlist.json");
							playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							
							if (pendingPlayIntent != null)
							{
								// With the cache service bound, the download starts directly;
								// otherwise the service is started with a DOWNLOAD intent carrying
								// the same uri, autoplay flag and play PendingIntent.
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
								}
								else {
									Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", true);
									intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(intent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							
							// Reached only if no PendingIntent could be made; the selection still
							// counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				case MENU_DOWNLOAD: {
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
								return true;
							}
							
							Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				}
				case MENU_CANCEL_DOWNLOAD: {
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				case MENU_PLAY_NOW:
				case MENU_PLAY: {
					playTrack(position);
					
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case MENU_PAUSE: {
					if (audioService != null && playlist != null)
					{
						// Pause, stop and reset act only when the player holds this playlist and
						// the row is its current track; other rows fall through and nothing
						// happens.
						boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						
						if (isActivePlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							
							startService(intent);
							return true;
						}
					}
					break;
				}
				case MENU_STOP: {
					if (audioService != null && playlist != null)
					{
						boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						
						if (isActivePlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							
							startService(intent);
							return true;
						}
					}
					break;
				}
				case MENU_RESET_POSITION: {
					if (audioService != null && playlist != null)
					{
						boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean changed = false;
						
						// Reset seeks the player to 0 when this row is playing and also zeroes the
						// cache service's stored progress for the uri; the list is redrawn if
						// either happened.
						if (isActivePlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							changed = true;
						}
						
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case MENU_DELETE_FROM_CACHE: {
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes directly through a bound cache service, or starts the
							// service with a DELETE intent when it is not bound.
							if (cacheService != null) {
								cacheService.delete(audioItem.uri);
								return true;
							}
							
							Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				}
				case MENU_TRACK_INFO: {
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							// Remembering the item and showing progress dialog 3 starts the fetch,
							// because onPrepareDialog for id 3 launches the matching info task.
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					
					return true;
				}
				default: {
					// Groups this activity does not define go to the superclass.
					return super.onContextItemSelected(item);
				}
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which uses it to register the four receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio477510_activity_title);
		
		// The control bar lives in a ViewStub so its layout is inflated here; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
			// instead of replacing it.
			stub.setInflatedId(-1);
			
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons may already be cached by updatePlayPauseButtons; each lookup
		// tolerates a missing view.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		// The recycler's size does not depend on its rows, so setHasFixedSize skips relayout of
		// the recycler itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Set only while still -1, so a later swatch or recreation does not reread the theme.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getThemeColor(this);
		}
		boolean needPlaylist = false;
		
		// Restores the dialog text, the in-progress info item, the status title and the refresh
		// flags saved by onSaveInstanceState; a pending info fetch marks that a playlist is
		// needed.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key matches the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				needPlaylist = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		boolean fromNotification = false;
		
		if (intent != null)
		{
			// Read only on first creation, so a rotation does not start the requested track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			
			// Don't autoPlayTrack if we are continuing from notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Example: a fresh launch from the app list gives true, a launch from the notification
		// gives false, and any recreation gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		
		// When the playlist manager is idle, this instance decides how to obtain the playlist;
		// when it is busy, the result will arrive as a broadcast once onStart registers the
		// receiver.
		if (!Audio477510_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist currently not being handled, so expand it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio477510_track_types, R.array.Audio477510_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// 86,400,000 ms is 24 × 60 × 60 × 1000. A max age of 0 is passed instead when the
				// info dialog was showing or being fetched before recreation.
				long maxAge = 86400000; // 24 hours
				if (showingTrackInfo || needPlaylist) {
					maxAge = 0;
				}
				
				loadPlaylist(maxAge);
			}
			else
			{
				// Create and display the playlist directly
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio477510/playlist_908171_714185_477510";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio477510_track_files, R.array.Audio477510_track_titles, R.array.Audio477510_track_descriptions, R.array.Audio477510_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = this.currentShuffleMode();
				tracksExpander.repeatMode = this.currentRepeatMode();
				tracksExpander.ownerName = this.getClass().getName();
				playlist = tracksExpander.build();
				
				refreshList();
			}
		}
		else
		{
			// On recreation playlistExpandable was already restored, so it is recomputed only on a
			// fresh start; a running expansion shows the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio477510_track_types, R.array.Audio477510_track_files);
			}
			
			if (Audio477510_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColor use the toolbar theme's text color until onToolbarSwatchReady
		// supplies a swatch color.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the gathered track info and dialog 3 is the progress dialog shown while
		// the info is fetched.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel lower the flag, so the dialog is not shown
								// again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the running info task and drops the item; removeDialog
						// discards the dialog so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is forced into the toolbar as an action when shareInMenu is set and
		// removed otherwise.
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Share will only be in the menu if its enabled
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists; a spinner that was running
		// before recreation restarts now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				// If previous instance was spinning, keep spinning
				startRefresh();
			}
		}
		else
		{
			// The refresh button is only shown for an expandable playlist
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		
		return result;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the task keeps its completion callback from running against a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This item only shows a toast; no track is scrolled to.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String listeningText = "";
				AudioItem current = null;
				
				// Share prefers the player's now-playing title plus the item's URL. The no_track
				// placeholder title is not shared.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTitle();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					
					current = audioService.getCurrentItem();
					if (current != null)
					{
						if (current.hasUrl())
						{
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += current.uri;
						}
					}
					
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a player track, the playlist's current item is described instead.
					AudioItem playingItem = playlist.getCurrentItem();
					listeningText = getListeningText(playingItem);
				}
				
				// Example: with no player track and no current playlist item the text is empty, so
				// it becomes the listening_to string with the app label.
				if (listeningText.length() == 0)
				{
					String label = AppInfo.getLabel(this, defaultColor);
					listeningText = getString(R.string.listening_to, label);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		
		if (handled) {
			return true;
		}
		else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saving on every pause keeps the list position and current track even if the process is
		// killed while in the background.
		savePreferences();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: {
				// The dialog is filled only while showingTrackInfo is set; it is also rebuilt
				// after recreation from the restored fields.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title text instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional field (artist, album, year, station info, description) hides
					// its heading, divider and text when empty, so only fields with content take
					// space.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// The scroll is restored in a posted runnable because the scroll view
							// has no laid-out content until after this callback.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			case 3: {
				// Dialog 3 starts the fetch that fits the item; all three paths end in
				// showTrackInfo, which closes this dialog and opens dialog 2.
				if (gettingTrackInfo != null)
				{
					AudioItem item = gettingTrackInfo;
					final AudioItem finalItem = item;
					
					// A live stream is a station rather than a file, so its info comes from
					// downloading its status page instead of reading track tags.
					if (item.source.isLiveStream())
					{
						// Live streams show the station info of the stream
						
						if (isNewHtml(item.uri))
						{
							gettingTrackInfo = item;
							
							// The listener receives the page and calls back into this activity;
							// trackInfoTask keeps the task so cancel or onDestroy can stop it.
							Downloader downloader = new Downloader(new TrackInfoDownloadListener(this, finalItem));
							
							trackInfoTask = downloader;
							downloader.execute(item.uri);
						}
						else {
							// The station info of this stream could not be read before, so show the item alone
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						TrackInfoCallback listener = new TrackInfoLoadedCallback(this, finalItem);
						
						gettingTrackInfo = item;
						
						// Bundled assets are opened as file descriptors from the APK; any other
						// item is read remotely from its uri.
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							
							try {
								String assetName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								
								// Assets live under the playlist's folder when one is set;
								// example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								
								assetInfoTask.execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								e.printStackTrace();
								
								// If the asset cannot be opened, the fetch state is cleared and
								// the item is shown without tag info.
								trackInfoTask = null;
								gettingTrackInfo = null;
								
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, finalItem));
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							
							remoteInfoTask.execute(item.uri);
						}
					}
				}
				else {
					if (handler != null)
					{
						// With no item to fetch (for example after recreation lost it), an error
						// runnable is posted instead of starting a task.
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			
			if (submenu != null)
			{
				// The submenu entry matching the current mode is checked each time the menu opens,
				// so it follows changes made from the control bar.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				
				// Off is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
				// off entry.
				int repeatModeItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatModeItem = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatModeItem = R.id.repeat_mode_all;
						break;
					}
				}
				
				MenuItem item = submenu.findItem(repeatModeItem);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE: {
				// The request code equals the pendingType passed to requestPermissions; only a
				// grant proceeds to set the sound for pendingPosition.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared whatever the result, including for codes handled by the
		// superclass.
		pendingType = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On coming back to an expandable playlist, an EXPANDED status triggers a new expansion
		// and a SAVED status reloads the saved file under the same 24-hour max age as onCreate.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Audio477510_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000; // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause lowers
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written only while a fetch is running, so onCreate's needPlaylist check sees null
		// otherwise.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", currentTitle);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding is skipped while a bind is already pending or bound. The START intent with
		// BIND_AUTO_CREATE creates the service if needed; audioConnection then reconciles
		// playlists and autoplay.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service's connection callback merges and switches its cache file and starts a
		// CacheUpdateTask.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it, so there is one registration per start.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (cacheReceiver == null)
		{
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.createBroadcastFilter());
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs before the bind completes, so the controls first show the idle state, unless a
		// service reference is still cached from a previous bind.
		updatePlayerUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio477510_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The cache task touches this activity's fields, so it is cancelled before the services it
		// reads are unbound.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// A bind still connecting is undone too. Unbinding resets both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Receivers are unregistered so no broadcast reaches the controls while the activity is
		// not visible.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropping the cached views makes updatePlayerUi and setTrackTitle look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner stops, but a refresh still in progress reports back through the receiver on
		// the next start.
		stopRefresh();
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrant, int vibrantDark)
	{
		// -1 means no vibrant color was found; the control bar then keeps its layout background.
		if (vibrant != -1)
		{
			toolbarColor = vibrant;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// applyThemeColor treats a vibrantDark of -1 as "use the toolbar theme's text color".
		applyThemeColor(vibrantDark);
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	// For ItemClickListener
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; playTrack does the rest.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	// For ItemContextListener
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		// Menu entries are added only for a valid index; the header shows the item's title, or a
		// generic title when the item is null.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Add the sound options to the menu
			
			if (ringtoneEnabled && hasPhone()) {
				// The ringtone entry is offered only on devices with a phone radio, since
				// setAsSound refuses ringtones without one.
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void playTrack(int position)
	{
		// The current index is set first so the list highlight follows even if the service is not
		// available yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// The item is taken from the adapter; without an adapter or a bound service nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", position);
			
			startService(intent);
			
			// Clearing the cached title view makes updatePlayerUi rewrite the title from the
			// service, since it does so only when the view is uncached or the title is empty or
			// no_track.
			trackTitleView = null;
			
			// If the service is not bound yet, the same PLAY intent is used to bind, and
			// onServiceConnected refreshes the controls once it connects.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlayerUi();
		}
	}
	
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once; later playlists are swapped into it so scroll state and
		// listeners are kept.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477510));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restores the first visible row saved by savePreferences in the activity's own
		// preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			int visibleIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleIndex);
			}
		}
		
		// The early return keeps both autoplay flags set when the playlist or service is missing,
		// so onServiceConnected can still act on them.
		if (playlist == null || audioService == null) {
			return;
		}
		else if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			
			// && binds tighter than ||, so this reads: stopped, or paused on another playlist;
			// example: paused on this same playlist does not restart.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			
			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		
		// Reached only with both playlist and service present; autoplay-on-start then fires at
		// most once.
		autoPlayOnStart = false;
	}
	
	// Asks the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The manager answers asynchronously with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast; PlaylistManagerReceiver expands the playlist in the second case.
		Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.LOAD", null, this, Audio477510_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477510_playlist.json");
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private SharedPreferences getPrefs() {
		// A named preferences file that holds the shuffle and repeat modes, separate from the
		// activity-private preferences used by savePreferences.
		return getSharedPreferences("com.ixtavio.pro.draggonballzringtones.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode currentRepeatMode()
	{
		// The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
		// that is not a RepeatMode constant; with nothing stored, the default "OFF" yields OFF.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		// The playlist, then the service, then OFF are consulted only when no preferences object
		// was obtained.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			// Same scheme under "PLAYLIST_MODE", defaulting to SEQUENTIAL when nothing is stored.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private void savePreferences()
	{
		if (layoutManager != null) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned while no row is completely visible, for example before
			// layout; 0 is stored instead.
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			
			// getPreferences uses a file private to this activity class, distinct from the mode
			// file of getPrefs.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	// Hands the new playlist to the player, keeping the position of the playing track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign playlist before calling, so the equals check below compares the service's
		// playlist with the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.verify();
				
				// When the service holds another object, a different playlist is left alone; for
				// the same playlist, the track the service is playing is located in the new list.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's own index is trusted only if its item is the one the service
					// is playing; otherwise the playing item is searched in the new list, first as
					// an item and then by uri. Example: the service plays uri X at old index 3 and
					// the new list has X at 5, so the new index is 5.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes over the player's state so row rendering matches what is
				// playing.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// Active controls need the service to be on this playlist; any other player state
			// resets the bar to the idle look.
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					// The bar's range is the track duration, in the same units as the positions
					// from getPosition.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					
					int position = audioService.getPosition();
					String timeText = "0:00";
					
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					
					setTimeCurrent(timeText);
					
					timeText = "0:00";
					int duration = audioService.getDuration();
					
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					
					setTimeTotal(timeText);
					
					// The progress loop starts only while playing; progressUpdater stops
					// rescheduling itself once playback ends.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener replaces the previous one on each call. User drags seek the
				// player only while it is on this playlist, but the time label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							
							setTimeCurrent(TimeFormat.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: bar disabled and zeroed, times "0:00", title no_track, blinking
				// stopped with the time left visible, list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing on this playlist; exactly one of the two
		// buttons is visible at a time.
		boolean isPlayingNow = playing && isPlaybackActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isPlayingNow) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isPlayingNow) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private static boolean isCacheFileExisting(Audio477510 activity, String path)
	{
		// Static so CacheUpdateTask can call it for any activity instance; false without a bound
		// cache service or with a null or empty path.
		return activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getCacheFilePath(path)).exists();
	}
	
	// True if the uri differs from the last one whose station info could not be read
	private boolean isNewHtml(String uri)
	{
		// A null uri counts as not new.
		return (uri != null && !uri.equals(lastBadHtml));
	}
	
	private String getListeningText(AudioItem item)
	{
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)",
		// followed by a space and the uri when the item has a URL. Without a title only the uri is
		// used.
		String listening = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				
				String details = "";
				
				// Parentheses are added only when at least one detail exists, and present details
				// are joined with ", " in album, artist, year order.
				if (hasAlbum || hasArtist || hasYear)
				{
					details += " (";
					
					if (hasAlbum)
					{
						details += album;
						
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasArtist)
					{
						details += artist;
						
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					
					details += ")";
				}
				
				listening = item.title + details;
				
				if (item.hasUrl()) {
					if (listening.length() > 0) {
						listening += " ";
					}
					listening += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0) {
					listening = item.uri;
				}
			}
		}
		
		// Even an empty description is wrapped in the listening_to string, so the result comes
		// from that format in every case.
		return getString(R.string.listening_to, listening);
	}
	
	private void expandPlaylist()
	{
		// The application context is used so the intent is not tied to this activity instance.
		Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477510_PlaylistManager.class);
		
		// The expander carries only the key, modes and owner; the track resource ids travel as
		// extras for the manager to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio477510/playlist_908171_714185_477510";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = this.currentRepeatMode();
		expander.ownerName = this.getClass().getName();
		
		// The manager reads this static playlist as the target of the expansion.
		Audio477510_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477510_track_files);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477510_track_titles);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477510_track_descriptions);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477510_track_types);
		
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477510_playlist.json");
		// The manager saves the expanded playlist to the same JSON file that loadPlaylist reads,
		// so the EXPANDED path does not save it again.
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefresh();
	}
	
	// Hands the playlist to the playlist manager to be saved
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.SAVE", null, this, Audio477510_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477510_playlist.json");
		
		// The playlist is handed over through a static field before the SAVE intent is sent,
		// because the intent carries only the file name.
		Audio477510_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private String getTypeLabel(int type)
	{
		int id;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				// Only the three RingtoneManager types map to labels; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(id);
	}
	
	// Applies the given color to the player controls
	private void applyThemeColor(int darkColor)
	{
		int color = darkColor;
		
		// -1 selects the toolbar theme's text color; if no theme resolves, activeColor keeps its
		// earlier value.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
				color = activeColor;
			}
		}
		else
		{
			activeColor = color;
		}
		
		// inactiveColor defaults to activeColor and becomes the theme's secondary text color
		// derived from it when a toolbar theme resolves.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
		}
		
		// Play, pause, previous, next, title and time labels get the active color; shuffle and
		// repeat get the inactive color until their update methods tint them by mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	private void setRepeat(Playlist.RepeatMode mode, String toastMessage)
	{
		// The mode is applied to the service and to this playlist, then persisted so
		// currentRepeatMode returns it on the next call and after restart.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// Persisted synchronously before the toast; an empty or null message shows no
				// toast.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setShuffle(Playlist.ShuffleMode mode, String toastMessage)
	{
		Playlist servicePlaylist = null;
		
		// Turning shuffle on reshuffles this playlist's order each time; turning it off only
		// changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		// The service's playlist gets the mode too; it is reshuffled only when its order differs
		// from this playlist's, so a shared instance is not shuffled twice.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			int tintColor;
			
			// OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the active color.
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (btn != null)
		{
			int tintColor;
			
			switch (shuffleMode) {
				case SEQUENTIAL: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
				}
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SHUFFLE: {
					tintColor = activeColor;
					break;
				}
				default: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// True if the player is using this activity's playlist
	private boolean isPlaybackActive()
	{
		// True only when the service exists and holds a playlist that isSamePlaylist says matches
		// this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		// Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
		// later versions ask Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	private void setTimeTotal(String text)
	{
		// Each label is looked up lazily and cached; a missing view makes the call a no-op.
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	private void setTimeCurrent(String text)
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	private void setTrackTitle(String text)
	{
		// currentTitle is updated even when no title view exists, so the saved status text stays
		// correct.
		currentTitle = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private boolean hasPhone()
	{
		boolean phone = false;
		// Without a TelephonyManager the device is treated as a phone; PHONE_TYPE_NONE marks
		// devices without a radio.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null)
		{
			phone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			phone = true;
		}
		
		return phone;
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text, then reused for every message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setAsSound(int position, int type)
	{
		String extState = Environment.getExternalStorageState();
		
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
		// the sound cannot be set and a toast names the sound type.
		if ("mounted".equals(extState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					boolean valid = true;
					
					// A live stream cannot become a sound, and a ringtone is refused on devices
					// without a phone.
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						valid = false;
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						valid = false;
					}
					
					if (valid)
					{
						// SetRingtoneService does the copy and registration from the item, the
						// playlist folder and the type; it reports back through the
						// SetRingtoneReceiver broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void requestStoragePermission(int type, int position) {
		// Stored first because the permission answer arrives later in onRequestPermissionsResult,
		// which needs the type and position.
		pendingType = type;
		pendingPosition = position;
		
		// Only a missing WRITE_EXTERNAL_STORAGE grant leads to a request; the method then returns
		// with the request still pending.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirm dialog explains it first; OK
			// requests the permission with pendingType as the request code, and any other answer
			// drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio477510.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
							default: {
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// Without a rationale the system prompt appears directly, using the type as the
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		else
		{
			// Already granted: the sound is set now. Example: REQUEST_ALARM (3) maps to
			// RingtoneManager.TYPE_ALARM.
			switch (type) {
				case REQUEST_RINGTONE: {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION: {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM: {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
		}
		
		// Reached only on the granted path, clearing the request that was just handled.
		pendingType = -1;
		pendingPosition = -1;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		
		alert.show();
	}
	
	private void requestWriteSettings(int type, int position)
	{
		// Stored so onActivityResult can resume with the storage step once the user returns from
		// the settings screen.
		pendingType = type;
		pendingPosition = position;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page of this app; its result
						// comes back under REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:" + "com.ixtavio.pro.draggonballzringtones"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
					default: {
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}
	
	private void resetBlink() {
		// Stopping the blinker alone could leave the time label hidden mid-blink, so it is forced
		// visible.
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	private void startRefresh() {
		boolean needsNewRefresh = true;
		
		// With a refresh menu item, its action view is expanded as the spinner; otherwise
		// refreshSpinning records the request for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			
			needsNewRefresh = false;
		}
		
		refreshSpinning = needsNewRefresh;
	}
	
	private void stopRefresh() {
		// Collapses the spinner if the item exists and clears the pending flag either way.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshSpinning = false;
	}
	
	// Fills the track info fields from the item and the station info of a stream
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// TrackInfo2.empty() is compared by identity; that result and null both mean no station
		// info.
		if (info != null && info != TrackInfo2.empty())
		{
			// Example: item title "Radio" and stream name "Station" give "Radio", two line breaks,
			// then "Station"; an empty stream name leaves just the title.
			String lineEnd = System.getProperty("line.separator");
			String serverName = info.getStreamName();
			
			if (serverName.length() > 0) {
				trackInfoTitle = item.title + lineEnd + lineEnd + serverName;
			}
			else {
				trackInfoTitle = item.title;
			}
			
			// Any nonzero online value counts as online.
			int onlineId = info.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline;
			String status = getString(onlineId);
			String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
			
			// Station info is one block with status, current and unique listeners, peak, maximum
			// and bitrate on separate lines.
			trackInfoShoutcast = status + lineEnd + currentListeners + lineEnd + peakListeners + lineEnd + maxListeners + lineEnd + bitRate;
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are blanked so the dialog hides their rows; the description
		// always comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The fetch state is cleared at once, so a cancel of dialog 3 after this point finds no
		// task to cancel.
		trackInfoTask = null;
		gettingTrackInfo = null;
		
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Posted so the dialog switch happens on the UI thread after the calling
					// callback returns: the progress dialog is removed, the fields are filled, the
					// scroll is reset and dialog 2 is shown.
					removeDialog(3);
					
					setTrackInfo(item, info);
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Message listeners
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored so this screen's controls show only
			// its own playback.
			if (!isPlaybackActive()) {
				return;
			}
			
			if ("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the extra is null or not a
				// PlayerState name.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
				
				switch (newState) {
					// Preparing shows the new title, switches to the pause button and zeroes the
					// time before playback begins.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						
						updatePlayPauseButtons(true);
						resetBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					// Paused keeps position and title but makes the current time blink.
					case Paused: {
						updatePlayPauseButtons(false);
						
						if (blinker != null)
						{
							blinker.start();
						}
						
						break;
					}
					// Stopped zeroes the bar and time; a real title is blanked, while the no_track
					// placeholder is kept.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					}
				}
				
				// Every state change redraws the list so row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					// The seek position extra defaults to 0 when missing.
					int position = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			}
			else if ("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.NOW_PLAYING_TEXT");
				
				// An empty now-playing text shows the no_track placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlayerState state = audioService.getState();
						
						// After a stop, a non-empty now-playing text clears a real title instead
						// of showing it.
						if (state == AudioService.PlayerState.Stopped && currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				
				setTrackTitle(nowPlaying);
			}
			else if ("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR".equals(action))
			{
				// The message replaces the title text when present.
				String statusMessage = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE");
				
				// A null message leaves the title unchanged.
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when a service exists and either has
				// no playlist or holds one matching the previous playlist, so only a player that
				// is not busy elsewhere is handed the new list.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Save the current repeat and shuffle modes for later
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				
				// The manager publishes its result through a static field; a null result changes
				// nothing.
				Playlist loadedPlaylist = Audio477510_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					// Re-apply the shuffle and repeat modes to the newly loaded playlist BEFORE displaying it to user
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Syncing before refreshList keeps the current index on the playing track
					// before the rows are drawn.
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// The loaded playlist is written back to the file so the saved copy carries
					// the reapplied modes.
					savePlaylist();
					
					// syncServicePlaylist may already have handed the playlist over; this ensures
					// it for an idle player.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					
					// A player paused on this playlist makes the current time blink, as after a
					// reconnect.
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so a fresh expansion is started from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED, without saving, because the expansion was
				// requested with SAVE_AFTER_EXPANDING.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Save the current repeat and shuffle modes for later
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				
				Playlist expandedPlaylist = Audio477510_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					
					// Re-apply the shuffle and repeat modes to the newly loaded playlist BEFORE displaying it to user
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when the manager published no playlist.
				stopRefresh();
			}
			else if ("com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
						// Only an expansion failure needs a UI reaction, which is stopping the
						// spinner; save and load failures are ignored.
						case ERROR_EXPANDING: {
							stopRefresh();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING:
						default: {
							break;
						}
					}
				}
			}
		}
	}
	
	// Syncs the cache states of the playlist's items with the player
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground and onPostExecute reach the
		 * playlist and both services through it.
		 */
		Audio477510 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// True if any cache entry was changed, which makes onPostExecute redraw the list.
			boolean result = false;
			
			// Nothing to reconcile without both a playlist and a bound cache service.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepInCache = CachePolicy.keepCached();
				boolean downloadQueued = CachePolicy.autoDownload();
				
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current item is an empty item, so the current-item
					// test is made against it instead of a real track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int maxIndex = activity.playlist.size();
					
					// The loop checks isCancelled on each step, so onStop's cancel ends it early.
					for (int i = 0; i < maxIndex && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							boolean isCurrentItem = AudioItem.isSame(item, currentItem);
							
							// Entries are reconciled against the policy and the files on disk: a
							// pinned entry is unpinned unless the keep policy holds and its file
							// exists; a DOWNLOADED entry is marked cached when both hold and reset
							// to NONE otherwise.
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								if (cacheItem.pinned)
								{
									// Kept items are released when their cached file is missing
									if (!(keepInCache && Audio477510.isCacheFileExisting(activity, cacheItem.fileName))) {
										activity.cacheService.setCached(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Downloaded items are kept if their file exists, otherwise reset
									if (keepInCache && Audio477510.isCacheFileExisting(activity, cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									
									result = true;
								}
								
								// Queued entries are downloaded again when auto-download is on; a
								// playing or streaming entry that is not the player's current item
								// is marked STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								
								if (downloadQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
								{
									// Example: after the player moves from track 2 to track 3,
									// track 2's PLAYING entry becomes STOPPED here.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							
							// The current track's entry is set from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A current track that is neither playing nor paused is
									// skipped without counting as a change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								result = true;
							}
						}
					}
				}
				else {
					// Without a player only the pinned and downloaded checks run; the play-state
					// steps are skipped.
					int maxIndex = activity.playlist.size();
					
					for (int i = 0; i < maxIndex && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								if (cacheItem.pinned)
								{
									// Kept items are released when their cached file is missing
									if (keepInCache && Audio477510.isCacheFileExisting(activity, cacheItem.fileName)) {
										continue;
									}
									
									activity.cacheService.setCached(uri, false);
								}
								else
								{
									// Downloaded items are kept if their file exists, otherwise reset
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if (keepInCache && Audio477510.isCacheFileExisting(activity, cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								
								// Reached only when an entry was unpinned, marked cached or reset;
								// the continue statements skip it otherwise.
								result = true;
							}
						}
					}
				}
			}
			
			return new Boolean(result);
		}
		
		@Override
		protected final void onPostExecute(Object res) {
			boolean result = ((Boolean) res);
			
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
