/*
 * Runs a screen that lists the tracks of one audio playlist and controls their playback. Play,
 * pause, stop, skip and seek go to a bound AudioService as action intents, and the player's local
 * broadcasts drive the seek bar, time labels, title and play/pause buttons. When the track list is
 * expandable, a playlist manager service loads, expands and saves it and announces each result by
 * broadcast; when it is not, the list is built straight from resource arrays. Every new playlist
 * instance is pushed into the player so its current track survives. Services are bound and
 * receivers registered in onStart and released in onStop, and a bound cache service's records are
 * reconciled with disk and player state by a background task.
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
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

public class Audio457268 extends AndromoActivity 
	implements PlaylistAdapter.EpisodeOpenListener, 
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter2.AdapterPlayListener,
	PlaylistAdapter2.AdapterCacheListener,
	View.OnClickListener {

	/**
	 * Each code stands for one ringtone kind. The same number is stored in pendingRequestCode,
	 * passed to requestPermissions and matched again in onRequestPermissionsResult, so the three
	 * values must stay distinct from each other and from 50, the request code of the
	 * write-settings screen.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so it only
	 * updates the screen while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A null action matches none of the equals checks below, so such an intent changes
			// nothing once the playlist check passes.
			String action = intent.getAction();

			// ignore messages when the current playlist is not playing
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			// check the action
			if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action)) {

				// get the state
				String state = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);

				// The state extra must be the exact name of a PlayerState constant; Enum.valueOf
				// throws on any other name and on null.
				switch (AudioService.PlayerState.valueOf(state)) {
					// While a track prepares, the title comes from the service and the controls
					// already show pause, so the user can stop a track that is still buffering;
					// progress and time restart from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// updatePlayPauseButtons shows pause only if this screen's playlist is the
						// one the player holds, which the guard at the top of onReceive has
						// already checked.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						
						// onStop sets seekBar to null, so it is looked up again here before the
						// progress is reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// The title is blanked only when it shows real track text; the no-track
						// placeholder is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Playing re-reads duration and position through refreshSeekBar, which also
					// schedules the one-second progress updater.
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Paused makes the current-time label blink until a later state calls
					// stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					default:
						break;
				}

				// Every state change repaints the list so each row can show the new playing,
				// paused or stopped state of its track. recycler is set in onCreate, before any
				// receiver is registered.
				RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action)) {

				// Positions use the same units as the seek bar maximum, which refreshSeekBar sets
				// from getDuration; FormatUtil turns the value into the "m:ss" style text.
				if (seekBar != null) {
					// get the position
					int seekPosition = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);
					// set the seek bar position
					seekBar.setProgress(seekPosition);
					// update the time text
					setCurrentTimeText(FormatUtil.formatTime(seekPosition));
				}
				
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track placeholder. A real text that arrives
				// while the player is stopped becomes empty when the current title is not the
				// placeholder, so a stopped player shows a blank line rather than an old title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// audioService can be null here only if onDestroy ran while the receiver was
					// still registered; the check keeps getState from being called on null.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action)) {

				// nothing to do
			
			} else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action)) {
				
				// The error text replaces the title and stays until the next state or now-playing
				// broadcast sets another title.
				String errorMessage = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// do nothing
		}
	}

	/**
	 * Registered in onStart for the two result actions that SetRingtoneService sends back after
	 * setAsRingtoneOrSound started it; neither action changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
				// nothing to do
				
			} else if ("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR".equals(action)) {
				
				// nothing to do
				
			}
		}
	}

	/**
	 * Receives every result of the playlist manager service. LOADED and EXPANDED hand over a new
	 * Playlist instance through the manager's static current-playlist slot, so that slot must be
	 * filled before the broadcast is sent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// were we playing the current playlist previously?
				boolean wasPlaying = false;
				// Whether the player was on this playlist is decided before the field is replaced,
				// because afterwards playlist refers to the new instance. A player with no
				// playlist at all also counts as playing this one, so the new list is handed to
				// it.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = true;
				}

				// update the current repeat and shuffle modes in the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// swap the playlist
				Playlist p = Audio457268_PlaylistManager.getCurrentPlaylist();
				// Repeat and shuffle are read through getRepeatMode and getShuffleMode, which
				// prefer the stored preferences, so a reloaded file cannot bring back older modes.
				// A null manager slot means there is nothing to swap, and the broadcast changes
				// nothing.
				if (p != null) {

					// set the new playlist
					playlist = p;

					// set repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// restore the current item to the new list
					syncServicePlaylist(playlist);
				
					// refresh the UI elements
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// save the playlist
					savePlaylist();

					// sync the playlist to the player service
					if (wasPlaying) {
						// wasPlaying can only be true if audioService was non-null when it was
						// computed, and nothing between here and there clears it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// re-init the seekbar and related items
					refreshSeekBar();
					// After the swap a paused player on this playlist makes the time label blink
					// again, matching what the Paused broadcast would have done.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
				
			} else if ("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// expand the episode list
				expandPlaylist();
				
			} else if ("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// were we playing the current playlist previously?
				boolean wasPlaying = false;
				// Same swap as for LOADED, but the playlist is not saved here: expandPlaylist
				// already asks the manager to save after expanding.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = true;
				}

				// update the current repeat and shuffle modes in the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// swap the playlist
				Playlist p = Audio457268_PlaylistManager.getCurrentPlaylist();
				// The refresh animation below is stopped whether or not a playlist arrived, so a
				// failed swap does not leave the refresh action spinning.
				if (p != null) {

					// set the new playlist
					playlist = p;

					// set repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// restore the current item to the new list
					syncServicePlaylist(playlist);
				
					// refresh the UI elements
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// sync the playlist to the player service
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// done refreshing
				stopRefreshAnimation();

			} else if ("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// do nothing
				
			} else if ("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// The status extra must be the exact name of a PlaylistStatus constant or valueOf
				// throws. Only ERROR_EXPANDING changes the screen, by ending the animation that
				// expandPlaylist started; every other error status is ignored.
				String statusString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
				
			}
		}
	}

	/**
	 * Called by the base activity with colors taken from the toolbar image. A swatch of -1 leaves
	 * the control bar background alone, and applyThemeColors with -1 falls back to the theme's
	 * text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// toolbarColor is only replaced when a real swatch arrives, so an earlier color survives a
		// call without one.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	/**
	 * Reconciles the cache service's records for every playlist track with the files on disk and,
	 * when the player is bound, with what it is playing now. It runs on a background thread but
	 * reads owner's fields, so owner must be set before execute, as cacheServiceConnection does.
	 * It returns a Boolean telling onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; the task reads playlist, audioService and
		 * audioCacheService through it.
		 */
		Audio457268 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// changed becomes true as soon as any single record is rewritten; storageAvailable and
			// online are sampled once for the whole loop.
			boolean changed = false;
			boolean storageAvailable = false;
			boolean online = false;
			boolean ok;
			// With no playlist or no cache service bound, the task does nothing and returns false,
			// so the list is not repainted.
			if (owner.playlist != null && owner.audioCacheService != null) {
				// A storage check that fails marks every kept file as missing, which clears the
				// keep flag of each kept record below.
				storageAvailable = NetworkChecker.isStorageAvailable();
				online = NetworkChecker.isOnline();
				// With the player bound, the loop also fixes the playing, streaming and paused
				// statuses; without it (the else branch) only the file checks run.
				if (owner.audioService != null) {
					boolean playingCurrent = false;
					if (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist())) {
						playingCurrent = true;
					}

					// get current track
					AudioItem currentItem = AudioItem.empty();
					// When the player holds another playlist, currentItem stays the
					// AudioItem.empty() value, so no track of this list is treated as the current
					// one.
					if (playingCurrent) {
						currentItem = owner.audioService.getCurrentItem();
					}

					// loop over playlist
					int size = owner.playlist.size();
					for (int i = 0; i < size; ++i) {
						// isCancelled is checked before each track, so the cancel(true) in onStop
						// ends a long scan early; the tracks not yet reached keep their old
						// records.
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean current = false;
							if (item.isSameItem(currentItem)) {
								current = true;
							}

							// Tracks without a cache record are skipped here but can still get a
							// status from the live player further down.
							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem ci = owner.audioCacheService.getItem(uri);
								boolean itemChanged = false;
								CacheItem.CacheStatus status = ci.status;
								// A kept record needs its file: the keep flag is cleared when the
								// file name is empty, the file no longer exists or storage is
								// unavailable.
								if (ci.keep) {
									// file
									boolean fileok = false;
									if (storageAvailable) {
										if (owner.audioCacheService != null) {
											if (ci != null && ci.fileName != null && ci.fileName.length() > 0) {
												if ((new File(owner.audioCacheService.getFilePath(ci.fileName))).exists()) {
													fileok = true;
												}
											}
										}
										ok = fileok;
									} else {
										ok = false;
									}
									// ok is false either because storage was unavailable or the
									// file was not found, and both drop the keep flag.
									if (!ok) {
										// remove
										owner.audioCacheService.setKeepFlag(uri, false);
										itemChanged = true;
									}
								} else {
									// not a file
									if (status == CacheItem.CacheStatus.DOWNLOADED) {
										// downloaded
										boolean fileok = false;
										if (storageAvailable) {
											// external storage
											if (owner.audioCacheService != null) {
												if (ci != null && ci.fileName != null && ci.fileName.length() > 0) {
													if ((new File(owner.audioCacheService.getFilePath(ci.fileName))).exists()) {
														fileok = true;
													}
												}
											}
											ok = fileok;
										} else {
											ok = false;
										}
										// A downloaded record whose file exists is marked as kept;
										// one whose file is gone is reset to NONE. Both count as a
										// change and repaint the list.
										if (ok) {
											// file is present
											owner.audioCacheService.setKeepFlag(uri, true);
										} else {
											// file is missing
											owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										itemChanged = true;
									}
								}
								// With storage and keep flags settled, the status decides the
								// rest. A QUEUED, cacheable, non-stream track is sent for download
								// when online. Otherwise a PLAYING or STREAMING record is kept
								// only for the player's current track on this playlist. Example:
								// track 3 was left PLAYING, the player is now on another list, so
								// playingCurrent is false and track 3 becomes STOPPED.
								status = ci.status;
								// now look at status
								if (online && status == CacheItem.CacheStatus.QUEUED) {
									// only do queued items
									if (item.isCacheable() && !item.type.isStream()) {
										// queue for download
										owner.audioCacheService.requestDownloadDefault(item.url, false);
									}
								} else {
									// look for stale cache items
									if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
										// has to be the current track of the playing playlist to be kept
										ok = (playingCurrent && current);
										// ok is reused here and no longer means a file was found;
										// it means this track may keep its playing or streaming
										// status.
										if (!ok) {
											// mark as stopped
											owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
											itemChanged = true;
										}
									}
								}

								if (itemChanged) {
									changed = true;
								}
							}

							// The current track of the playing list gets its status from the live
							// player: STREAMING or PLAYING while playing, PAUSED while paused. Any
							// other player state leaves the record as it is.
							if (playingCurrent && current) {
								// if current, set playing/paused/etc.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// loop over playlist
					int size = owner.playlist.size();
					// Player not bound: only the keep-flag and downloaded-file checks run, with
					// the same rules as the first loop.
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						boolean itemChanged = false;
						if (item != null) {
							String uri = item.url;
							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem ci = owner.audioCacheService.getItem(uri);
								CacheItem.CacheStatus status = ci.status;
								if (ci.keep) {
									// file
									boolean fileok = false;
									if (storageAvailable) {
										if (owner.audioCacheService != null) {
											if (ci != null && ci.fileName != null && ci.fileName.length() > 0) {
												if ((new File(owner.audioCacheService.getFilePath(ci.fileName))).exists()) {
													fileok = true;
												}
											}
										}
										ok = fileok;
									} else {
										ok = false;
									}
									if (!ok) {
										// remove
										owner.audioCacheService.setKeepFlag(uri, false);
										itemChanged = true;
									}
								} else {
									// not a file
									if (status == CacheItem.CacheStatus.DOWNLOADED) {
										// downloaded
										boolean fileok = false;
										if (storageAvailable) {
											// external storage
											if (owner.audioCacheService != null) {
												if (ci != null && ci.fileName != null && ci.fileName.length() > 0) {
													if ((new File(owner.audioCacheService.getFilePath(ci.fileName))).exists()) {
														fileok = true;
													}
												}
											}
											ok = fileok;
										} else {
											ok = false;
										}
										if (ok) {
											// file is present
											owner.audioCacheService.setKeepFlag(uri, true);
										} else {
											// file is missing
											owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										itemChanged = true;
									}
								}
								if (itemChanged) {
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
			}
			// The boolean is boxed to Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled() {
			// do nothing
		}
		
		/**
		 * Runs on the UI thread after doInBackground finishes; a cancelled task or one with no
		 * changes does not repaint.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// isCancelled is checked again because the task can be cancelled after doInBackground
			// returns and before this runs.
			if (!isCancelled() && changed) {
				if (owner.recycler != null) {
					RecyclerView.Adapter a = owner.recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Static, so every instance of this screen shares one helper for the parent-reachability
	 * check.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private int toolbarColor; 
	/**
	 * Both colors are replaced by applyThemeColors, which onCreate calls, and later by
	 * onToolbarSwatchReady.
	 */
	private int accentColor = 0xDFFFFFFF; 
	private int inactiveColor = 0xDFFFFFFF; 

	private static boolean isFirstRun = true;

	/**
	 * Set in onRetainCustomNonConfigurationInstance just before a configuration change and reset
	 * in onPause.
	 */
	private boolean retainingForConfig;

	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Reloaded from the default play mode preference in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	// toggles the current time text while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible; with no label found yet,
			// nothing flips.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * When true, the first track starts playing as soon as both the playlist and the player
	 * service are ready; onCreate resets it to false.
	 */
	private boolean startPlaybackPending;

	/**
	 * Track index from the AutoPlayTrack extra of the launching intent, -1 for none. It is
	 * consumed, and reset to -1, by whichever of refreshAdapter or onServiceConnected first finds
	 * both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when the track resource arrays need the playlist manager to expand them. It decides
	 * whether onStop saves and onRestart reloads, and it is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 until onCreate looks it up from this class name; the share actions use it for the
	 * fallback text.
	 */
	int appItemId = -1;

	/**
	 * These three flags and shareAllowed gate both the context menu entries and the matching
	 * actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;
	/**
	 * True while the track info dialog (id 2) is visible; OK and cancel clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The instance the list shows. It is replaced by the service's own instance when both describe
	 * the same playlist, and by each playlist the manager delivers.
	 */
	private Playlist playlist;
	private boolean cacheBound;
	/**
	 * Set before bindService returns, so onStop unbinds even when the connection callback never
	 * arrived.
	 */
	private boolean cacheBindRequested;
	private boolean blinkVisible = false;
	/**
	 * Set when the refresh animation is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu starts it once the item is there. It is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Taken from the binder when the connection comes up; null before that and after onDestroy, so
	 * every use checks it first.
	 */
	private AudioService audioService;

	private boolean shareMenuAllowed = true;
	private MenuItem refreshMenuItem;
	/**
	 * One Toast is reused by showToast so quick repeated taps replace the text instead of queueing
	 * messages.
	 */
	private Toast toast = null;
	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the content of the track info dialog. showTrackInfo fills them and
	 * onSaveInstanceState keeps them, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running track or stream info lookup; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL whose last metadata lookup returned nothing; isNewUrl skips it next time.
	 * volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadUrl;
	/**
	 * Item whose info is being fetched. onPrepareDialog(3) reads it to start the lookup, and a
	 * non-null value is saved so recreation knows a lookup was in flight.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Action code waiting for a permission step, -1 for none. It survives the trip to the system
	 * settings screen and back to onActivityResult.
	 */
	private int pendingRequestCode = -1;
	/**
	 * This holds the track position passed to the request methods. -1 means
	 * nothing is pending.
	 */
	private int pendingTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView totalTimeView;
	private TextView trackTitleView;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCache currentLoader;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views on that
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The current cache sync; cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * serviceBound is set by the connection callback and bindRequested when bindService is called;
	 * onStop unbinds if either is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Set in onCreate before any receiver or service callback can run, so most uses do not check
	 * it for null.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio457268_activity_title);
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

	/**
	 * True only when the player is bound and holds a playlist that isSamePlaylist says is this
	 * one; most controls use it to decide whether a command goes to the player or only changes the
	 * local list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrent = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			playingCurrent = true;
		}
		return playingCurrent;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The context menu item id carries the track index and its group id carries the action;
	 * populateContextMenu and the list adapters build items that way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int track = menuItem.getItemId();

		// An id of -1 is not a track, so the item goes to the base class.
		if (track == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// get group ID for lookup
		int groupId = menuItem.getGroupId();
		// Group numbers 1 to 4 and 6 come from populateContextMenu; the other groups come from the
		// list adapters.
		switch (groupId) {
			// Setting a ringtone takes two permission steps: write-settings first (requested
			// through the system screen when missing), then the storage permission in
			// requestRingtonePermission. The same pattern serves groups 2 and 3.
			case 1:	// ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_REQUEST, track);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST, track);
					}
				}
				break;
				
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_SOUND_REQUEST, track);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, track);
					}
				}
				break;
				
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_REQUEST, track);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST, track);
					}
				}
				break;
				
			// The share text comes from the item's title, artist, album and year; with no playlist
			// or no item at that index a toast is shown and nothing is shared.
			case 4: // share
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(track);

						if (item != null) {
							// buildNowPlayingText always wraps its result in the listening-to
							// string.
							String share = buildNowPlayingText(item);
							if (share.length() == 0) {
								share = getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, share);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// The item is stored before showDialog(3), because onPrepareDialog reads
			// pendingInfoItem to start the lookup.
			case 6: // get track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						pendingInfoItem = item;
						showDialog(3);
					}
				}
				break;
				
			// Download and play: a PLAY intent for the player service, naming the track index,
			// playlist id, manager prefix and title and carrying a pending intent that reloads the
			// saved playlist file, is wrapped in a PendingIntent and handed to the cache service
			// to fire once the download finishes. Streams are skipped because they cannot be
			// downloaded.
			case 11: // download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null && item.isCacheable()) {
						if (!item.type.isStream()) {
							// Separate codes from RequestCodes.next keep the autoplay and load
							// pending intents from matching each other or older ones, since
							// PendingIntents with equal intents and the same request code are
							// treated as one.
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String title = item.title;
							Intent i = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY",
												  null,
												  this,
												  AudioService.class);
							i.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", track);
							i.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
							if (p != null) {
								i.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_ID", p.id);
							}
							i.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio457268_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								i.putExtra("ae.mivotro.idreesabkarMp3.extra.TITLE", title);
							}
							// The load intent is wrapped in its own service PendingIntent, so the
							// player can have the playlist reloaded by the manager when it starts
							// from the download.
							Intent li = Audio457268_PlaylistManager.createLoadIntent(this, "Audio457268_playlist.json");
							i.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_LOAD_INTENT",
									   PendingIntent.getService(this, RequestCodes.next(), li, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, i, 0);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									// A bound cache service is called directly; otherwise the
									// cache service is started with a DOWNLOAD intent carrying the
									// same URL and autoplay data.
									audioCacheService.requestDownload(item.url, false, true, autoPlayIntent);
								} else {
									Intent im = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
									im.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", item.url);
									im.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
									im.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(im);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				
			// Queues a download without autoplay, through the bound service when possible and
			// otherwise by starting it with a DOWNLOAD intent.
			case 12: // download
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null && item.isCacheable()) {
						if (!item.type.isStream()) {
							Intent i;
							if (audioCacheService != null) {
								audioCacheService.requestDownloadDefault(item.url, false);
							} else {
								i = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD",
													  null,
													  getApplicationContext(),
													  AudioCacheService.class);
								i.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", item.url);
								i.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
				}
				break;
				
			// Cancelling needs the bound cache service; without one the request does nothing.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
				
			// A tap on a row and the context-menu play both start that track through playTrackAt.
			case 14: // play (item clicked in list)
			case 15: // play (item selected from context menu)
				playTrackAt(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Pause, stop and seek-to-start only act on the player when the chosen row is the
			// active track of the playlist the player holds.
			case 16: // pause current track
				if (audioService != null && playlist != null) {
					boolean playingCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isActiveIndex(track)) {
							playingCurrent = true;
						}
					}
					if (playingCurrent) {
						audioService.playerType = 0;
						// The player is marked resumable before the pause intent is started.
						audioService.setResumable(true);
						Intent i = new Intent(audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());
						startService(i);
					}
				}
				break;
				
			case 17: // stop current track
				if (audioService != null && playlist != null) {
					boolean playingCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isActiveIndex(track)) {
							playingCurrent = true;
						}
					}
					if (playingCurrent) {
						audioService.playerType = 0;
						audioService.setResumable(true);
						Intent i = new Intent(audioService.getStopAction(),
											  null,
											  this,
											  audioService.getClass());
						startService(i);
					}
				}
				break;
				
			// For the active track the player seeks to 0 and the cached position is reset; for any
			// other track only the cache service's stored position is reset, so that row restarts
			// from the beginning next time. The list is repainted when either happened.
			case 18: // seek to start
				if (audioService != null && playlist != null) {
					boolean playingCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isActiveIndex(track)) {
							playingCurrent = true;
						}
					}
					boolean refresh = false;
					if (playingCurrent) {
						audioService.playerType = 0;
						audioService.setResumable(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUrl(track), 0);
						}
						refresh = true;
					} else {
						// Without a bound cache service an inactive track has nothing to reset, so
						// refresh stays false and the list is not repainted.
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUrl(track), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter a = recycler.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Deletes the downloaded file, through the bound cache service or by starting it with
			// a DELETE intent for the URL.
			case 19: // delete download
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
						} else {
							Intent i = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE",
												  null,
												  getApplicationContext(),
												  AudioCacheService.class);
							i.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", item.url);
							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group consumes the click, even when its allowed flag blocked the action.
		return true;
	}
	
	/**
	 * Called by the list adapter when a row is opened.
	 */
	@Override
	public void onEpisodeOpen(int track) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (track < 0) {
			return;
		}

		playTrackAt(track);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Checks in order: mounted external storage, a playlist, a valid index and an item, then
	 * refuses live streams and refuses a phone ringtone on a device without telephony. Only then
	 * is the item, the playlist folder and the RingtoneManager type handed to SetRingtoneService,
	 * which replies through SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int track, int type) {
		
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isStream()) {
						String title = getString(R.string.unable_to_set_live_stream,
												 getRingtoneTypeName(type));
						Toast.makeText(this, title, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item is passed as an extra, so AudioItem must be Parcelable or
						// Serializable; the folder lets the service locate the track's file.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						i.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String title = getString(R.string.unable_to_set_no_external_storage,
									 getRingtoneTypeName(type));
			Toast.makeText(this, title, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any external storage state other than MEDIA_MOUNTED, read-only included, counts as not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Asks the playlist manager to write the current playlist to its JSON file; it replies with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent i = new Intent("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.action.SAVE", null, this, Audio457268_PlaylistManager.class);
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Audio457268_playlist.json");
		// The manager takes the playlist from its static slot, so the slot is filled before the
		// service is started.
		Audio457268_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True when the device can place calls; the ringtone entry is shown and allowed only then.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
		// devices with no cellular radio, gives false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the ringtone, notification and alarm types of RingtoneManager are accepted; any other
	 * type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		
		// get type name
		int strResId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				strResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(strResId);
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install; from 23 on the user
	 * must allow it on a system screen, and Settings.System.canWrite reports whether they did.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Records the pending action and track, then asks the user to confirm opening the system
	 * write-settings screen. The answer comes back through onActivityResult with request code 50;
	 * declining or cancelling clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int track) {
		this.pendingRequestCode = requestCode;
		this.pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// The screen opens for this app's own package, so the
											// user sees only this app's setting.
											Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											i.setData(Uri.parse("package:ae.mivotro.idreesabkarMp3"));
											// 50 is matched in onActivityResult and must not equal
											// any of the ringtone request codes.
											startActivityForResult(i, 50);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											// Both buttons share this listener, so any answer
											// other than OK clears the pending action.
											Audio457268.this.pendingRequestCode = -1;
											Audio457268.this.pendingTrack = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Audio457268.this.pendingRequestCode = -1;
									Audio457268.this.pendingTrack = -1;
								}
							});
	}

	/**
	 * Records the pending action and track, then either acts at once (storage permission already
	 * granted) or asks for WRITE_EXTERNAL_STORAGE. The system result comes back in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtonePermission(int requestCode, final int track) {
		this.pendingRequestCode = requestCode;
		this.pendingTrack = track;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this,
																	 Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A missing permission needs either a rationale dialog first, when the platform says one
		// should be shown, or a direct request.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK uses pendingRequestCode as the request code, the same
			// value that was stored just above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(Audio457268.this,
																					  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																					  Audio457268.this.pendingRequestCode);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
												default:
													Audio457268.this.pendingRequestCode = -1;
													Audio457268.this.pendingTrack = -1;
													break;
											}
										}
									},
								 	  new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												Audio457268.this.pendingRequestCode = -1;
												Audio457268.this.pendingTrack = -1;
											}
										 });
			} else {
				// requestCode and pendingRequestCode hold the same value at this point, so the
				// result handler sees the same code either way.
				ActivityCompat.requestPermissions(this,
												  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  requestCode);
			}
		} else {
			// An unknown request code sets nothing, but the pending state is still cleared below.
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST:
					setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The action finished synchronously, so nothing is left pending.
			this.pendingRequestCode = -1;
			this.pendingTrack = -1;
		}
	}

	/**
	 * The callback only carries the request code, so the track is taken from pendingTrack, stored
	 * when the request was made.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST:
	            // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST:
	            // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
	            // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including denials and codes handled by the base class.
		this.pendingRequestCode = -1;
		this.pendingTrack = -1;
	}

	/**
	 * Example: on API 23 the user picks Alarm for track 4 without write-settings access. pending
	 * becomes 3 and 4, the settings screen opens, the user allows it, and on return
	 * requestRingtonePermission(3, 4) continues with the storage step. If access is still missing,
	 * the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode ==  50) {
			if (canWriteSettings()) {
				// Both values must still be set; a cancel in the dialog before the settings screen
				// clears them.
				if (this.pendingRequestCode != -1 && this.pendingTrack != -1) {
					requestRingtonePermission(this.pendingRequestCode, this.pendingTrack);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrack = -1;
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent i = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
					// Play starts the playlist's current index, or 0 when there is no playlist.
					i.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.stop) {
				
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
										  null,
										  this,
										  audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.prev) {
				
				// With the player on this playlist, prev and next go to the service; otherwise
				// they only move the local selection and repaint the list, and no playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(),
										  null,
										  this,
										  audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					// previous and advance change only this Playlist instance's current index
					// here.
					playlist.previous();
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
										  null,
										  this,
										  audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.TriggerType.MANUAL);
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (viewId == R.id.indicator_repeat) {
				
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	 * Group numbers match the switch in onContextItemSelected and the item id is the row position;
	 * entries are added only for a valid index and only when their allowed flag is set.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item; without one the menu
					// gets a generic header.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					// The ringtone entry also needs telephony, so devices without it never see the
					// entry.
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


	/**
	 * Builds the screen in order: the control bar from its ViewStub, button listeners, the list,
	 * restored state, then the playlist from one of three sources. A manager already loading or
	 * expanding will deliver its playlist by broadcast; an expandable list starts a load from the
	 * saved file; otherwise the list is built directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get broadcast mgr
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio457268_activity_title);
		
		// inflate controls and get controls
		ViewStub vs = findViewById(R.id.music_controls);
		// The stub is absent when the controls were already inflated, and the lookups below then
		// find the inflated views.
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id given in its own layout file.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// The fields are only looked up when still null, which updatePlayPauseButtons may have
		// done first.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// find the recyclerview
		recycler = findViewById(R.id.recycler);

		// the size of the items will not change
		recycler.setHasFixedSize(true);

		// layout manager
		layoutManager = new LinearLayoutManager(this);
		// The adapter is attached later by refreshAdapter, once a playlist exists.
		recycler.setLayoutManager(layoutManager);
		
		// The id is looked up only once per instance.
		if (appItemId == -1) {
			appItemId = ItemIdHelper.getItemId(this, getClass().getName());
		}
		
		// movingOn is true when the track info dialog was showing or a lookup was in flight before
		// recreation; then the load below asks for max age 0.
		boolean movingOn = false;
		// restore the data
		if (savedInstanceState != null) {
			
			// get whether showing dialogs
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The info dialog and its strings are restored so onPrepareDialog can rebuild it.
			movingOn = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				movingOn = true;
			}

			// get track info strings
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// get status text
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags restore the refresh action state and whether the list is
			// expandable.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get the intent
		Intent intent = getIntent();
		
		// autoPlayTrack is reset from each launching intent, -1 when the extra is absent.
		if (intent != null) {
			
			// get position to play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			// get show playing extra
			@SuppressWarnings("unused")
			boolean showPlaying = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Playback from track 0 is not requested here; only an AutoPlayTrack extra starts a track
		// automatically.
		startPlaybackPending = false;
		
		// When the manager is busy, no second load starts; its LOADED or EXPANDED broadcast
		// delivers the playlist.
		if (!Audio457268_PlaylistManager.isLoadingOrExpanding(this)) {
	
			// is the playlist expandable?
			playlistExpandable = Playlist.isExpandable(this,
											  R.array.Audio457268_track_types,
											  R.array.Audio457268_track_files);
	
			// Expandable lists wait for the manager; the refresh action is offered for them.
			if (playlistExpandable) {
				
				needsRefresh = true;
	
				// use a one day max age unless track info is shown or being fetched
				long maxAge = 0;
				if (!showingTrackInfo && !movingOn) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
	
				// load or copy the default playlist
				startPlaylistLoad(maxAge);
			} else {
				
				// The non-expandable list is built locally with the same id that expandPlaylist
				// uses, so isSamePlaylist can match it against the player's copy.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio457268/playlist_0";
				builder = builder.withResources(this,
						  R.array.Audio457268_track_files,
						  R.array.Audio457268_track_titles,
						  R.array.Audio457268_track_descriptions,
						  R.array.Audio457268_track_types);
					
				// Shuffle and repeat come from the preferences, so the new list starts with the
				// user's last choice.
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				
				refreshAdapter();
			}
		} else {
			// After recreation playlistExpandable was restored from the bundle; only a fresh start
			// computes it here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
												  R.array.Audio457268_track_types,
												  R.array.Audio457268_track_files);
				needsRefresh = playlistExpandable;
			}
			// A running expansion keeps the refresh animation going; onCreateOptionsMenu starts it
			// if the menu item does not exist yet.
			if (Audio457268_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// get ad layout
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		// load the ads
		AdLoader.loadInto(this, contentAdLayout);

		// getDefaultDisplay can return null, so displayRotation may stay -1.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 lets applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Colors the control bar: play, pause, prev, next, title and both time labels get the accent
	 * color; shuffle and repeat start with the inactive color until their indicators set a
	 * per-mode color.
	 */
	private void applyThemeColors(int color) {
		// -1 means no swatch color; the theme's text color is used, and accentColor is unchanged
		// when the theme attribute cannot be resolved.
		if (color == -1) {
			int themeResId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeHelper.getTextColor(ThemeHelper.obtainTheme(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// The inactive color defaults to the accent and is replaced by the theme's inactive shade
		// when the theme resolves.
		inactiveColor = accentColor;
		
		// The theme is resolved again here because the first lookup only ran in the -1 branch.
		int themeResId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.obtainTheme(this, themeResId), accentColor);
		}
		
		// get buttons
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// These two indicators are recolored later by updateShuffleIndicator and
		// updateRepeatIndicator to show their modes.
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(accentColor);
		}

	}

	/**
	 * Builds share text from an item. Example: title "Song", artist "A", album "B", no year gives
	 * "Song (A, B)". A link item then gets its URL appended after a space, and the whole text is
	 * wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty; the parts are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {

					String share;
					share = title + " (";
					if (hasArtist) {
						share += artist;
						if (hasAlbum) {
							share += ", " + album;
						}
						if (hasYear) {
							share += ", " + year;
						}
					} else if (hasAlbum) {
						share += album;
						if (hasYear) {
							share += ", " + year;
						}
					} else if (hasYear) {
						share += year;
					}
					share += ")";
					title = share;
				}
				// Link items get their URL appended so a share carries the address.
				if (item.isLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				result = title;
			} else {
				// Without a title the URL is used alone, and with neither the listening-to string
				// wraps empty text.
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					result = item.url;
				}
			}
		}
		// The format string must accept one string argument.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while info loads;
	 * onPrepareDialog fills 2 and starts the lookup for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The info view is kept in a field so onPrepareDialog can fill it each time the dialog
			// is shown.
			case 2:		// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder adb = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
					});
				dialog = adb.create();
				break;

			// An indeterminate progress dialog whose cancel stops the lookup.
			case 3:		// get track info
				ProgressDialog pdlg = new ProgressDialog(this);
				dialog = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task, drops the pending item and removes the dialog
						// so the next showDialog(3) builds a new one and runs onPrepareDialog
						// again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Drops share and refresh when they do not apply and keeps refreshMenuItem so the refresh
	 * animation can expand its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// inflate the menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// if sharing is allowed, make the item visible and set action bar
		if (shareMenuAllowed) {
			// With sharing allowed the item is pinned to the action bar with the share icon.
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needsRefresh is true; otherwise the field is cleared
		// so the animation helpers skip it.
		if (needsRefresh) {
			// get the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);
			// if refresh should be animating, start it now
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument variant finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the content ads when the base class triggers a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// get ad layout
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		
		// load the ads
		AdLoader.loadInto(this, contentAdLayout);
	}

	/**
	 * Stops a running info lookup so its callback cannot post to a destroyed screen, and drops the
	 * player reference; unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		
		// stop getting stream info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// remove service ref
		pendingInfoItem = null;
		// Later calls from posted work see null and skip the service.
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handles menu actions and passes unhandled ones to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean result = false;
		switch (item.getItemId()) {

			// refresh
			case R.id.refresh:
				// save current list scroll
				saveListScroll();
				// start expanding the playlist; this also starts the refresh animation
				expandPlaylist();

				// These calls build analytics names; their results are not kept.
				getEventName();
				getActivityTitleForAnalytics();
				
				result = true;
				break;

			// repeat mode off
			case R.id.repeat_mode_off:
				// Repeat items act only with a playlist; shuffle items act without one and leave
				// result false.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			// repeat mode all
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			// repeat mode single
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			// shuffle mode off
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			// shuffle mode on
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// share
			case R.id.share:
				// The share text prefers the live player: its now-playing text (unless it is the
				// no-track placeholder) plus the URL of a link item. Next comes the playlist's
				// current item, and last the app item's name.
				String share = "";
				boolean done = false;
				// An active player decides the text even when its title is empty.
				if (audioService != null) {
					if (audioService.isActive()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0) {
							if (!title.equals(getString(R.string.no_track))) {
								share = getString(R.string.listening_to, title);
							}
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isLink()) {
							if (share.length() > 0) {
								share += " ";
							}
							share += currentItem.url;
						}
						done = true;
					}
				}
				// Without an active player the playlist's current track is used, unless no track
				// is selected (-1).
				if (!done) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						share = buildNowPlayingText(currentItem);
						done = true;
					}
				}
				// An empty text falls back to the app item's name.
				if (share.length() == 0) {
					share = getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId));
				}
				
				// create new intent
				Intent intent = new Intent(Intent.ACTION_SEND);
	
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);

				startActivity(intent);
				result = true;
				break;

			// stop
			case R.id.stop:

				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
										  null,
										  this,
										  audioService.getClass());
					startService(i);
				}
				result = true;
				break;

			// Only shows a toast that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		// Handled items return true; the rest go to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first fully visible row so the next refreshAdapter can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// save current list scroll
		saveListScroll();

		// Cleared here after the flag was set for a configuration change.
		retainingForConfig = false;
	}

	/**
	 * Fills the track info dialog (2) or starts the lookup behind the progress dialog (3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			
			// Each section's heading, divider and text are shown only when its field has text;
			// otherwise all three are hidden.
			case 2:
				// Nothing is filled unless showTrackInfo or restored state says the dialog is
				// meant to be visible.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
	
						// set the title
						TextView title_text = trackInfoView.findViewById(R.id.title_text);
						if (title_text != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								title_text.setText(trackInfoTitle);
							} else {
								title_text.setText(getString(R.string.track_has_no_title));
							}
						}
	
						// set the artist, if there's data and the view is there
						View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
						View artist_line = trackInfoView.findViewById(R.id.artist_line);
						TextView artist_text = trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, stream text and description follow the same
						// show-or-hide pattern.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artist_heading != null) {
								artist_heading.setVisibility(View.VISIBLE);
							}
							if (artist_line != null) {
								artist_line.setVisibility(View.VISIBLE);
							}
							if (artist_text != null) {
								artist_text.setText(trackInfoArtist);
								artist_text.setVisibility(View.VISIBLE);
							}
						} else {
							if (artist_heading != null) {
								artist_heading.setVisibility(View.GONE);
							}
							if (artist_line != null) {
								artist_line.setVisibility(View.GONE);
							}
							if (artist_text != null) {
								artist_text.setVisibility(View.GONE);
							}
						}
	
						// set the album, if there's data and the view is there
						View album_heading = trackInfoView.findViewById(R.id.album_heading);
						View album_line = trackInfoView.findViewById(R.id.album_line);
						TextView album_text = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (album_heading != null) {
								album_heading.setVisibility(View.VISIBLE);
							}
							if (album_line != null) {
								album_line.setVisibility(View.VISIBLE);
							}
							if (album_text != null) {
								album_text.setText(trackInfoAlbum);
								album_text.setVisibility(View.VISIBLE);
							}
						} else {
							if (album_heading != null) {
								album_heading.setVisibility(View.GONE);
							}
							if (album_line != null) {
								album_line.setVisibility(View.GONE);
							}
							if (album_text != null) {
								album_text.setVisibility(View.GONE);
							}
						}
	
						// set the year, if there's data and the view is there
						View year_heading = trackInfoView.findViewById(R.id.year_heading);
						View year_line = trackInfoView.findViewById(R.id.year_line);
						TextView year_text = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (year_heading != null) {
								year_heading.setVisibility(View.VISIBLE);
							}
							if (year_line != null) {
								year_line.setVisibility(View.VISIBLE);
							}
							if (year_text != null) {
								year_text.setText(trackInfoYear);
								year_text.setVisibility(View.VISIBLE);
							}
						} else {
							if (year_heading != null) {
								year_heading.setVisibility(View.GONE);
							}
							if (year_line != null) {
								year_line.setVisibility(View.GONE);
							}
							if (year_text != null) {
								year_text.setVisibility(View.GONE);
							}
						}
	
						// set the shoutcast data, if there is data and the view is there
						View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast_text = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcast_heading != null) {
								shoutcast_heading.setVisibility(View.VISIBLE);
							}
							if (shoutcast_line != null) {
								shoutcast_line.setVisibility(View.VISIBLE);
							}
							if (shoutcast_text != null) {
								shoutcast_text.setText(trackInfoShoutcast);
								shoutcast_text.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcast_heading != null) {
								shoutcast_heading.setVisibility(View.GONE);
							}
							if (shoutcast_line != null) {
								shoutcast_line.setVisibility(View.GONE);
							}
							if (shoutcast_text != null) {
								shoutcast_text.setVisibility(View.GONE);
							}
						}
	
						// set the description, if there is one and the view is there
						View description_heading = trackInfoView.findViewById(R.id.description_heading);
						View description_line = trackInfoView.findViewById(R.id.description_line);
						TextView description_text = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (description_heading != null) {
								description_heading.setVisibility(View.VISIBLE);
							}
							if (description_line != null) {
								description_line.setVisibility(View.VISIBLE);
							}
							if (description_text != null) {
								description_text.setText(trackInfoDescription);
								description_text.setVisibility(View.VISIBLE);
	
								// scroll to previous scroll position
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	
								// run the scroll on the UI thread after layout
								if (scrollView != null) {
									// The saved scroll offset is applied after layout, when the
									// scroll view knows its content height.
									scrollView.post(new Runnable(){
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (description_heading != null) {
								description_heading.setVisibility(View.GONE);
							}
							if (description_line != null) {
								description_line.setVisibility(View.GONE);
							}
							if (description_text != null) {
								description_text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
				
			// Starts the lookup that ends in showTrackInfo: stream metadata for live streams, tags
			// from a bundled asset, or tags from a remote file. Each path finishes by removing
			// this dialog.
			case 3:
				// get the item
				final AudioItem item = pendingInfoItem;
				// With no item, the progress dialog is removed on the next loop pass, since it
				// cannot be removed while it is being prepared.
				if (item != null) {

					// if a live stream, check the stream URL for metadata
					if (item.type.isStream()) {
						
						// only check URLs that did not fail last time
						if (isNewUrl(item.url)) {
							
							// A stream whose last lookup failed skips the network and shows only
							// the item's own fields.
							pendingInfoItem = item;
		
							// handles the stream metadata result
							StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
								@Override
								public void onMetadataLoaded(StreamMetadata result) {
									// instanceof is false for null, so a null result counts as no
									// metadata and remembers the URL.
									if (result instanceof StreamMetadata) {
										showTrackInfo(item, result);
									} else {
										// remember the URL that gave no stream data
										lastBadUrl = item.url;
										showTrackInfo(item, StreamMetadata.empty());
									}
								}
							};
		
							// get the HTML at the stream URL
							StreamMetadataTask getHtmlTask = new StreamMetadataTask(callback);
							// Stored so cancelling the dialog or destroying the activity can
							// cancel the task.
							infoTask = getHtmlTask;
							getHtmlTask.execute(item.url);

							
						} else {

							// show the basic data
							showTrackInfo(item, StreamMetadata.empty());

						}

					} else {
						// Non-stream items read tags from the audio file: assets through a file
						// descriptor, other URLs through a remote task.
						pendingInfoItem = item;
	
						// handles the loaded track info
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(String title, String album, String artist, String year) {
								// the file's tags, with the item's own title where the file has none
								AudioItem tagged = new AudioItem(item.url, title != null && title.length() > 0 ? title : item.title, item.description, item.type);
								tagged.artist = artist;
								tagged.album = album;
								tagged.pubDate = year;
								showTrackInfo(tagged, StreamMetadata.empty());
							}
						};

						// local file
						if (item.isAsset()) {
							
							// Both tag tasks share the callback, which keeps the item's own title
							// when the file has none.
							AssetTrackInfoTask localTask = new AssetTrackInfoTask(callback);
							infoTask = localTask;
	
							// get title and artist
							try {
								
								// build full path
								String uri = item.url;
								// Asset tracks live under the playlist folder when one is set.
								// Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; an
								// empty folder opens "a.mp3".
								String tracksFolder = playlist != null ? playlist.folder : null;
								if (tracksFolder != null && !"".equals(tracksFolder)) {
									uri = tracksFolder + "/" + uri;
								}

								// openFd throws for a missing asset and for a compressed one,
								// which the catch below handles.
								AssetFileDescriptor afd = getAssets().openFd(uri);
								localTask.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, the dialog still appears with
								// the item's own fields.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// show the basic data
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}

						} else {
							
							// Remote URLs are read on a background task that reports through the
							// same callback.
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							infoTask = remoteTask;
		
							// open connection
							remoteTask.execute(item.url);
						}
					}
				} else {
					// Posting delays the removal until onPrepareDialog has returned.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// remove progress dialog
								removeDialog(3);
							}});
					}
				}
				break;
		}
	}

	/**
	 * Returns null only when the preferences object is null; an absent key gives SEQUENTIAL, and a
	 * stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		// setShuffleMode writes the key "PLAYLIST_MODE" read here.
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
													 Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Same as the shuffle reader: null only without a preferences object, OFF when the key is
	 * absent.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
									  				 			 Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Private preferences shared by the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("ae.mivotro.idreesabkarMp3.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when no preferences object exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		// try to read preference
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		
		// loadShuffleModePref returns null only when getAudioPreferences returned null.
		if (shuffleMode == null) {
			// get the playlist's shuffle mode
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
	 * Same order as getShuffleMode: preference, playlist, service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		
		// try to read preference
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		
		if (repeatMode == null) {
			// get the playlist's repeat mode
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Checks the submenu item that matches the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// look up the shuffle menu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			// get the submenu
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// get the mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// add a checkmark to the current mode menu item
				MenuItem current = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (current != null) {
					current.setChecked(true);
				}
			}
		}
		
		// look up the repeat menu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			// get the submenu
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// get the mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other mode check the "off" item.
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				// add a checkmark to the current mode menu item
				MenuItem current = subMenu.findItem(repeatId);
				if (current != null) {
					current.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Back in front after being stopped, an expandable list is refreshed from the manager's last
	 * recorded status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// see if we're expanding or have an old playlist loaded
		if (playlistExpandable) {
			// Ads are refreshed only for expandable playlists.
			AdLoader.refresh();
			PlaylistStatus status = Audio457268_PlaylistManager.readStatus(this);
			// An EXPANDED status starts a new expansion; a SAVED status reloads the file with a
			// one-day max age; any other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// set flag
		retainingForConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog state, the info strings, the refresh flags, whether the list is expandable and
	 * the title, for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// get whether there is a progress or dialog
		if (pendingInfoItem != null) {
			// Saved only while a lookup is in flight; onCreate treats its presence as movingOn.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// if showing dialog, save scroll position
		if (showingTrackInfo) {
			// The scroll offset is only captured while the info dialog is visible; otherwise the
			// last value in the field is not saved.
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// save track info strings
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds the player and cache services, registers the three
	 * receivers and resets the seek bar. Each step is guarded so a repeated onStart does not bind
	 * or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// get the player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// start the playback service if need be
		if (!serviceBound && !bindRequested) {
			// Set before binding so a second onStart, or onStop before the connection arrives,
			// sees the pending bind.
			bindRequested = true;
			Intent i = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START",
								  null,
								  this,
								  AudioService.class);
			i.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; trackServiceConnection receives it.
			bindService(i, trackServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind the cache service; once connected it loads the cache and starts the cache sync
		if (!cacheBound) {
			// Binding is skipped only when already connected; onStop clears both flags, so each
			// start binds again.
			cacheBindRequested = true;
			Intent ci = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(ci, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// start listening for playback state broadcasts
		if (audioReceiver == null) {
			// The filter lists every action AudioServiceReceiver handles; an action missing here
			// would never reach it.
			IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// A constructor never returns null, so registration always happens once the receiver
			// is created.
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// start listening for ringtone-setting broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// start listening for playlist broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the player connects this shows the disabled, reset state; the connection callback
		// calls it again.
		refreshSeekBar();
	}

	/**
	 * Releases everything onStart acquired, in reverse roles: saves the playlist, stops the cache
	 * sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// save the playlist
		if (playlistExpandable && !Audio457268_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, since
			// expanding saves itself.
			savePlaylist();
		}
		
		// cancel(true) ends the sync loop at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind from service
		if (serviceBound || bindRequested) {
			// unbindService throws IllegalArgumentException for a connection that was never bound,
			// hence the flag checks.
			unbindService(trackServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		
		// stop the audio service receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		// stop the ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// stop the playlist manager receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// clear player callback references
		trackTitleView = null;
		// Cleared so the next refreshSeekBar and setTrackTitle look these views up again.
		seekBar = null;

		// The action view is collapsed and refreshAnimating cleared, so a later
		// onCreateOptionsMenu does not restart it.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Scrolls to the row index saved by saveListScroll, 0 when none was saved.
	 */
	private void restoreListScroll() {
		// getPreferences is private to this activity class, so other screens keep their own list
		// index.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, with a playlist, its player state and current index.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			
			// get first visible list item
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as 0.
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			
			// store last list index
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", currentIndex);

					// save playlist stuff
					if (playlist != null) {
						// Player state is stored by enum name, for example "Paused".
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// pauses.
					edit.commit();
				}
			}
		}
	}

	/**
	 * When the player connects, the screen catches up. The seek bar resets, a paused player makes
	 * the time blink, an empty player receives this playlist, and a player already holding this
	 * playlist lends its own instance with its playback state. Then any pending autoplay starts.
	 */
	private ServiceConnection trackServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder keeps a reference to its service; get returns the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshSeekBar();

			// start blinking current item
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			
			// if player is initializing play list, set it when service is ready
			if (playlist != null && audioService != null) {
				// A player with no playlist or an empty one takes this screen's list.
				Playlist servicePlaylist = audioService.getPlaylist();
				// size() is only called after the null check short-circuits.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumable(true);
				} else {
					// if the service holds this same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						
						// use playlist from service because it has playback state
						playlist = servicePlaylist;
						
						// The service's instance replaces the local one because it carries the
						// live current index and player state.
						audioService.playerType = 0;
						audioService.setResumable(true);
						
						// update adapter
						PlaylistAdapter2 a = (PlaylistAdapter2) recycler.getAdapter();
						// The adapter is switched to the same instance so rows show the player's
						// state.
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				}
				// An intent-supplied track takes priority over a pending start from track 0;
				// either is consumed here.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			// Indicators are drawn from the stored preferences even when no playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, its records are loaded and a new sync task is started.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is loaded first, then this screen's own file is merged into
			// it.
			audioCacheService.loadFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio457268_cache.dat");

			// reconcile the cache records with the files on disk and the player
			cacheTask = new CacheSyncTask();
			// owner must be set before execute because doInBackground reads it at once.
			cacheTask.owner = Audio457268.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// currentLoader is cleared along with the flag.
			currentLoader = null;
		}
	};

	// puts a newly loaded playlist into the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist p) {
		// Example: the player's current index is 2 and the item there is the one it is playing, so
		// the new list is set to index 2. If the index is -1 or does not match, the new list is
		// searched by item and then by URL; a found position 4 becomes its current index.
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A player with no playlist skips the index matching and simply receives p.
			if (servicePlaylist != null) {
				// Called before the comparisons below.
				Playlist.ensureInitialized();
				// Compares with the field, which callers have just set to p.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A player holding a different playlist keeps it, and p is not pushed to the
					// service.
					if (!servicePlaylist.isSamePlaylist(p)) {
						return;
					}

					// find the service's current item in the new playlist
					int sIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item at that index is the
					// item it is playing.
					if (sIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(sIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							sIndex = p.indexOf(currentItem);
							// When the item is not found, the URL search is the last attempt; both
							// failing leaves -1, which isValidIndex rejects.
							if (sIndex == -1) {
								sIndex = p.indexOf(currentItem.url);
							}
						} else {
							sIndex = -1;
						}
					}

					// restore the current item if it's in the new playlist instance
					if (p.isValidIndex(sIndex)) {
						p.setCurrentIndex(sIndex);
					}
				}

				// set the play mode
				p.playerState = audioService.getState();
			}

			// put the new playlist in the service
			audioService.setPlaylist(p);
			// The service is then told which player type to use.
			audioService.playerType = 0;
		}
	}

	/**
	 * Builds a bare playlist with this screen's id and modes, puts it in the manager's static
	 * slot, and asks the manager to fill it from the resource arrays, save it and broadcast
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		
		Intent i = new Intent("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.action.EXPAND",
							  null,
					  		  getApplicationContext(),
					  		  Audio457268_PlaylistManager.class);

		// build playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id as the locally built list, so isSamePlaylist can match the two.
		builder.id = "Audio457268/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		
		// The manager takes this skeleton from its static slot, so it is set before the service
		// starts.
		Audio457268_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457268_track_files);
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457268_track_titles);
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457268_track_descriptions);
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457268_track_types);
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Audio457268_playlist.json");
		// Asks the manager to write the file after expanding; the EXPANDED handler relies on this
		// and does not save.
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The receiver stops this animation on EXPANDED or on an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved file; it replies with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
	
		Intent i = new Intent("ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.action.LOAD",
							  null,
					  		  this,
					  		  Audio457268_PlaylistManager.class);
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Audio457268_playlist.json");
		// maxAge is in milliseconds: one day from onCreate and onRestart, or 0 from onCreate while
		// track info is open or loading.
		i.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Shows the current playlist in the list, restores its scroll and runs any pending autoplay
	 * once both the playlist and the player are ready.
	 */
	protected void refreshAdapter() {

		if (recycler == null) {
			return;
		}
		
		// The adapter is created once; later calls only swap its playlist.
		if (recycler.getAdapter() == null) {

			PlaylistAdapter2 a = new PlaylistAdapter2(this, this, this, playlist);
			recycler.setAdapter(a);
		} else {
			PlaylistAdapter2 a = (PlaylistAdapter2) recycler.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		// restore scroll
		restoreListScroll();

		// play
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the player is stopped, or paused on another playlist, so a
			// paused track of this list is not restarted.
			if (autoPlayTrack >= 0) {
				
				// play the selected track
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: player paused on this same list, autoPlayTrack 3: nothing plays, but
				// the index is still consumed.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// The request is dropped either way, so one intent starts at most one track.
				autoPlayTrack = -1;
				startPlaybackPending = false;

			} else if (startPlaybackPending) {
				
				// play the selected track
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * With the refresh item present, its action view is expanded now; otherwise refreshAnimating
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean start = true;
		// Once a menu item exists, refreshAnimating ends up false.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}
		// Saved across recreation as "StartProgressWhenActionReady".
		refreshAnimating = start;
	}

	/**
	 * Safe to call with no menu item; it always clears the pending flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	} 

	/**
	 * True for any non-null URL other than the last failed one; null gives false, so such an item
	 * only shows its own fields.
	 */
	private boolean isNewUrl(String uri) {
		if (uri != null && !uri.equals(lastBadUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Ends a lookup: clears the task and pending item now, then on the main thread removes the
	 * progress dialog, fills the info fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		
		// Cleared first so a late cancel of dialog 3 finds no task to cancel.
		infoTask = null;
		pendingInfoItem = null;
		if (mainHandler != null) {
			// Posted because the tag and metadata callbacks may arrive off the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// remove progress dialog
					removeDialog(3);

					// Stays empty when there is no stream metadata, which hides that section.
					String shoutcast = "";
							
					// if metadata is valid, show track info
					if (metadata != null && metadata != StreamMetadata.empty()) {
						
						// to add with \n
						String sp = System.getProperty("line.separator");

						// set the track name including any shoutcast title for the
						// currently playing song
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song "Tune" give "Radio", a blank
							// line, then "Tune".
							trackInfoTitle = item.title + sp + sp + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
		
						// use the text from the metadata
						StringBuilder shoutcastBuilder = new StringBuilder();
						
						// status
						shoutcastBuilder.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
							.append(sp);
						
						// current listeners
						shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
														  metadata.currentListeners,
														  metadata.uniqueListeners))
							.append(sp);
						
						// peak listeners
						shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
														  metadata.peakListeners))
							.append(sp);
		
						// max listeners
						shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
														  metadata.maxListeners))
							.append(sp);
		
						// bitrate
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						
						// Five lines: online status, current and unique listeners, peak, maximum
						// and bitrate, each formatted by its string resource.
						shoutcast = shoutcastBuilder.toString();
					} else {
						
						// no data, just get name from item
						trackInfoTitle = item.title;
					}
					// Metadata is compared by reference with StreamMetadata.empty(), which marks
					// the no-data case.
					trackInfoShoutcast = shoutcast;

					// other fields
					trackInfoArtist = item.artist;
					// Artist, album and year come from the item, which holds a file's tags.
					trackInfoAlbum = item.album;
					trackInfoYear = item.pubDate;
					trackInfoDescription = item.description;
					// New info starts at the top; only a saved offset from recreation scrolls
					// down.
					trackInfoScrollY = 0;

					// show the dialog
					showingTrackInfo = true;
					// showDialog(2) triggers onPrepareDialog, which reads the fields just set.
					showDialog(2);

					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Redraws the seek bar, times, title and play/pause from the live player. With no player or
	 * another playlist in it, everything resets to zero and the placeholder.
	 */
	private void refreshSeekBar() {

		// The view is looked up every time because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// Reset state: seeking disabled, times "0:00", the no-track title, blinking stopped
			// and the list repainted.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// recycler is set in onCreate, which runs before any caller here.
				RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
			
				seekBar.setEnabled(true);

				// only if duration set
				if (audioService.isPrepared()) {
					int playerPosition;

					// The maximum is the track duration, so progress values are positions in the
					// same units.
					seekBar.setMax(audioService.getDuration());

					// The player's title replaces the current one only when none is shown yet or
					// it is the placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					// get the current position
					playerPosition = audioService.getPosition();
					
					String currentTime = "0:00";
					int seekPosition = 0;
					// -1 from getPosition or getDuration shows "0:00".
					if (playerPosition != -1) {
						currentTime = FormatUtil.formatTime(playerPosition);
						seekPosition = playerPosition;
					}
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(currentTime);
					
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = FormatUtil.formatTime(duration);
					}
					setTotalTimeText(totalTime);

					// update time display a second later
					if (audioService.isPlaying()) {
						// The progress updater reposts itself each second while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					
					seekBar.setProgress(0);
				}

				// add listener for when user moves thumb
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// Only user drags seek; setProgress calls from broadcasts and the updater
						// arrive with fromUser false, so they do not loop back.
						if (fromUser && audioService != null) {

							if (isPlayingCurrentPlaylist()) {
								// seek to that position
								audioService.seekTo(position);
							}

							// update the time text
							setCurrentTimeText(FormatUtil.formatTime(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// show correct play/pause state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * These setters look their view up once and reuse it; a missing view makes them do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The last title text, kept even when the view is missing; it is compared with the placeholder
	 * elsewhere and saved across recreation.
	 */
	private String statusText;

	/**
	 * trackTitleView is set to null in onStop and playTrackAt, which forces a new lookup here.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * OFF uses the plain icon with the inactive color, ONE_TRACK the repeat-one icon with the
	 * accent, ALL_TRACKS the plain icon with the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes draw the plain icon with the inactive color; SHUFFLE keeps the
	 * current icon and only switches to the accent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// The accent tint alone marks shuffle as on.
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, keeping one
	 * shuffle order for both when it fits, then stores the mode for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist p = playlist;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
		}
		
		// get the playlist from the service
		if (audioService != null) {
			// The service's playlist may be the very same instance as the local one after
			// onServiceConnected adopted it.
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				if (playlist != null) {
					// The local order is copied when the service list is empty or the same size; a
					// copy is used so the two lists can change independently later.
					if (playlist != null &&
						playlist.shuffleOrder != null &&
						(p.items == null ||
						 p.items.size() == 0 ||
						 playlist.shuffleOrder.size() == p.items.size())) {
						p.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
						copied = true;
					}
				}
				// A size mismatch means the local order does not fit, so the service list shuffles
				// on its own.
				if (!copied) {
					p.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		// Stored under "PLAYLIST_MODE", which loadShuffleModePref reads.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows text through the single reused Toast; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The empty toast is created once and gets its text just before each show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores it
	 * under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Stops the blink timer and leaves the time label visible, since a tick may have hidden it;
	 * with no label found yet the timer keeps running.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			// Without this a blink stopped mid-cycle could leave the time hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both buttons get the same listener, which tells them apart through its which argument; a
	 * back press or outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Runnables

	private Runnable progressUpdater = new Runnable() {
		// Moves the seek bar and time text to the player's position, then reposts itself one
		// second later while still playing; it stops on its own once playback stops.
		@Override
		public void run() {
			
			// update position and time
			if (audioService != null) {
				if (seekBar != null) {

					int playerPosition = audioService.getPosition();
					if (playerPosition != -1) {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText(FormatUtil.formatTime(playerPosition));
					} else {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText("0:00");
					}
					
					// A stopped or paused player ends the chain; refreshSeekBar starts a new one
					// on the next Playing state.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Starts the track at an index: marks it current, looks the item up through the adapter, hands
	 * the playlist to the service and starts it with the play action.
	 */
	private void playTrackAt(int track) {
		
		// set actual index
		if (playlist != null) {
			// The playlist moves to the index even when the play request is not sent.
			playlist.setCurrentIndex(track);
		}
		
		// get the item at the index
		AudioItem item = null;
		
		// get adapter
		PlaylistAdapter2 a = (PlaylistAdapter2) recycler.getAdapter();
		// Without an adapter, or with an index the adapter does not know, item stays null and
		// nothing plays.
		if (a != null) {
			
			// get item
			item = a.getItem(track);
		}

		// if we got valid item, start playing
		if (item != null) {
			if (audioService != null) {
				
				// put provided playlist into service
				audioService.setPlaylist(playlist);
				// The service gets the whole playlist, so next and previous continue from this
				// track.
				audioService.playerType = 0;
				audioService.setResumable(true);
	
				// play the selected track
				Intent i = new Intent(audioService.getPlayAction(),
									  null,
									  this,
									  audioService.getClass());
				i.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", track);
				startService(i);

				// Cleared so the next title update looks the view up again.
				trackTitleView = null;

				// audioService is non-null here, so this branch is reached after a disconnect; the
				// same play intent is used to bind again, and the connection callback refreshes
				// the seek bar.
				if (!serviceBound) {
					bindRequested = true;
					bindService(i, trackServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}

			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the player holds this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playPause = false;
		// A player busy with another screen's playlist leaves this screen showing play.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			playPause = true;
		}
		
		// show play or pause?
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

}
