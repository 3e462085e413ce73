/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete its audio. onStart binds a playback service and an
 * audio cache service, and onStop unbinds both. The status text, seek bar and menu visibility are
 * all worked out from those two references, and either may be null at any moment. Three local
 * broadcast receivers, registered in onStart, relay player state, position, track changes,
 * download progress and cache events, and each acts only on events for the file at trackIndex.
 * loadTrack fills the episode views, then syncWithService overlays the player's live state.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32720_Episode extends AndromoActivity
{
	/**
	 * Static, so one value is shared by every instance. When it is false, onPrepareOptionsMenu
	 * hides the download, cancel and delete items, and the context menu leaves out both download
	 * entries.
	 */
	private static boolean downloadsEnabled;
	/**
	 * -1 means not yet resolved. onCreate looks the id up through ItemIdHelper only while it still
	 * holds -1, and loadTrack passes it to ItemIdHelper.getItemName.
	 */
	int appItemId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is loaded. Only loadTrack sets
	 * it from a valid item, apart from the restore in onCreate. getCurrentFileUrl derives from it,
	 * and that URL is what every broadcast filter and cache lookup compares against.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * onServiceConnected may swap this for the service's own instance when both describe the same
	 * playlist. After that, getCurrentIndex reflects what the service is actually playing.
	 */
	private Playlist playlist;
	/**
	 * These four stay null until onCreateOptionsMenu runs, so every method that touches them
	 * checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Starts as STREAM, and onStart overwrites it on each start with the preference value. It
	 * picks the branch playWithMode takes for the play button and the PlayLocal context item.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarColor;
	/**
	 * Tint for the buttons and the text views. applyColorTheme leaves it unchanged when asked for
	 * white and no toolbar theme attribute resolves.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity. The
	 * delayed status refresh after a delete therefore runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * These view references are found lazily on first use. onStop clears statusView and seekBar so
	 * the next access looks them up again.
	 */
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private View buttonsView;

	/**
	 * There is one instance of each listener. updatePlayPauseButtons swaps which one sits on
	 * buttonsView, so tapping the whole control area toggles playback.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private LocalBroadcastManager broadcastManager;

	/**
	 * The cache's status wins over the fallback unless it is NONE or the cache service is unbound.
	 * For example, a file the cache reports as DOWNLOADED shows DOWNLOADED while playing, while an
	 * uncached file shows the PLAYING fallback.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheStatus.NONE;

		return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * White is treated as "use the toolbar theme's text color". If R.attr.toolbar_theme resolves
	 * to 0, the previous accentColor stays. Any other color is used as given, then applied to the
	 * two button images and five text views that exist in the layout.
	 */
	private void applyColorTheme(int color)
	{
		if (color == Color.WHITE)
		{
			int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				accentColor = ThemeHelper.getTextColor(ThemeHelper.obtainTheme(this, toolbarTheme));
		}
		else
			accentColor = color;

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(accentColor);

		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(accentColor);

		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(accentColor);

		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(accentColor);

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(accentColor);
	}

	/**
	 * STOPPED and READY clear the status line, and every other status shows its own label from
	 * getLabel.
	 */
	private void showStatus(CacheItem.CacheStatus status)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);

		if (statusView != null)
			statusView.setText((status == CacheItem.CacheStatus.STOPPED) ||
				(status == CacheItem.CacheStatus.READY) ? "" : status.getLabel(this));
	}

	/**
	 * Each receiver is null while unregistered. onStart creates and registers one only when it is
	 * null, and onStop unregisters it and sets it back to null, so it is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Reacts to the playback service's broadcasts. Only state changes that belong to this episode
	 * drive the play/pause buttons, blink and status. Position updates also require the FILE extra
	 * to match the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.CURRENT_ITEM");

				// The state is applied only when it comes from player type 2 (the type this
				// activity sets on its PLAY intents) and the service's current item is the shown
				// track. For any other track or player, the else branch resets this screen to
				// idle.
				if ((playerType == 2) &&
					(playlist != null) && (currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameItem(playlist.getCurrentItem())))
				{
					// The STATE extra must hold a PlayerState constant name. valueOf throws if it
					// is missing or unknown.
					AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);

					updatePlayPauseButtons(audioState == AudioService.PlayerState.Playing);

					if (audioState == AudioService.PlayerState.Playing)
					{
						setupSeekBar();
						startBlink();
						showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
					}
					else if (audioState == AudioService.PlayerState.Paused)
					{
						stopBlink();
						showStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (audioState == AudioService.PlayerState.Stopped)
					{
						// After a stop the bar and time go back to the start, and the blink
						// resumes to mark that nothing is playing.
						resetSeekBar();

						startBlink();
						showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
					}
					else if (audioState == AudioService.PlayerState.Preparing)
					{
						startBlink();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if ((item != null) && item.isCacheable())
							{
								// "Buffering" is shown only for cacheable items that are not
								// already cached. A cached file starts without a network wait.
								if ((audioCacheService == null) || (!audioCacheService.isAvailable(item.url)))
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Once playback is running, the current track may differ from the shown one,
					// so the go-to item's visibility is rechecked.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
						updateGotoMenu();
				}
				else
				{
					// Any other player or track resets this screen to its idle look.
					resetSeekBar();

					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is written to the cache too, so a later play or return to this
				// episode resumes from it.
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");

				if (isCurrentFile(fromUri))
				{
					int seekPos = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtil.formatTime(seekPos));
					}

					if (audioCacheService != null)
						audioCacheService.setPosition(fromUri, seekPos);
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// When the service moves to another track, the screen follows it. The same index
				// is ignored so the views are not redrawn for nothing.
				int index = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", -1);
				if (index != trackIndex)
					loadTrack(index);
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while a playback service is bound.
				if (audioService != null)
					showStatus(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Mirrors cache service events for the shown file into the status line, download progress and
	 * options menu. Most branches read the URL from FROM_URI, but ERROR and STATUS_CHANGE read
	 * FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");

				if (filename != null)
				{
					// Only the two cache files this activity loads and merges trigger a refresh.
					// Their contents decide whether download or delete items should show.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast32720_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUrl()))
						updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download or a file already in the cache hides the progress bar. It
				// also records the player's position with the DOWNLOADED status so resume works
				// from the cached copy.
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
					if (fromUri.equals(getCurrentFileUrl()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheItem.CacheStatus.DOWNLOADED);

						if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
						{
							// The position stays -1 when no playback service is bound. In that
							// case only the status is stored and the earlier saved position is
							// kept.
							int pos = -1;

							if (audioService != null)
								pos = audioService.getPosition();

							if (pos != -1)
								audioCacheService.setPositionAndStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					// The deleted message stays for 4500 ms (4.5 s) before the runnable replaces
					// it with the real status and refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
						handler.postDelayed(new Runnable()
							{
								public void run()
								{
									// A live player state takes priority over the cache's record.
									// The cache status is used only when the player is neither
									// playing nor paused, or is unbound.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showStatus(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											showStatus(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
									}
									else if (audioCacheService != null)
										showStatus(audioCacheService.getStatus(getCurrentFileUrl()));

									updateMenuItems();
								}
							}, 4500);

					Toast.makeText(Podcast32720_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// This error event carries its URL in FILE, unlike the FROM_URI used by the other
				// cache events.
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					String msg = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");

					if ((msg != null) && (msg.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, msg));
					else
						showStatus(CacheItem.CacheStatus.ERROR);

					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					String statusName = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATUS");

					if (statusName != null)
					{
						// valueOf throws if the STATUS extra is not a CacheStatus constant name.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);

						showStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns the file downloader's progress, cancel and error broadcasts for the shown file into
	 * status text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					long progressBytes = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.TOTAL_BYTES", 0);

					// With a known total, the status reads "x of y" and the bar is driven. Without
					// one (total 0), only the bytes so far are shown and the bar is left as it
					// was.
					if (totalBytes > 0)
					{
						setStatusMessage(FormatUtil.formatProgressOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both numbers pass through the same scaling, so the bar's max and
						// progress stay in matching units.
						int progress = FormatUtil.scaleBytes(progressBytes);
						int total = FormatUtil.scaleBytes(totalBytes);

						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total. For example,
							// 50 of 50 scaled units makes it GONE.
							downloadProgress.setVisibility(progress < total ? ProgressBar.VISIBLE : ProgressBar.GONE);
						}
					}
					else
						setStatusMessage(FormatUtil.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
				{
					String msg = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");

					if ((msg != null) && (msg.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, msg));
					else
						showStatus(CacheItem.CacheStatus.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Sets free text in the status line, unlike showStatus, which maps a CacheStatus to its label.
	 * A status view that cannot be found is skipped silently.
	 */
	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);

		if (statusView != null)
			statusView.setText(message);
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Compares against the playlist's own current index. isCurrentPlaying instead compares the
	 * bound service's trackIndex and checks that both hold the same playlist.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isCurrentPlaying()
	{
		return (audioService != null) && (playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist())) &&
			(audioService.trackIndex == trackIndex);
	}

	/**
	 * True whenever the bound service holds this playlist, whatever its play state or track.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A null or empty URL never matches, so getCurrentFileUrl's "" fallback cannot match an event
	 * that lacks a URL.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null) && (file.length() > 0) && (file.equals(getCurrentFileUrl()));
	}

	private CacheItem.CacheStatus getCacheStatus(String file)
	{
		return (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Counts only DOWNLOADING, not QUEUED. updateMenuItems uses this, while onPrepareOptionsMenu
	 * and the context menu use isQueuedOrDownloading.
	 */
	private boolean isDownloading(String file)
	{
		return (audioCacheService != null) && (audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);

		return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Returns false when the cache is unbound. Otherwise any status but the four listed allows a
	 * download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);

		return (status != CacheItem.CacheStatus.QUEUED) &&
			(status != CacheItem.CacheStatus.DOWNLOADING) &&
			(status != CacheItem.CacheStatus.DOWNLOADED) &&
			(status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Returns "" when there is no playlist or trackIndex has no item. Callers compare with
	 * isCurrentFile or check the length first.
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
				return item.url;
		}

		return "";
	}

	/**
	 * Picks how to start the shown episode. Local and live items play directly, and cached items
	 * play from the cache. Otherwise STREAM mode streams, and any other mode asks the cache to
	 * download with autoplay. Each play path saves the seek bar position to the cache and sends it
	 * as SEEK_TO.
	 */
	private void playWithMode(PlayMode mode)
	{
		if (playlist == null)
			return;

		if (playlist.isValidIndex(trackIndex))
		{
			// The service is handed this playlist before PLAY, so the TRACK_INDEX extra refers to
			// the list this screen uses.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setResumable(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item == null)
				return;

			// The file needs no cache or download step, so a PLAY intent is sent right away
			// starting at the bar's position.
			if (item.isLocal() || item.isLive())
			{
				Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

				intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

				int seekProgress = getSeekProgress();
				intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekProgress);

				if (audioCacheService != null)
					audioCacheService.setPosition(item.url, seekProgress);

				showStatus(CacheItem.CacheStatus.PLAYING);
				startPlaybackService(intent);
			}
			else if (item.isStreamOnly())
			{
			}
			else if (item.isCacheable())
			{
				if (audioCacheService != null)
				{
					// The file is already in the cache. The status shows STREAMING only if the
					// service is still streaming this same file.
					if (audioCacheService.isAvailable(item.url))
					{
						Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

						int seekProgress = getSeekProgress();
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekProgress);

						audioCacheService.setPosition(item.url, seekProgress);

						boolean isStreaming = (audioService != null) &&
							(audioService.getCurrentItem() != null) && isCurrentFile(audioService.getCurrentItem().url) &&
							audioService.isStreaming();

						showStatus(isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
						startPlaybackService(intent);
					}
					else if (mode == PlayMode.STREAM)
					{
						Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

						int seekProgress = getSeekProgress();
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekProgress);

						audioCacheService.setPosition(item.url, seekProgress);

						boolean isPlayingCached = (audioService != null) &&
							(audioService.getCurrentItem() != null) && isCurrentFile(audioService.getCurrentItem().url) &&
							audioService.isPlayingCached();

						showStatus(isPlayingCached ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
						startPlaybackService(intent);
					}
					else if (canDownload(item.url))
					{
						String fromUri = item.url;

						if ((fromUri != null) && (fromUri.length() > 0))
							if (NetworkChecker.isStorageAvailable())
							{
								audioCacheService.setPosition(item.url, getSeekProgress());

								if (!audioCacheService.requestDownload(fromUri, false, true, Podcast32720.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible. The shared buttons area gets the listener for the
	 * opposite action, so a tap there pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Read and flipped by each blink tick.
	 */
	private boolean textBlinkVisible;

	// Toggles the visibility of the current time on each tick
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					textBlinkVisible = !textBlinkVisible;
				}
			}
		});

	/**
	 * This does nothing until timeCurrentView has been looked up. Forcing the view visible makes
	 * every blink cycle start from a shown state.
	 */
	private void startBlink()
	{
		if ((blinkTask != null) && (timeCurrentView != null))
		{
			blinkTask.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if (blinkTask != null)
			blinkTask.stop();
	}

	/**
	 * Returns 0 when no seek bar exists, so play requests then start from the beginning.
	 */
	private int getSeekProgress()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void resetSeekBar()
	{
		if (getSeekBar() != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * A stored position of 0 or less leaves the bar as it is.
	 */
	private void restoreProgress(String fileUrl)
	{
		if (audioCacheService != null)
		{
			int pos = audioCacheService.getPosition(fileUrl);

			if (pos > 0)
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtil.formatTime(pos));
				}
		}
	}

	/**
	 * Re-finds the bar every time because onStop clears it. If the service has this track
	 * prepared, the bar takes the service's duration and live position. Otherwise it falls back to
	 * the position saved in the cache. It also installs the user-seek listener and syncs the
	 * play/pause buttons.
	 */
	private void setupSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null))
		{
			boolean isTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && isTrack)
			{
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();

				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtil.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				// A duration of 0 or less shows "0:00" rather than formatting a non-positive
				// value.
				setTotalTime((duration > 0) ? FormatUtil.formatTime(duration) : "0:00");

				// Polling starts only while playing. progressUpdater re-posts itself every 1000 ms
				// from then on.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// The track is not live in the service, so the bar shows the last position saved
				// in the cache for this file.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if ((audioCacheService != null) && (item != null))
				{
					int pos = audioCacheService.getPosition(item.url);

					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtil.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user count, so programmatic setProgress calls do not
						// loop back into seeks. The service is seeked only when it holds this
						// track, but the position is stored in the cache regardless, and
						// playWithMode later reads it back through getSeekProgress.
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean isTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									(audioService.trackIndex == trackIndex);

								if (isTrack)
									audioService.seekTo(progress);

								setCurrentTime(FormatUtil.formatTime(progress));

								if (audioCacheService != null)
									audioCacheService.setPosition(getCurrentFileUrl(), progress);
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

			boolean isPlaying = audioService.isPlaying() && isTrack;

			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Updates the bar once per second from the service while it plays this track. A paused player
	 * gets one update and no further post, which stops the loop until setupSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			public void run()
			{
				if ((seekBar == null) || (audioService == null))
					return;

				if ((audioService.isPlaying()) || (audioService.isPaused()))
				{
					boolean isTrack = isPlaylistPlaying() && (audioService.trackIndex == trackIndex);

					if (isTrack)
					{
						int progress = audioService.getPosition();

						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(FormatUtil.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};

	/**
	 * The go-to item shows when the service holds this playlist but its current track is another
	 * one. The menu is rebuilt only when that visibility actually changes.
	 */
	private void updateGotoMenu()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && (!isCurrentTrack());

			if (visible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Works out which of download, cancel and delete should show for the shown file. When the
	 * cache or playlist is missing, all three are hidden. The menu is invalidated only if at least
	 * one visibility changed.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;

		if ((audioCacheService != null) && (playlist != null))
		{
			String currentFile = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to downloadable items that are not yet in the cache;
			// delete only to those in it.
			boolean canCache = (item != null) && item.isCacheable() && (!audioCacheService.isAvailable(currentFile));

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = canCache && canDownload(currentFile);

				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = canCache && isDownloading(currentFile);

				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// Delete applies only to cacheable items whose file is present in the cache.
				boolean newVisible = (item != null) && item.isCacheable() && (audioCacheService.isAvailable(getCurrentFileUrl()));

				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}

			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if ((deleteItem != null) && (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed)
			supportInvalidateOptionsMenu();
	}

	private void refreshStatus(String fileUrl)
	{
		if (audioCacheService != null)
			showStatus(audioCacheService.getStatus(fileUrl));
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(ProgressBar.GONE);
	}

	/**
	 * startService keeps playback running apart from this binding. A bind is issued only when not
	 * yet connected. If already connected, onServiceConnected will not fire again, so the seek bar
	 * is set up here directly.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);

		if (!playerConnected)
		{
			playerBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}

	/**
	 * Pauses only when the service holds this playlist at this track. The cache records PAUSED
	 * first, then the service gets a PAUSE intent.
	 */
	private void pausePlayback()
	{
		boolean isPlaying = (audioService != null) && (playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.trackIndex == trackIndex));

		if (isPlaying)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);

			Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Skips ids already in the menu, so an entry added earlier, by super or another branch, is not
	 * duplicated.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleResId);
	}

	private static NavigationHelper parentChecker = new NavigationHelper();

	/**
	 * playerBindRequested is set as soon as bindService is called, and playerConnected once the
	 * callback arrives. onStop unbinds if either is set, so a bind still pending is released as
	 * well.
	 */
	private boolean playerConnected;
	private boolean playerBindRequested;
	private AudioService audioService;

	private ServiceConnection playerConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// If the binder no longer holds a service, the method returns here and stays
				// unconnected.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

				if (audioService == null)
					return;

				playerConnected = true;

				setupSeekBar();

				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// Reconciles the two playlists. An empty service gets this one, and a matching
					// one is adopted so both share one instance. A different playlist is replaced
					// only when the service is not preparing, playing or paused, which leaves
					// active playback of another list alone.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
						playlist = servicePlaylist;
					else if ((servicePlaylist.playerState != AudioService.PlayerState.Preparing) &&
						(servicePlaylist.playerState != AudioService.PlayerState.Playing) &&
						(servicePlaylist.playerState != AudioService.PlayerState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					// A paused current item stops the blink so the time stays steady.
					boolean currentIsPaused = (audioService != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						(audioService.getState() == AudioService.PlayerState.Paused);

					if (currentIsPaused)
					{
						AudioItem item = playlist.getCurrentItem();

						if ((item != null) && (item.isSameItem(audioService.getCurrentItem())))
							stopBlink();
					}
				}
				else
				{
					// With no playlist of its own, the activity adopts the service's playlist.
					// This happens only when the service runs player type 2 and the playlist
					// records this activity's class name or part of it, and the activity then
					// shows its current track.
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
					{
						if (audioService.playerType == 2)
						{
							String activityClassName = getClass().getName();

							if ((activityClassName.equals(servicePlaylist.className) ||
								(activityClassName.contains(servicePlaylist.classNamePart))))
							{
								playlist = servicePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			// Clearing the reference makes every later use fall back to the unbound paths.
			public void onServiceDisconnected(ComponentName className)
			{
				playerConnected = false;
				audioService = null;
			}
		};

	/**
	 * These flags mirror the player's pair for the cache service binding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			// On connect, the shared cache file is loaded and the per-podcast one is merged into
			// it. Then the shown episode's status and menus are refreshed. The saved position is
			// restored only when the service is not on this track, since setupSeekBar already
			// shows the live position in that case.
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				// Marked bound even if the reference is null, so onStop still unbinds.
				cacheServiceBound = true;

				if (audioCacheService != null)
				{
					audioCacheService.loadFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Podcast32720_cache.dat");

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null)
						{
							refreshStatus(item.url);

							boolean isTrack = (audioService != null) &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								(audioService.trackIndex == trackIndex);

							if (!isTrack)
								restoreProgress(item.url);
						}

						updateMenuItems();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				audioCacheService = null;
			}
		};

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32720_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls see the new extras. The playlist manager's current
	 * playlist replaces the held one when present, and a TRACK_INDEX of -1 keeps the episode that
	 * is shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist list = Podcast32720_PlaylistManager.getCurrentPlaylist();

			if (list != null)
				playlist = list;

			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
				loadTrack(index);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved under "Track". onCreate reads it back and restores trackIndex.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the controls and wires the buttons. It then restores or reads the track index and
	 * loads ads. onStart handles binding and receivers later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32720_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the buttons opens the menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (appItemId == -1)
			appItemId = ItemIdHelper.getItemId(this, "ae.mivotro.idreesabkarMp3.Podcast32720");

		if (savedInstanceState != null)
		{
			// getInt returns 0 if the key is absent, which would select the first track.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
				loadTrack(trackIndex);
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32720_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing white selects the toolbar theme's text color until onToolbarSwatchReady supplies
		// a real swatch.
		applyColorTheme(Color.WHITE);
	}

	/**
	 * Loads the episode from the held, managed or intent playlist. It reads the play mode, then
	 * binds the player and cache services and registers the three receivers. setupSeekBar runs
	 * last and finishes its work once a service is connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast32720_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1)
						loadTrack(index);
				}
			}

		// The preference is re-read on each start, so a change made in PodcastPreferences applies
		// on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The player is only bound, not started, so BIND_AUTO_CREATE keeps it alive just while
		// bound. startPlaybackService starts it for real when playback begins.
		if ((!playerConnected) && (!playerBindRequested))
		{
			playerBindRequested = true;

			Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound. If it is still bound from earlier, its files are
		// reloaded and merged instead, since no new connect callback will do that.
		if ((!cacheServiceBound) && (!cacheBindRequested))
		{
			cacheBindRequested = true;

			Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && (audioCacheService != null))
		{
			audioCacheService.loadFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast32720_cache.dat");
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		// The cache is saved while the reference still exists. After that, the services are
		// unbound, the receivers unregistered and the view references cleared, which reverses
		// everything onStart set up.
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (playerConnected || playerBindRequested)
		{
			unbindService(playerConnection);
			playerConnected = false;
			playerBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	/**
	 * Keeps references to the four toggled items so the update methods can change them later. The
	 * share item stays only when shareEnabled is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every toggled item each time the menu is prepared. Go-to shows when the service
	 * holds this playlist and its current index is set and differs from the shown track. Cancel
	 * shows for queued as well as active downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				gotoTrackItem.setVisible(isSamePlaylist && (index != -1) && (index != trackIndex));
			}
			else
				gotoTrackItem.setVisible(false);
		}

		if (downloadsEnabled && (audioCacheService != null) && (playlist != null))
		{
			String currentFile = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = (item != null) && item.isCacheable() && (!audioCacheService.isAvailable(currentFile));

			if (downloadItem != null)
				downloadItem.setVisible(canCache && canDownload(currentFile));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(currentFile));

			if (deleteItem != null)
				deleteItem.setVisible((item != null) && item.isCacheable() && (audioCacheService.isAvailable(getCurrentFileUrl())));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();

					if (index != -1)
						loadTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.download:
			{
				// Without a bound cache service, the same request goes out as a DOWNLOAD intent
				// with AUTOPLAY false.
				if (audioCacheService != null)
					audioCacheService.requestDownloadDefault(getCurrentFileUrl(), false);
				else
				{
					intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);

					startService(intent);
				}

				break;
			}

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());

				break;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				else
				{
					intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFileUrl());

					startService(intent);
				}

				break;
			}

			// Seeks the service to 0 and clears the stored position of the playlist's current
			// item. The seek bar is reset only if the shown episode is the one playing.
			case R.id.rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem curItem = playlist.getCurrentItem();

						if (curItem != null)
							audioCacheService.setPosition(curItem.url, 0);
					}

					if (getSeekBar() != null)
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
				}

				break;
			}

			case R.id.stop:
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				break;
			}

			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				break;
			}

			// Builds "title (artist, album, date) url" and drops the parts that are empty. For
			// example, title "Ep 5", no artist, album "News" and an unparsable date give "Ep 5
			// (News) url". The result is formatted into R.string.listening_to and sent as plain
			// text.
			case R.id.share:
			{
				String title = "";
				String linkTitle = getTitle().toString();
				String pubDate;
				String link, author, artist;
				boolean hasArtist;
				boolean hasAuthor;
				boolean hasDate;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						title = audioItem.title;
						link = audioItem.url;
						author = audioItem.album;
						pubDate = audioItem.pubDate;
						artist = audioItem.artist;
						hasArtist = (artist != null) && (artist.length() > 0);
						hasAuthor = (author != null) && (author.length() > 0);
						hasDate = (pubDate != null) && (pubDate.length() > 0);

						if (hasArtist || hasAuthor || hasDate)
						{
							title += " (";

							if (hasArtist)
							{
								title += artist;

								if (hasAuthor)
									title += ", " + author;

								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);

									if (date != null)
										title += ", " + DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAuthor)
							{
								title += author;

								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);

									if (date != null)
										title += ", " + DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
								}
							}

							else if (hasDate)
							{
								Date date = DateParser.parse(pubDate);

								if (date != null)
									title += DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
							}

							title += ")";
						}

						title += " ";
						title += link;
					}

					linkTitle = title;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, linkTitle));

				startActivity(intent);

				break;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Items that are not cacheable, or are already cached, get play, pause and stop entries.
	 * Cacheable items not yet cached get download, cancel and stream entries instead, plus pause
	 * and stop. Rewind and delete are then added for both groups, depending on the bar's position
	 * and the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = (item != null) &&
				item.isCacheable() &&
				(!audioCacheService.isAvailable(getCurrentFileUrl()));

			if (!canCache)
			{
				if (audioService == null)
				{
					if (!isCurrentPlaying() || (!audioService.isPlaying()))
						addMenuItemIfMissing(menu, PlayLocal, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentPlaying() || (!audioService.isPlaying()))
						addMenuItemIfMissing(menu, PlayLocal, R.string.audio_context_menu_play);

					if (isCurrentPlaying() && (audioService.isPlaying()))
						addMenuItemIfMissing(menu, Pause, R.string.audio_context_menu_pause);

					if (isCurrentPlaying() && ((audioService.isPlaying() || (audioService.isPaused()))))
						addMenuItemIfMissing(menu, Stop, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (downloadsEnabled)
				{
					if (canDownload(getCurrentFileUrl()))
					{
						addMenuItemIfMissing(menu, DownloadAndPlay, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, Download, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileUrl()))
					addMenuItemIfMissing(menu, CancelDownload, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUrl());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canPlay = (status != CacheItem.CacheStatus.STREAMING) &&
					(status != CacheItem.CacheStatus.DOWNLOADING) &&
					(status != CacheItem.CacheStatus.DOWNLOADED) &&
					(status != CacheItem.CacheStatus.PLAYING) &&
					(status != CacheItem.CacheStatus.PAUSED);

				if (canPlay)
					addMenuItemIfMissing(menu, Stream, R.string.audio_context_menu_stream);

				if (isCurrentPlaying() && (audioService.isPlaying()))
					addMenuItemIfMissing(menu, Pause, R.string.audio_context_menu_pause);

				if (isCurrentPlaying() && ((audioService.isPlaying() || (audioService.isPaused()))))
					addMenuItemIfMissing(menu, Stop, R.string.audio_context_menu_stop);
			}

			// Rewind is offered only when the bar has moved past the start.
			if (seekBar != null)
				if (seekBar.getProgress() > 0)
					addMenuItemIfMissing(menu, Rewind, R.string.audio_context_menu_rewind);

			// Delete is offered whenever the file is present in the cache.
			if (audioCacheService.isAvailable(getCurrentFileUrl()))
				addMenuItemIfMissing(menu, Delete, R.string.audio_context_menu_delete);
		}
	}

	// Context menu item ids
	private static final int PlayLocal = 15;
	private static final int Stream = 14;
	private static final int Download = 12;
	private static final int CancelDownload = 13;
	private static final int Delete = 19;
	private static final int Pause = 16;
	private static final int Stop = 17;
	private static final int Rewind = 18;
	private static final int DownloadAndPlay = 11;

	/**
	 * Most cases return true directly. PlayLocal, Stream and a DownloadAndPlay that has an item
	 * break out of the switch and reach the analytics title call before returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case Download:
			{
				if ((audioCacheService != null))
					audioCacheService.requestDownloadDefault(getCurrentFileUrl(), false);
				else
				{
					intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);

					startService(intent);
				}

				return true;
			}

			case DownloadAndPlay:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						int code = RequestCodes.next();
						// This pending intent goes to the cache service, or into the
						// AUTOPLAY_INTENT extra when it is unbound, so playback can begin once the
						// download completes.
						PendingIntent playIntent = Podcast32720.createPlayIntent(this, playlist, trackIndex, audioItem.title, code);

						if ((audioCacheService != null))
							audioCacheService.requestDownload(getCurrentFileUrl(), false, true, playIntent);
						else
						{
							intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
							intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", playIntent);

							startService(intent);
						}

						break;
					}
				}

				return true;
			}

			case CancelDownload:
			{
				if ((audioCacheService != null))
					audioCacheService.cancelDownload(getCurrentFileUrl());

				return true;
			}

			case Pause:
			{
				if (isCurrentPlaying())
					pausePlayback();

				return true;
			}

			case Stop:
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case Delete:
			{
				if ((audioCacheService != null))
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				else
				{
					intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFileUrl());

					startService(intent);
				}

				return true;
			}

			case Rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem curItem = playlist.getCurrentItem();

						if (curItem != null)
							audioCacheService.setPosition(curItem.url, 0);
					}

					if (getSeekBar() != null)
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
				}

				return true;
			}

			case PlayLocal:
			{
				playWithMode(playerMode);
				break;
			}

			case Stream:
			{
				playWithMode(PlayMode.STREAM);
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * An index with no item leaves trackIndex and the views untouched. Otherwise the method fills
	 * the title, the "n of m" count, the relative date and the description. It then refreshes
	 * status, progress and duration, and syncs with the player.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			trackIndex = index;

			String title = item.title;
			String description = item.description;
			String postedAgo = "";
			String pubDate = item.pubDate;

			if ((pubDate != null) && (pubDate.length() > 0))
			{
				Date date = DateParser.parse(pubDate);
				Date now = new Date();

				// Produces an abbreviated relative span such as "2 hours ago", counted no finer
				// than minutes.
				if (date != null)
					postedAgo = DateUtils.getRelativeTimeSpanString(date.getTime(),
							now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					postedAgo = pubDate; // If not a date, let's show it literally
			}
			else
				postedAgo = "";

			TextView titleTextView = findViewById(R.id.title_text);

			if (titleTextView != null)
				titleTextView.setText(title);

			TextView trackNumberTextView = findViewById(R.id.track_text);

			if ((trackIndex != -1) && (playlist != null))
			{
				// The display number is one-based: trackIndex 0 in a 12-item playlist gives the
				// arguments 1 and 12.
				String trackNumber =
					getString(R.string.x_of_y, trackIndex + 1, playlist.size());

				if (trackNumberTextView != null)
				{
					trackNumberTextView.setText(trackNumber);
					trackNumberTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			if (trackNumberTextView != null)
				trackNumberTextView.setVisibility(View.GONE);

			TextView dateTextView = findViewById(R.id.date_text);

			if ((postedAgo != null) && (postedAgo.length() > 0))
			{
				if (dateTextView != null)
				{
					dateTextView.setText(postedAgo);
					dateTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);

			TextView textView = findViewById(R.id.description_text);

			if (textView != null)
				textView.setText((description != null) ? description : getString(R.string.no_description));

			TextView headingView = findViewById(R.id.artist_heading);
			View lineView = findViewById(R.id.artist_line);
			TextView artistTextView = findViewById(R.id.artist_text);
			String artistValue = "";

			if (artistValue.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (artistTextView != null)
				{
					artistTextView.setText(artistValue);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}

			refreshStatus(item.url);

			// The progress bar stays visible only while this file is downloading. On switching to
			// any other track it is hidden.
			if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING)
				hideDownloadProgress();

			// The saved cache position is applied before setting the max. setupSeekBar later
			// replaces both when the service is playing this track.
			restoreProgress(item.url);

			if (item.duration > 0)
			{
				setTotalTime(FormatUtil.formatDuration(item.duration));

				// duration is in seconds and the bar works in milliseconds: 125 s sets a
				// max of 125000.
				if (getSeekBar() != null)
					seekBar.setMax(item.duration * 1000);
			}

			// The menus are updated first, then syncWithService, so the player's live state
			// overrides the cache status shown above.
			updateGotoMenu();
			updateMenuItems();

			syncWithService();

			getActivityTitleForAnalytics();

			String categoryName = "Podcast (" + ItemIdHelper.getItemName(this, appItemId) + ")";
		}
	}

	/**
	 * A white swatch leaves the controls and header backgrounds as they were. The title color then
	 * goes to applyColorTheme, where white again means the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		if (swatchColor != Color.WHITE)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = findViewById(R.id.episode_header);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyColorTheme(titleTextColor);
	}

	/**
	 * Applies the bound player's current state the same way the STATE_CHANGED branch of the
	 * receiver does. This covers screens that load without a broadcast arriving, such as after
	 * loadTrack, and does nothing while no player is bound.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;

		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlayerState state = audioService.getState();

		if (state == AudioService.PlayerState.Playing)
		{
			setupSeekBar();
			startBlink();
			showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlayerState.Paused)
		{
			stopBlink();
			showStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlayerState.Stopped)
		{
			resetSeekBar();

			startBlink();
			showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlayerState.Preparing)
		{
			startBlink();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);

				if ((item != null) && item.isCacheable())
				{
					if ((audioCacheService == null) || (!audioCacheService.isAvailable(item.url)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
}
