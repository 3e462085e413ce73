/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, pause, download,
 * share or set episodes as device sounds. The work is done by an audio playback service and an
 * audio cache service, which are bound in onStart and unbound in onStop. The list comes either
 * straight from resource arrays in onCreate or, when those arrays are expandable, from a playlist
 * manager service that loads, expands and saves a JSON file and hands the result back through a
 * static holder plus a LOADED or EXPANDED local broadcast. The playlist field may be the very
 * instance the audio service holds, and CacheSyncTask reconciles cache entries with stored files
 * and player state after a service connects or the cache file loads. Track info uses two managed
 * dialogs: showing the progress dialog starts a lookup in onPrepareDialog, and the lookup's
 * callback later swaps in the info dialog.
 */
package ae.mivotro.idreesabkarMp3;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the list adapter's listener for opening an episode and filling a row's context menu, and
 * as the click handler for the transport buttons of the layout.
 */
public class Podcast32721 extends AndromoActivity
	implements PlaylistAdapter.EpisodeOpenListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterPlayListener, PlaylistAdapter2.AdapterCacheListener,
			   View.OnClickListener {

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
	 * once and onPrepareDialog refills it on every show.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int PROGRESS_DIALOG_ID = 3;
	/**
	 * The request codes 1 to 3 equal the sound types 1 to 3 that saveWithPermission passes as the
	 * request code, so onRequestPermissionsResult can tell which sound to set from the code alone.
	 */
	private static final int RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSIONS_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSIONS_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Context menu group ids. Every entry is added as menu.add(action, position, ...), so
	 * onContextItemSelected reads the action from the group id and the track index from the item
	 * id.
	 */
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION_SOUND = 2;
	private static final int ACTION_ALARM_SOUND = 3;
	private static final int ACTION_SHARE = 4;
	private static final int ACTION_TRACK_INFO = 6;
	private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_DOWNLOAD = 12;
	private static final int ACTION_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_STREAM_ONLY = 14;
	private static final int ACTION_PLAY = 15;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_REWIND = 18;
	private static final int ACTION_DELETE = 19;
	/**
	 * The launching intent may carry this index of a track to start once the playlist and the
	 * audio service are both ready.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_TRACK_INDEX = "ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX";
	/**
	 * Playlist id given to every playlist built here; isSamePlaylist comparisons against the
	 * service's playlist depend on it.
	 */
	private static final String PLAYLIST_KEY = "Podcast32721/podcast_playlist_5";
	private static final String PLAYLIST_FILE = "Podcast32721_playlist.json";
	/**
	 * This screen's own cache file, merged into the shared "audio_cache.dat" and then deleted
	 * whenever the cache service connects or onStart finds it already bound.
	 */
	private static final String CACHE_FILENAME = "Podcast32721_cache.dat";

	/**
	 * Bundle keys: onSaveInstanceState writes each of these and onCreate reads them back when the
	 * activity is recreated.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String KEY_LAST_BAD_URL = "LastBad7Html";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

	/**
	 * Stores progressPending, so a refresh spinner started before the menu existed is still
	 * started after recreation.
	 */
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Gates the download entries in populateContextMenu; as a static it is shared by every
	 * instance of this activity.
	 */
	private static boolean downloadOptionsEnabled;
	/**
	 * Consulted by isParentReachable to decide whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBinding is set before bindService returns and cacheBound when the connection arrives;
	 * onStart checks both so it binds only once, and onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started sync pass; onStop cancels it and startCacheSync replaces it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
	 * sections and record the scroll offset.
	 */
	private View infoDialogView;
	int infoScrollY;
	/**
	 * Text for the track info dialog, filled by applyTrackInfo and kept in the saved state.
	 * applyTrackInfo sets artist, album and year to "", so their rows stay hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set when the track info action is chosen and
	 * cleared when the lookup ends or is cancelled, and a non-null value is saved so that a
	 * recreated activity counts as restoring track info.
	 */
	AudioItem infoTrack;
	/**
	 * The running lookup task; the progress dialog's cancel listener cancels it, and onDestroy
	 * cancels it too.
	 */
	TrackInfoTask loadTask;
	/**
	 * Volatile because lookup callbacks may touch it off the main thread. A stream whose URL
	 * equals this value skips the metadata lookup in onPrepareDialog.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * When set, playback of track 0 starts once both the playlist and the audio service are
	 * available; onCreate clears it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, while the
	 * activity is being torn down for a configuration change.
	 */
	private boolean configChanging;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; saved across recreation and cleared
	 * by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCache cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int themeColor;
	/**
	 * Resolved once from the class name in onCreate; used to name the screen in share text when no
	 * track text is available.
	 */
	int appItemId = -1;
	/**
	 * Sound type and track index waiting on a permission grant, with -1 meaning none; each
	 * permission path clears both when it ends.
	 */
	private int pendingSoundType = -1;
	private int pendingSoundTrack = -1;
	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	private int titleTextColor = 0xDFFFFFFF;
	private int subtitleTextColor = 0xDFFFFFFF;
	/**
	 * Same pattern as the cache flags: audioBinding covers the gap between bindService and
	 * onServiceConnected.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Gates for the ringtone, notification, alarm and share actions, checked when those actions
	 * are built or chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;
	/**
	 * Phase of the time label blink: the next run of blinkHelper shows the label when true and
	 * hides it when false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables touch views and dialogs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent, or -1; it takes precedence over autoPlayOnLoad and is
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, if the service already holds a non-empty playlist with the same id, this screen
	 * adopts the service's instance so both share the current index and player state; if the
	 * service holds none or an empty one, it is given ours. A service busy with another playlist
	 * is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceReference; if get() yields null,
			// audioService stays null and the playlist block below is skipped.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			isSeekBarShown();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this assignment the adapter and the service work on one Playlist
						// object, so index changes made by the service show in the list.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setResumable(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter2 recyclerAdapter = (PlaylistAdapter2) recycler.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setResumable(isCacheEnabled());
				}
				isCacheEnabled();
				startCacheSync();
				// An explicit track from the intent wins over the play-from-start flag; both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrackAt(0);
					autoPlayOnLoad = false;
				}
			}
			// Rebuilds the menu so goto_current_track visibility is recomputed now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference itself stays until
			// onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connect the shared cache file is loaded first and this screen's file is merged into it
	 * second, so entries from both files end up in the loaded cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.loadFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
			isCacheEnabled();
			// If the service is already playing this playlist, its playback is made resumable now
			// that a cache exists to store positions.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setResumable(true);
			}
			// The adapter reads download status from the cache service, so it gets the instance as
			// soon as one exists.
			PlaylistAdapter2 recyclerAdapter = (PlaylistAdapter2) recycler.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter loses its cache so rows stop reading download state from a service that
			// is gone.
			cacheBound = false;
			cacheSource = null;
			isCacheEnabled();
			PlaylistAdapter2 recyclerAdapter = (PlaylistAdapter2) recycler.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setCache(null);
			}
		}
	};

	/**
	 * Each run toggles the time label. With blinkVisible starting false, the first run hides the
	 * label and sets the flag to true, and the second run shows it again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = (blinkVisible)? View.VISIBLE:View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Pushes the service position to the seek bar once per 1000 ms and reschedules itself only
	 * while the service is playing, so it stops after a pause or stop. A position of -1 sets the
	 * bar to -1 and shows "0:00"; without a seek bar nothing is drawn or scheduled.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isSeekBarShown();
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent; the download-and-play action hands it to
	 * the cache service to fire when the download ends.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String playlistTitle, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, playlistTitle);
		// With flags 0, an existing PendingIntent that differs only in extras is returned
		// unchanged. Callers therefore pass a fresh code from RequestCodes, so each track
		// keeps its own index and title.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * The PLAY intent names the track index, player type 2, the playlist id and the playlist
	 * manager's action prefix. It also carries a nested PendingIntent that asks the playlist
	 * manager to load PLAYLIST_FILE.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String playlistTitle) {
		Intent playIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		playIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_ID", playlist.id);
		}
		String stateKeyPrefix = Podcast32721_PlaylistManager.getActionPrefix();
		playIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_MANAGER_PREFIX", stateKeyPrefix);
		// The title extra is left out when the title is null or empty.
		if (playlistTitle != null && ! playlistTitle.isEmpty()) {
			playIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.TITLE", playlistTitle);
		}
		Intent loadIntent = Podcast32721_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		// The nested PendingIntent gets its own RequestCodes value, so it is not matched with
		// another PendingIntent built for the same load intent.
		PendingIntent loadPendingIntent =
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}

	/**
	 * Builds "title (album, artist, date) url" from whichever parts are non-empty, then wraps it
	 * in the listening_to string. For example, title T with artist A and no album or date gives "T
	 * (A) url". An empty title gives the URL alone, and a null item gives listening_to with "".
	 */
	private String buildNowPlayingText(AudioItem currentAudioItem) {
		String nowPlayingText = "";
		if (currentAudioItem != null) {
			String title = currentAudioItem.title;
			if (title != null && title.length() > 0) {
				String album = currentAudioItem.album;
				String artist = currentAudioItem.artist;
				String date = currentAudioItem.pubDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Dates pass through DateParser; a date it cannot parse is left out while the
				// other parts stay.
				if (hasAlbum || hasArtist || hasDate) {
					String detailText = title + " (";
					if (hasAlbum) {
						detailText += album;
						if (hasArtist) {
							detailText += ", " + artist;
						}
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null) detailText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							detailText += artist;
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) detailText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null) detailText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					detailText += ")";
					title = detailText;
				}
				// A space separates the descriptive text from the URL appended after it.
				if (title.length() > 0) {
					title += " ";
				}
				title += currentAudioItem.url;
				nowPlayingText = title;
			} else {
				String url = currentAudioItem.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = currentAudioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The type and track are stored before the permission check, so the rationale dialog and
	 * onRequestPermissionsResult can finish the job later. With storage permission already
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void saveWithPermission(int type, int trackIndex) {

		pendingSoundType = type;
		pendingSoundTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When Android asks for a rationale, the explanation dialog is shown first. OK
			// requests the permission with pendingSoundType as the request code, while Cancel, the
			// negative button or backing out clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast32721.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingSoundTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingSoundTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}

		// Type 1 is ringtone, 2 notification and 3 alarm; any other type sets nothing, but the
		// pending values are still cleared below.
		switch (type) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingSoundType = -1;
		pendingSoundTrack = -1;
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE, with maxAge passed through as
	 * MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.action.LOAD", null,
				this, Podcast32721_PlaylistManager.class);
		loadIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The task and item are cleared first, so a late cancel of the progress dialog finds nothing
	 * to cancel. The dialog swap is posted to the main thread handler because lookup callbacks may
	 * call this from elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		loadTask = null;
		infoTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					applyTrackInfo(item, info);
					// A fresh lookup opens the info dialog at its top rather than at a scroll
					// offset left from an earlier track.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * The TrackDataLoader form, for Podcast32721_StreamTrackCallback: StreamMetadata is the one kind of TrackData,
	 * and null (no data) shows the item's own data.
	 */
	void showTrackInfo(AudioItem item, TrackData trackData) {
		showTrackInfo(item, (StreamMetadata) trackData);
	}

	/** The lookup has ended, so cancelling the progress dialog finds no task to cancel. */
	void clearLoadTask() {
		loadTask = null;
	}

	/** The ended lookup's item is dropped, so onSaveInstanceState no longer records it as pending. */
	void clearInfoTrack() {
		infoTrack = null;
	}

	/** The track info dialog opens scrolled to its top. */
	void resetInfoScroll() {
		infoScrollY = 0;
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * private preferences file. The menu paths pass a null prompt and so show no toast; the repeat
	 * button passes text to confirm the change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("ae.mivotro.idreesabkarMp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0) {
			if (prompt != null && prompt.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(prompt);
					toast.show();
				}
			}
		}
	}

	/**
	 * StreamMetadata.empty() is treated like null: only the item's title and description are used.
	 * With metadata, a non-empty song title is put two line breaks below the item title, and the
	 * status, listeners, peak, max and bitrate lines fill the stream section.
	 */
	private void applyTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcastString;
		if (info != null && info != StreamMetadata.empty()) {
			String crlf = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastString += crlf +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcastString += crlf +
					getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcastString += crlf +
					getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcastString += crlf +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastString = "";
		}
		trackInfoShoutcast = shoutcastString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; backing
	 * out of the dialog reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean isSeekBarShown() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the value is non-empty and the path the service
	 * maps it to exists on disk.
	 */
	private boolean isDownloadedFile(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	private boolean isNewUrl(String url) {
		// A null value never counts as new. Any value other than lastBadUrl does.
		return url != null && (! url.equals(lastBadUrl));
	}

	private static String formatTime(int position) {
		return FormatUtil.formatTime(position);
	}

	/**
	 * OK opens the system screen where the user grants this package permission to modify settings.
	 * The answer returns through onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST, where
	 * the pending sound is resumed.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingSoundType = type;
		pendingSoundTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:ae.mivotro.idreesabkarMp3"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingSoundTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingSoundTrack = -1;
					}
				});
	}

	// Keeps the current track and player state when the loaded playlist replaces the service's one.
	private void syncPlaylistFromService(Playlist loadedPlaylist) {
		// With no service or no loaded playlist this does nothing; with a service that holds no
		// playlist, the loaded one is handed over without index reconciliation.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Index reconciliation runs only when the service's playlist differs from ours. If
				// the service holds a different playlist id altogether, the method returns without
				// changing the service.
				if (! servicePlaylist.isEqualTo(playlist)) {
					if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// When the service's current index does not point at its current item, the
					// item is looked up in the loaded playlist, first as an item and then by URL.
					// If both lookups give -1, the loaded playlist keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = loadedPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = loadedPlaylist.indexOf(serviceItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes over the service's player state so the list rows show
				// the right play or pause state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
	 * lazily and is skipped when the layout has none.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	/**
	 * The item is fetched from the adapter, so without an adapter or an audio service nothing is
	 * started. The play intent carries the track index and, when the cache has a stored position
	 * of 0 or more for the URL, a SEEK_TO offset to resume from.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setResumable(true);
			String action = audioService.getPlayAction();
			Intent startIntent = new Intent(action, null, this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, position);
			if (audioCacheService != null) {
				int savedPosition = audioCacheService.getPosition(item.url);
				if (savedPosition >= 0) {
					startIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", savedPosition);
				}
			}
			startService(startIntent);
			// Clearing titleView makes the next setStatusText look the view up again.
			titleView = null;
			// Binding with the same intent attaches to the service just started when no binding
			// exists yet.
			if (! audioBound) {
				audioBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and, for a ringtone, a phone radio present. Each failure shows its own toast;
	 * on success SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		AudioItem item = null;
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isStream()) {
					String ringtoneTypeName = getSoundTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// hasPhoneService also returns true when no TelephonyManager is available, so only
				// a device reporting PHONE_TYPE_NONE is refused a ringtone.
				if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_ITEM", item);
				setRingtone.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(setRingtone);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager types are accepted; every caller in this class passes one of
	 * them, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int ringtoneTypeNameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(ringtoneTypeNameResId);
	}

	private static boolean isPlaylistStatusShown() {
		return false;
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The manager's static holder is seeded with a builder playlist carrying the id, modes and
	 * episode class, and the four resource array ids are sent with SAVE_AFTER_EXPANDING. The
	 * result arrives as PLAYLIST_EXPANDED; the spinner started here is stopped by that broadcast,
	 * by ERROR_EXPANDING or by onStop.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast32721_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = "ae.mivotro.idreesabkarMp3.Podcast32721_Episode";
		// The seed playlist is placed in the holder before the service is started.
		Podcast32721_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32721_track_files);
		expandIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32721_track_titles);
		expandIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32721_track_descriptions);
		expandIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32721_track_types);
		expandIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * The adapter is created once; later calls only swap in the playlist and the cache. Autoplay
	 * fires only when the service is stopped or paused on another playlist, so a track already
	 * playing here is not restarted.
	 */
	private void setupRecyclerAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast32721));
		} else {
			PlaylistAdapter2 recyclerAdapter = (PlaylistAdapter2) recycler.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					recyclerAdapter.setCache(audioCacheService);
				}
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// The explicit track request is spent whether or not playback started, so it
				// cannot fire again on a later load.
				autoPlayTrack = -1;
			} else {
				if (! autoPlayOnLoad) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Supplies the shuffle mode for each playlist built or loaded here; callers get SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the first fully visible row stored by saveListState in this activity's private
	 * preferences, with 0 when none is stored.
	 */
	private void restoreListScroll () {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * When no row is fully visible, for example with an empty list, NO_POSITION is stored as 0.
	 * The player state and current track are saved with it when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist with the same id as ours, whatever its play state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant is needed to write settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Each call starts a new pass and overwrites cacheTask, so onStop cancels only the latest
	 * pass. AsyncTask.execute runs passes one after another on a single background thread.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is recorded in
	 * progressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The current playlist is handed over through the manager's static holder, then the SAVE
	 * action writes it to PLAYLIST_FILE.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.action.SAVE", null, this,
				Podcast32721_PlaylistManager.class);
		saveIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Podcast32721_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative positions are ignored. The episode screen receives the index under TRACK_INDEX and
	 * reads the playlist from the manager's static holder, which is set just before the launch.
	 */
	@Override
	public final void onEpisodeOpen(int position) {
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast32721_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast32721_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.launch(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Item ids are the row position and group ids the action. The first branch serves remote
	 * cacheable tracks not yet cached, with download and stream entries chosen by cache status;
	 * the second serves local, uncacheable or cached tracks, using the playlist's player state.
	 * Without a bound cache service only the header and Share are added.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isCacheable() && ! item.isLocal() && ! audioCacheService.isAvailable(item.url)) {
					if (downloadOptionsEnabled) {
						String url = item.url;
						CacheItem.CacheStatus status;
						// Download is offered unless the URL is already queued, downloading,
						// downloaded or playing; download-and-play is also left out while the URL
						// is streaming.
						boolean canDownload = audioCacheService != null
								&& (status = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
								menu.add(ACTION_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ACTION_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					String url = item.url;
					if (audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus status;
					// Stream is offered unless the URL is streaming, downloading, downloaded or
					// playing.
					boolean canStream = audioCacheService != null
							&& (status = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(ACTION_STREAM_ONLY, position, 0, R.string.audio_context_menu_stream);
					}
					// The row is the live track only when the service holds this playlist and the
					// position is its active index.
					boolean currentTrackPlaying = isCurrentPlaylistPlaying() && playlist.isActiveIndex(position);
					if (currentTrackPlaying && audioService.isPlaying()) {
						menu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(item.url) > 0) {
						menu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentTrackPlaying = isCurrentPlaylistPlaying() && playlist.isActiveIndex(position);
					// The playlist's player state is used because, once adopted in
					// onServiceConnected, this is the service's own instance.
					AudioService.PlayerState playerState = playlist.playerState;
					if ((! currentTrackPlaying) || playerState != AudioService.PlayerState.Playing) {
						menu.add(ACTION_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (currentTrackPlaying) {
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
							menu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlayerState.Stopped) {
							menu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(item.url) > 0) {
						menu.add(ACTION_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for a track whose file the cache reports as
					// available.
					if (item != null && audioCacheService.isAvailable(item.url)) {
						menu.add(ACTION_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareAllowed) {
				menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32721_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the screens that may act as this one's parent, from a string array resource.
	 */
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The settings screen's result code is not consulted; canWriteSettings is checked again. On a
	 * grant the pending sound resumes through saveWithPermission, which may still need storage
	 * permission, and on a refusal the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingSoundTrack != -1) {
					saveWithPermission(pendingSoundType, pendingSoundTrack);
				}
			} else {
				pendingSoundType = -1;
				pendingSoundTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next go to the service when it plays this playlist; otherwise only the playlist's
	 * cursor moves and the list is redrawn. Play pushes the playlist to the service and starts at
	 * its current index, or at 0 when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null)? playlist.getCurrentIndex():0;
					startIntent.putExtra(EXTRA_TRACK_INDEX, index);
					startIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent startIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent startIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent startIntent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent startIntent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.TriggerType.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist field only; with
				// no playlist, just the toast is shown.
				Playlist.ShuffleMode shuffleMode;
				String prompt;
				if ((playlist != null ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					prompt = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					prompt = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
				// current mode counts as OFF, so a tap sets ONE_TRACK on the service alone.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getPlaylistRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item id -1 is passed to the base class. Track info only records the item and shows the
	 * progress dialog, and onPrepareDialog starts the lookup. The sound actions need their allowed
	 * flag and check the write-settings grant before the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == ACTION_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					infoTrack = item;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId) {
			case ACTION_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case ACTION_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case ACTION_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case ACTION_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// When the text is empty, the share falls back to listening_to with
							// the screen's item name.
							String text = buildNowPlayingText(item);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case ACTION_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && ! item.type.isStream()) {
						// When the cache service is not bound, the same request is sent as a
						// DOWNLOAD intent with AUTOPLAY extras, so the download still ends by
						// playing the track.
						int requestCode = RequestCodes.next();
						PendingIntent downloadPlayIntent = createPlayPendingIntent(this, playlist, itemId, item.title, requestCode);
						if (downloadPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item.url, false, true, downloadPlayIntent);
							} else {
								Intent downloadIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", item.url);
								downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", downloadPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ACTION_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && ! item.type.isStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", item.url);
							downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.requestDownloadDefault(item.url, false);
						}
					}
				}
				break;
			case ACTION_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			case ACTION_STREAM_ONLY:
			// Stream-only and Play share one path: playTrackAt starts playback and the player
			// decides whether to stream or use the cached file.
			case ACTION_PLAY:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case ACTION_PAUSE:
				// Pause and stop act only when the chosen row is the active track of the playlist
				// the service holds; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isActiveIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setResumable(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case ACTION_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isActiveIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setResumable(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the live track, the service seeks to 0 and the cached resume position is reset.
			// For any other track only the cached position is reset; the list is redrawn when
			// either happened.
			case ACTION_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setResumable(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUrl(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUrl(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Without a bound cache service, deletion is sent to it as a DELETE intent instead of
			// a direct call.
			case ACTION_DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", item.url);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(item.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * Restores saved state, reads the autoplay track and then obtains a playlist. If the manager
	 * is idle, an expandable playlist is loaded through it, and a fixed one is built from
	 * resources and shown at once. If the manager is already busy, the screen waits for its
	 * broadcast and starts the spinner while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32721_activity_title);
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// Resolved once per instance from the class name.
		if (appItemId == -1) {
			appItemId = ItemIdHelper.getItemId(this, getClass().getName());
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
			infoTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A lookup still pending at save time counts as restoring track info, like an open
			// info dialog.
			if (infoTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayOnLoad = false;
		if (! Podcast32721_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32721_track_types,
					R.array.Podcast32721_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start asks for a file at most DAY_IN_MILLIS old (86,400,000 ms); while
				// track info is being restored the age passed is 0.
				loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast32721_track_files,
						R.array.Podcast32721_track_titles,
						R.array.Podcast32721_track_descriptions,
						R.array.Podcast32721_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = "ae.mivotro.idreesabkarMp3.Podcast32721_Episode";
				playlist = resourceBuilder.build();
				setupRecyclerAdapter();
			}
		} else {
			// With no saved state there is no stored expandable flag, so it is computed from the
			// resources, and the refresh action follows it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32721_track_types,
						R.array.Podcast32721_track_files);
			}
			if (Podcast32721_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * The info dialog's OK and cancel clear showingTrackInfo so a recreated activity does not
	 * reopen it. Cancelling the progress dialog interrupts the running lookup, drops infoTrack and
	 * removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// If the lookup has already ended, loadTask is null and the cancel does
						// nothing further.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							infoTrack = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is shown as an action when shareMenuVisible is set and removed otherwise. Refresh is
	 * kept only when needRefreshAction is set, and a spinner requested earlier starts now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running lookup is cancelled with interruption, and the service reference kept since
	 * onServiceDisconnected is dropped.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		infoTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// Opens the episode screen on the current track only when the service holds this
			// playlist and it has a current index; otherwise a toast says there is no current
			// track.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (samePlaylist && index != -1) {
						Intent intent = new Intent(this, Podcast32721_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast32721_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh:
				// The scroll position is stored before expansion so the rebuilt list can restore
				// it in setupRecyclerAdapter.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Repeat items are consumed only when a playlist exists; otherwise they fall through
			// to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			// While the service is active its now-playing text is used, unless it is empty or the
			// no_track placeholder, followed by the current URL. For example, text N and URL U
			// give listening_to(N) + " " + U. Otherwise the text comes from the playlist's current
			// item.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& ! nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			// The shuffle items change only the playlist field, and only when one exists.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					return true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					return true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				// Stop is reported as handled even when no service is bound.
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The scroll position is saved each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each section's heading, line and text are
	 * hidden when its value is empty. For the progress dialog the lookup is picked by track kind:
	 * a stream with a new URL, a stream matching lastBadUrl, an asset, or a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && infoDialogView != null) {
				TextView titleText = infoDialogView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// A local copy is used because lookup callbacks may clear the infoTrack field while
			// this method still needs the item.
			final AudioItem track = infoTrack;
			if (track != null) {
				if (track.type.isStream()) {
					if (isNewUrl(track.url)) {
						infoTrack = track;
						StreamMetadataTask metadataTask = new StreamMetadataTask(new Podcast32721_StreamTrackCallback(this, track));
						loadTask = metadataTask;
						metadataTask.execute(new String[]{track.url});
						return;
					}
					// A stream whose URL matches lastBadUrl gets no metadata request; the item's
					// own data is shown through a posted task.
					handler.post(new Podcast32721_ShowTrackInfoTask(this, track));
					return;
				}
				infoTrack = track;
				if (track.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Podcast32721_TrackInfoLoadedCallback(this, track));
					loadTask = assetTask;
					try {
						String url = track.url;
						String folder = playlist.folder;
						// Folder "f" and URL "a.mp3" give "f/a.mp3"; a null or empty folder leaves
						// the URL as the asset path.
						String path = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						infoTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(PROGRESS_DIALOG_ID);
									applyTrackInfo(track, null);
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				// Tracks that are neither streams nor assets are looked up remotely by URL.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Podcast32721_TrackInfoLoadedCallback(this, track));
				loadTask = remoteTask;
				remoteTask.execute(new String[]{track.url});
				return;
			}
			// With no track to look up, for example after the lookup was cancelled, the progress
			// dialog is dismissed and the user is told.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						new Podcast32721_TrackInfoFailedTask(Podcast32721.this).run();
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible under the same condition its handler checks: the service holds
	 * this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (samePlaylist && index != -1) {
					visible = true;
				}
			}
			currentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match the sound types used as codes in saveWithPermission. A denied or empty
	 * result sets nothing, and the pending values are cleared for every code, including those
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSIONS_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSIONS_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSIONS_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingSoundTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status runs expansion again, and a
	 * SAVED one reloads the file with a one-day age limit. Any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast32721_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the last infoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (infoTrack != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, infoTrack);
		}
		outState.putString(KEY_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * The audio service is bound with BIND_AUTO_CREATE only. The cache service is started and then
	 * bound, so it keeps running after onStop unbinds. Each receiver is registered only when its
	 * field is null, so a second onStart without onStop does not register it twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (! audioBound && ! audioBinding) {
			audioBinding = true;
			Intent startIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound && ! cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.loadFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
			filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
	 * expanding, the sync pass is cancelled, both services are unbound, the receivers are
	 * unregistered and view references are dropped. The spinner is collapsed since the manager's
	 * broadcasts can no longer be received.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && ! Podcast32721_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The adapter drops its cache before the unbind, so no row reads from a service that is
		// going away.
		PlaylistAdapter2 recyclerAdapter = (PlaylistAdapter2) recycler.getAdapter();
		if (recyclerAdapter != null) {
			recyclerAdapter.setCache(null);
		}
		// requestSave runs while audioCacheService still holds the bound instance. The reference is
		// only cleared after the unbind below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so setStatusText and the seek updates look them up again
		// after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// A color of -1 leaves themeColor unchanged.
		if (color != -1) {
			themeColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions, RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED take the new playlist from the
	 * static holder, apply the repeat and shuffle modes, reconcile it with the service and rebuild
	 * the list. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is computed against the old playlist before it is replaced; it is
				// also true when the service holds no playlist, so a fresh service receives the
				// new one.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast32721_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(playlist);
					setupRecyclerAdapter();
					// Only a loaded playlist is saved again here; an expanded one is saved by the
					// manager because of SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isPlaylistStatusShown();
					isSeekBarShown();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast32721_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(playlist);
					setupRecyclerAdapter();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
				// any other name; only ERROR_EXPANDING stops the spinner.
				String statusText = intent.getStringExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only for a URL in this playlist.
	 * LOADED of either cache file starts a new sync pass and redraws, and ERROR shows a non-empty
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
					playlist.indexOf(fromUrl);
				}
			} else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUrl = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && playlist != null
						&& playlist.indexOf(fromUrl) != -1) {
					Toast.makeText(Podcast32721.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast32721.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar when one exists, and ERROR puts the message in the
	 * status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();
			if (! isCurrentPlaylistPlaying()) return;
			if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
				intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing, so the bar and time
					// label reset to the start.
					int seekPosition = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
					return;
				}
				isSeekBarShown();
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with stored files and the player state.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		/**
		 * Runs off the main thread and returns a Boolean telling whether any cache entry changed.
		 * With a service, each entry is also matched against the player: a QUEUED item is
		 * requested again when online, and a PLAYING or STREAMING entry that is not the service's
		 * current item becomes STOPPED.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// The pass keeps the playlist and services it starts with: onStop and onDestroy clear the
			// service fields and a reload replaces the playlist while a pass may still run.
			final Playlist playlist = Podcast32721.this.playlist;
			final AudioCacheService audioCacheService = Podcast32721.this.audioCacheService;
			final AudioService audioService = Podcast32721.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = NetworkChecker.isStorageAvailable();
				boolean online = NetworkChecker.isOnline();
				if (audioService != null) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// playing item, so every row in this pass counts as not current.
					AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked before each item, so onStop's cancel ends a long pass
					// early.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameItem(playingItem);
							if (audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A kept entry stays kept only while external storage is
								// mounted and its file exists. A DOWNLOADED entry without the keep
								// flag becomes kept under the same condition, or is reset to NONE.
								if (cacheItem.keep) {
									if (! (storageAvailable && isDownloadedFile(cacheItem.fileName))) {
										audioCacheService.setKeepFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isDownloadedFile(cacheItem.fileName)) {
										audioCacheService.setKeepFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (online && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && ! item.type.isStream()) {
										audioCacheService.requestDownloadDefault(item.url, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (! playlistPlaying || ! isCurrentItem)) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status is then set from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise.
							if (playlistPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the kept and DOWNLOADED rules are applied, and
					// player-based statuses are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.keep) {
									if (storageAvailable && isDownloadedFile(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setKeepFlag(url, false);
								} else {
									// Entries neither kept nor DOWNLOADED are skipped without
									// counting a change.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isDownloadedFile(cacheItem.fileName)) {
										audioCacheService.setKeepFlag(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the pass changed something and
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
