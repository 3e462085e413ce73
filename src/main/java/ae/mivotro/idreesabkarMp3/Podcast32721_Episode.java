/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cached
 * copy. In onStart the activity binds to AudioService for playback and to AudioCacheService for
 * download status and saved positions, and it registers three local broadcast receivers; onStop
 * reverses all of this. trackIndex selects the episode on screen. loadTrack fills the views and
 * then refreshes the status text, the menus and the play/pause state, and the receivers call the
 * same helpers when the services report changes. Starting playback depends on the item type and on
 * the default play mode: local or live items play directly, while cacheable items either stream,
 * download with autoplay, or play from the cache. Seek positions are written to the cache service
 * on seek, play, position broadcasts and rewind, so a later start can resume from them.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast32721_Episode extends AndromoActivity
{
	/**
	 * Gates the download entries: when false, the context menu offers no Download or
	 * Download-and-play, and onPrepareOptionsMenu hides the download, cancel and delete options
	 * items.
	 */
	private static boolean downloadEnabled;
	/**
	 * One instance is shared by every instance of this activity; isParentReachable uses it to
	 * decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set by audioServiceConnection and cleared on disconnect or in onStop; every caller checks
	 * for null because the screen runs before and after the binding.
	 */
	private AudioService audioService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection and cleared on disconnect or in onStop; while it is null the status,
	 * menu and position helpers fall back to neutral results.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * May be replaced by the service's own Playlist instance when both describe the same playlist,
	 * so both sides then read the same current index and player state.
	 */
	private Playlist playlist;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The bound flags are true only after a connection callback has run.
	 */
	private boolean audioServiceBound, cacheServiceConnected;
	/**
	 * The pending flags are set as soon as bindService is called. onStop unbinds when either a
	 * bound flag or a pending flag is set, so a bind that is still in flight is also released.
	 */
	private boolean audioBindPending, cacheBindPending;
	/**
	 * Stays -1 until onCreate resolves it through ItemIdHelper.
	 */
	int appItemId = -1;
	/**
	 * -1 means no episode is shown yet. Only loadTrack assigns it from a playlist index, and it is
	 * saved under the "Track" key so a recreated screen can show the same episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Refreshed from the preferences in each onStart; the Play button and the context-menu Play
	 * entry pass it to startPlayback.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * Compares only the playlist's current index with the episode on screen; it does not ask the
	 * service whether anything is playing.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null)
		{
			if (playlist.getCurrentIndex() == trackIndex)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever track it is on; Stop
	 * and Rewind require this.
	 */
	private boolean isPlaybackActive()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				return true;
		}

		return false;
	}

	/**
	 * Null or empty names never match; otherwise the name must equal the URL of the episode on
	 * screen.
	 */
	private boolean isCurrentFile(String currentFile)
	{
		return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentUrl()));
	}

	/**
	 * True when the service holds this playlist and sits on this screen's track. Being paused or
	 * stopped on that track still counts, so callers that need "playing" also check isPlaying.
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
				return true;
		}

		return false;
	}

	/**
	 * A new download may be requested only when the status is not QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING. Statuses such as CANCELLED or ERROR allow a retry, and a missing cache service
	 * blocks it.
	 */
	private boolean isCacheActionable(String fromUri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);

		if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING)
		{
			return false;
		}

		return true;
	}

	/**
	 * Only an active transfer counts; a queued download returns false here.
	 */
	private boolean isDownloading(String fromUri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);

		if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
		{
			return true;
		}

		return false;
	}

	/**
	 * Unlike isDownloading, this also counts a download that is still waiting in the queue; the
	 * cancel entries in the menus use it.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);

		if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
		{
			return true;
		}

		return false;
	}

	/**
	 * Reports NONE when the cache service is not bound, so callers can treat "unknown" the same as
	 * "no cache record".
	 */
	private CacheItem.CacheStatus getCacheState(String fromUri)
	{
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

		if (audioCacheService != null)
		{
			cacheStatus = audioCacheService.getStatus(fromUri);
		}

		return cacheStatus;
	}

	/**
	 * Used to label playback. For example, while the player is Playing, an episode with no cache
	 * record reports NONE and falls back to PLAYING, while a downloaded episode shows DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus cacheStatus = getCacheState(fromUri);

		if (cacheStatus == CacheItem.CacheStatus.NONE)
		{
			cacheStatus = fallback;
		}

		return cacheStatus;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; callers that
	 * compare a broadcast URI against it first require that URI to be non-empty.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				return audioItem.url;
			}
		}

		return "";
	}

	/**
	 * Looks the view up lazily and caches it. onStop clears the cached field so the next start
	 * finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * A themeColor of -1 asks for the toolbar theme's text color. If the attribute does not
	 * resolve, the field keeps its previous value, so the views get the initial color or the one
	 * from an earlier call. The chosen color then tints the play and pause icons and the time,
	 * status, track and date texts.
	 */
	private void applyThemeColor(int themeColor)
	{
		if (themeColor == -1)
		{
			int toolbarThemeAttribute = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeAttribute != 0)
			{
				Resources.Theme toolbarTheme = ThemeHelper.obtainTheme(this, toolbarThemeAttribute);
				this.themeColor = ThemeHelper.getTextColor(toolbarTheme);
			}
		}
		else
		{
			this.themeColor = themeColor;
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}

		textView = findViewById(R.id.status_text);

		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}

		textView = findViewById(R.id.track_text);

		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}

		textView = findViewById(R.id.date_text);

		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}
	}

	/**
	 * The bar is looked up once and cached. Any missing view is skipped, so layouts without the
	 * bar still work.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the TextView, which the blink runnable and stopBlink also read; until this runs at
	 * least once, blinking has no view to act on.
	 */
	private void setCurrentTime(String timeString)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = findViewById(R.id.time_current);
		}

		if (timeCurrentText != null)
		{
			timeCurrentText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (timeTotalText == null)
		{
			timeTotalText = findViewById(R.id.time_total);
		}

		if (timeTotalText != null)
		{
			timeTotalText.setText(timeString);
		}
	}

	/**
	 * Exactly one of play or pause stays visible. The whole buttons container gets the matching
	 * listener, so tapping anywhere on it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * When the playlist is missing or has no item at the index, nothing changes, including
	 * trackIndex. Otherwise trackIndex is set first, because getCurrentUrl and every helper called
	 * later read it.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				trackIndex = index;

				String title = audioItem.title;
				String description = audioItem.description;

				String dateString = "";

				// A pubDate that parses is shown as a relative span; one that does not parse is
				// shown as the raw string, and an empty one hides the date view.
				if (audioItem.pubDate != null && audioItem.pubDate.length() > 0)
				{
					Date date = DateParser.parse(audioItem.pubDate);
					Date today = new Date();

					if (date != null)
					{
						// Relative to now with minute resolution and abbreviated months, so a
						// recent episode shows a short span rather than a full date.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						dateString = audioItem.pubDate;
					}
				}

				TextView textView = findViewById(R.id.title_text);

				if (textView != null)
				{
					textView.setText(title);
				}

				textView = findViewById(R.id.track_text);

				if (this.trackIndex == -1 || playlist == null)
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					// The track label is 1-based: trackIndex 0 in a 12-item playlist passes 1 and
					// 12 to the x_of_y string.
					int trackCount = playlist.size();
					String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), trackCount);

					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}

				textView = findViewById(R.id.date_text);

				if (dateString == null || dateString.length() == 0)
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				}

				textView = findViewById(R.id.description_text);

				if (textView != null)
				{
					// A null description shows the no_description string instead of an empty view.
					textView.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView heading = findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				String artistStr = "";

				if (artistStr.length() > 0)
				{
					textView = findViewById(R.id.artist_text);

					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(artistStr);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					textView = findViewById(R.id.artist_text);

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// The status text comes from the cache record of the new URL, so a record left
				// over from a previous episode is replaced.
				this.updateCacheState(audioItem.url);

				// The download progress bar is kept only while this episode is actively
				// downloading; for any other status it is hidden.
				if (getCacheState(audioItem.url) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Shows the saved listening position before the service is consulted;
				// syncPlaybackState and updateSeekBar may then overwrite it with live values.
				restoreCachedProgress(audioItem.url);

				// The duration is multiplied by 1000 so the seek bar uses the same units as the
				// service positions; for example, 125 gives a max of 125000. A zero duration
				// leaves the total time and the max unchanged.
				if (audioItem.duration > 0)
				{
					this.setTotalTime(FormatUtil.formatDuration(audioItem.duration));

					if (this.getSeekBar() != null)
					{
						this.seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// After the views are filled, the menus and the play state are brought in line
				// with the newly selected track.
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				this.getActivityTitleForAnalytics();
				ItemIdHelper.getItemName(this, this.appItemId);
			}
		}
	}

	/**
	 * The jump-to-current-track item appears only when the service plays this playlist but the
	 * playlist's current index is a different episode. The menu is invalidated only when
	 * visibility actually flips.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean showItem = audioService != null && trackIndex != -1 && isPlaybackActive() && !isCurrentTrack();

			if (visible != showItem)
			{
				gotoCurrentTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Each item changes only when its computed visibility differs, and one invalidation covers all
	 * changes. onPrepareOptionsMenu runs after that invalidation and recomputes these items with
	 * its own rules, including downloadEnabled.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;

		if (audioCacheService != null && playlist != null)
		{
			String currentUrl = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download-related items need a cacheable episode that is not yet available in the
			// cache; Delete needs the opposite.
			boolean canDownload = audioItem != null && audioItem.isCacheable() && !audioCacheService.isAvailable(currentUrl);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean showItem = canDownload && isCacheActionable(currentUrl);

				if (visible != showItem)
				{
					downloadItem.setVisible(showItem);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean showItem = canDownload && isDownloading(currentUrl);

				if (visible != showItem)
				{
					cancelDownloadItem.setVisible(showItem);
					menuChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean showItem = audioItem != null && audioItem.isCacheable() && audioCacheService.isAvailable(getCurrentUrl());

				if (visible != showItem)
				{
					deleteItem.setVisible(showItem);
					menuChanged = true;
				}
			}
		}
		else
		{
			// Without a cache service or a playlist, none of the download, cancel or delete items
			// can act, so any visible one is hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing while the cache service is unbound, which leaves the previous text in place.
	 */
	private void updateCacheState(String fromUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
			updateStatusText(status);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void updateStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int position = 0;

		if (getSeekBar() != null)
		{
			position = seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Only a positive stored position is applied; 0 or a negative value leaves the seek bar as it
	 * is.
	 */
	private void restoreCachedProgress(String fromUri)
	{
		if (audioCacheService != null)
		{
			int cachedPosition = audioCacheService.getPosition(fromUri);

			if (cachedPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(cachedPosition);
				setCurrentTime(FormatUtil.formatTime(cachedPosition));
			}
		}
	}

	/**
	 * Reads the service directly and applies the same state rules as the STATE_CHANGED broadcast,
	 * so the screen is correct even if a broadcast was missed while it was stopped.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			setPlayPauseVisibility(audioService.isPlaying());

			AudioService.PlayerState playerState = audioService.getState();

			if (playerState == AudioService.PlayerState.Playing)
			{
				updateSeekBar();
				stopBlink();
				// While playing, the cache record wins over the plain PLAYING label, so a
				// downloaded episode reads as downloaded.
				updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
			}
			else if (playerState == AudioService.PlayerState.Paused)
			{
				startBlink();
				updateStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (playerState == AudioService.PlayerState.Stopped)
			{
				resetProgress();
				stopBlink();
				updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
			}
			else if (playerState == AudioService.PlayerState.Preparing)
			{
				// During Preparing, the buffering message is shown only for a cacheable episode
				// not yet in the cache; otherwise the previous status text stays.
				stopBlink();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isCacheable() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.url)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * The seek bar is reset to 0 and the elapsed time to "0:00".
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again instead of using the cached field. If the service is
	 * prepared on this exact track, its duration and position drive the bar and a one-second
	 * refresh is scheduled while it plays. Otherwise the bar shows the cached position, or 0 when
	 * there is none.
	 */
	private void updateSeekBar()
	{
		int position, duration;
		boolean sameFile = false;

		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null)
			{
				sameFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

				if (audioService.isPrepared() && sameFile)
				{
					// The max comes from the service here, so it replaces the value set from the
					// item's duration in loadTrack.
					seekBar.setMax(audioService.getDuration());
					position = audioService.getPosition();

					if (position > 0)
					{
						seekBar.setProgress(position);
						String currentTimeString = FormatUtil.formatTime(position);
						setCurrentTime(currentTimeString);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();

					if (duration > 0)
					{
						String totalTimeString = FormatUtil.formatTime(duration);
						setTotalTime(totalTimeString);
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Posted on the seek bar itself; progressUpdater posts itself again each
						// second while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem audioItem = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
					}

					// The elapsed-time text is reset only when the cache service can be asked;
					// without it just the bar goes to 0.
					if (audioCacheService != null && audioItem != null)
					{
						int cachedPosition = audioCacheService.getPosition(audioItem.url);

						if (cachedPosition > 0)
						{
							seekBar.setProgress(cachedPosition);
							setCurrentTime(FormatUtil.formatTime(cachedPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				// Reinstalled on each call. Only user drags act: the service seeks only when it is
				// on this track, but the position is always stored in the cache so a later Play
				// starts there through getSeekPosition.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(FormatUtil.formatTime(progress));

							if (audioCacheService != null)
							{
								String currentUrl = getCurrentUrl();
								audioCacheService.setPosition(currentUrl, progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// sameFile is computed before the prepared check, so a service playing another
				// track or playlist shows the Play button here.
				setPlayPauseVisibility((audioService.isPlaying() && sameFile));
			}
		}
	}

	/**
	 * Used only for the delayed status refresh after a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes position and time while the service is playing or paused on this track. A paused
	 * service gets one refresh and the loop stops, because only isPlaying schedules the next run.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int position;

			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
				{
					position = audioService.getPosition();

					if (position > 0)
					{
						seekBar.setProgress(position);
						String currentTimeString = FormatUtil.formatTime(position);
						setCurrentTime(currentTimeString);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Starting color for the tint. applyThemeColor replaces it when a vibrant swatch color or a
	 * toolbar theme color is found.
	 */
	private int themeColor = -536870913;
	/**
	 * Set from the muted swatch color and used as the background of the controls and the episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Starts playback with the play mode from the preferences, not with a fixed source.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playbackSource);
			Podcast32721_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * One shared instance, so setPlayPauseVisibility can swap the buttons container's listener
	 * without creating objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Handles broadcasts from the audio service. Only state changes for player type 2, which this
	 * screen registers itself as, and for the track on screen update the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.CURRENT_ITEM");

				// Applies only when the player type is 2, the playlist's current index is this
				// track, and the broadcast item is the same item. In any other case the else
				// branch shows stopped controls.
				if (playerType == 2 && playlist != null && currentItem != null && (playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())))
				{
					setPlayPauseVisibility((AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing));

					CacheItem.CacheStatus statusToApply;

					if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
					{
						updateSeekBar();
						stopBlink();
						// Same rule as syncPlaybackState: the cache record wins over the plain
						// PLAYING label when one exists.
						statusToApply = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
					}
					else if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Paused)
					{
						startBlink();
						statusToApply = CacheItem.CacheStatus.PAUSED;
					}
					else if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Stopped)
					{
						resetProgress();
						stopBlink();
						statusToApply = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
					}
					else if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Preparing)
					{
						stopBlink();

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null && audioItem.isCacheable() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.url)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}

						// Preparing returns early so no status label overwrites the buffering
						// message; states other than the four handled are ignored entirely.
						return;
					}
					else
					{
						return;
					}

					updateStatusText(statusToApply);

					// The jump-to-current item can only change once playback is running, so it is
					// rechecked only for Playing.
					if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlink();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates count only when they name this episode's URL. They move the
				// seek bar and are also stored in the cache so the position survives leaving the
				// screen.
				String file = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");

				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtil.formatTime(seekPosition));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setPosition(file, seekPosition);
					}
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to another track by loading it, unless that track is already
				// shown.
				int playTrack = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", -1);

				if (playTrack != trackIndex)
				{
					loadTrack(playTrack);
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while a service is bound.
				if (audioService != null)
				{
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, and only for the
	 * episode on screen.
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

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					long bytesRead = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.TOTAL_BYTES", 0);

					// With a known total the status shows "x of y" and the bar is updated. Both
					// byte counts go through FormatUtil.scaleBytes before reaching the int-based
					// ProgressBar, and the bar hides once progress reaches max.
					if (bytesTotal > 0)
					{
						String sizeString = FormatUtil.formatProgressOfTotal(context, bytesRead, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(sizeString);
						int progress = FormatUtil.scaleBytes(bytesRead);
						int max = FormatUtil.scaleBytes(bytesTotal);

						if (downloadProgress == null)
						{
							downloadProgress = findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Without a known total only the downloaded size is shown and the progress
						// bar is left unchanged.
						String sizeString = FormatUtil.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(sizeString);
					}

					// Each progress update also refreshes the menus, so Download turns into Cancel
					// once the transfer is underway.
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");

					// A non-empty message from the downloader is shown inside the error_message
					// string; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the cache service: load finished, download state, delete, cancel,
	 * error and generic status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");

				// Only the two cache files this screen asks the service to load or merge trigger a
				// menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast32721_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and an item already in the cache are treated the same way:
				// the progress bar hides, the menus switch to Delete, and the status becomes
				// DOWNLOADED.
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						// The playback position is stored with the DOWNLOADED status so playback
						// from the file can resume there. Unless the service is on this track, only
						// the status is set.
						int currentPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

						if (currentPosition != -1)
						{
							audioCacheService.setPositionAndStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action))
			{
				// A delete shows a deleted message at once. After 4500 ms the runnable replaces it
				// with the player state, or the cache status when nothing is playing or paused,
				// and refreshes the menus. A long toast also confirms the delete.
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The runnable reads the service fields when it runs, not when it
								// was posted, so a service unbound in the meantime falls through
								// to the null checks.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
								}
								else if (audioCacheService != null)
								{
									updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast32721_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// This error broadcast carries the URI under the FILE extra, unlike the other
				// cache broadcasts that use FROM_URI.
				String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The STATUS extra is read as the name of a CacheItem.CacheStatus constant through
				// valueOf; a null extra is ignored.
				String file = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");

				if (file != null && file.length() > 0 && file.equals(getCurrentUrl()))
				{
					String statusString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATUS");

					if (statusString != null)
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	// Toggles the elapsed-time text on and off while playback is paused
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// A tick does nothing until setCurrentTime has cached the time view.
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the time and the next shows it again; each tick flips
	 * the flag after applying it.
	 */
	private boolean timeVisible;

	private void startBlink()
	{
		if (blinkScheduler != null)
		{
			blinkScheduler.start();
		}
	}

	/**
	 * Stops only when the time view exists, and leaves the time visible so a stop never freezes it
	 * hidden.
	 */
	private void stopBlink()
	{
		if (blinkScheduler != null && timeCurrentText != null)
		{
			blinkScheduler.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null service from the binder leaves the screen unbound, and a later onStart may try again
	 * because the bound flag stays false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();

			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;
			// The seek bar is refreshed right away so the screen reflects the service before any
			// playlist decision.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one is given this screen's playlist and
				// tagged as player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The same playlist is already in the service, so its instance is adopted and
					// both sides share one current index and player state.
					playlist = servicePlaylist;
				}
				else
				{
					// A different playlist is replaced only when it is not preparing, playing or
					// paused, so playback started elsewhere keeps running.
					AudioService.PlayerState currentState = servicePlaylist.playerState;

					if (currentState != AudioService.PlayerState.Preparing && currentState != AudioService.PlayerState.Playing && currentState != AudioService.PlayerState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The menus are rebuilt because the decisions above can change which playlist is
				// shared with the service.
				supportInvalidateOptionsMenu();

				// Blinking resumes on return to a screen whose track is paused in the service;
				// onStop had stopped it.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem()))
					{
						startBlink();
					}
				}

				return;
			}

			// With no local playlist, the service's playlist is adopted only if it is type 2 and
			// was created for this activity class, by exact name or by the stored name part.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2)
			{
				String activityClassName = getClass().getName();

				if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNamePart))
				{
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		// Only the bound flag is cleared; audioBindPending stays set, so onStart does not bind
		// again until onStop clears it.
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Marks the service connected even when the binder yields no service, so the pending bind is
	 * released in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceConnected = true;

			if (audioCacheService != null)
			{
				// The shared cache file is loaded and this podcast's own file is merged into it.
				// The LOADED broadcast later refreshes the menus.
				audioCacheService.loadFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast32721_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						updateCacheState(item.url);
						boolean playingFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

						// When the service is playing this track its live position wins, so the
						// stored position is applied only otherwise.
						if (!playingFile)
						{
							restoreCachedProgress(item.url);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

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
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" key is passed to the shared navigation helper to decide whether the
		// parent screen can be reached.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32721_activity_title);
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// After the base class handles the delayed ad load, an ad is placed into the content ad
		// layout.
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);
	}

	/**
	 * Nothing happens without a playlist or a valid index. The service gets the playlist first, so
	 * the TRACK_INDEX in the PLAY intent refers to the same list. Local or live items play
	 * directly, cacheable ones depend on cache availability and on the play mode, and other items
	 * start nothing here.
	 */
	private void startPlayback(PlayMode playbackSource)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setResumable(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem == null)
			return;

		if (audioItem.isLocal() || audioItem.isLive())
		{
			// The current seek bar position goes out as SEEK_TO and is also stored in the cache,
			// so a later start resumes at the same point.
			Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", position);

			if (audioCacheService != null)
			{
				audioCacheService.setPosition(audioItem.url, position);
			}

			updateStatusText(CacheItem.CacheStatus.PLAYING);
			launchService(intent);
		}
		else if (audioItem.isStreamOnly())
		{
			return;
		}
		else if (audioItem.isCacheable())
		{
			// Cacheable items need the cache service to decide between streaming, downloading and
			// playing the local copy; without it only a toast appears.
			if (audioCacheService != null)
			{
				boolean isAvailable = audioCacheService.isAvailable(audioItem.url);

				if (!isAvailable)
				{
					// In stream mode the episode plays over the network. The label reads PLAYING
					// only if the service is already playing this URL from its cache, and
					// STREAMING otherwise.
					if (playbackSource == PlayMode.STREAM)
					{
						Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", position);
						audioCacheService.setPosition(audioItem.url, position);
						boolean playingThisFile = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCached();
						updateStatusText(playingThisFile ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
						launchService(intent);
					}
					else
					{
						if (isCacheActionable(audioItem.url))
						{
							String downloadUrl = audioItem.url;

							if (downloadUrl != null && downloadUrl.length() > 0)
							{
								// With no external storage, a toast is shown and no download is requested.
								boolean storageAvailable = NetworkChecker.isStorageAvailable();

								if (storageAvailable)
								{
									// The position is stored before the download request so the
									// autoplay intent's playback can resume there. The pending
									// intent gets a fresh request code from RequestCodes.next, so
									// it is distinct from earlier ones.
									int position = getSeekPosition();
									audioCacheService.setPosition(audioItem.url, position);
									boolean downloadStarted = audioCacheService.requestDownload(downloadUrl, false, true, Podcast32721.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()));

									if (!downloadStarted)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else
				{
					// The episode is already cached, so it plays from the local copy; the label
					// reads STREAMING only when the service is currently streaming this URL.
					Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", position);
					audioCacheService.setPosition(audioItem.url, position);
					boolean playingThisFile = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming();
					updateStatusText(playingThisFile ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					launchService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Acts only when the service sits on this track. The cache status is set to PAUSED before the
	 * PAUSE intent so the stored record matches the player.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
			}

			Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The intent is started so the service outlives the screen. The first launch also binds to get
	 * a service reference, while an existing binding only needs a seek bar refresh.
	 */
	private void launchService(Intent playbackIntent)
	{
		startService(playbackIntent);

		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(playbackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * A muted color of -1 leaves the backgrounds unchanged; a vibrant color of -1 makes
	 * applyThemeColor fall back to the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
	{
		if (mutedColor != -1)
		{
			this.toolbarColor = mutedColor;
			LinearLayout musicLayout = findViewById(R.id.music_controls);

			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeLayout = findViewById(R.id.episode_header);

			if (episodeLayout != null)
			{
				episodeLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(vibrantColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32721_activity_title);

		// The stub is inflated with the episode controls layout. NO_ID as the inflated id lets the
		// inflated root keep the id from that layout.
		ViewStub controlsStub = findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();

			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			// Play, pause and the buttons container all open the context menu on long press; short
			// taps play or pause.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (appItemId == -1)
		{
			appItemId = ItemIdHelper.getItemId(this, "ae.mivotro.idreesabkarMp3.Podcast32721");
		}

		// The playlist field is still null in onCreate, so the restored index is loaded later,
		// when onStart fetches the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		// Same as above: with a null playlist this block is skipped and onStart reads TRACK_INDEX
		// from the start intent.
		if (playlist != null && trackIndex == -1)
		{
			Intent startIntent = getIntent();

			if (startIntent != null)
			{
				int startTrack = startIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32721_PlaylistManager.getLoadedPlaylist();

				loadTrack(startTrack);
			}
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyThemeColor(-1);
	}

	/**
	 * The header is set before any early return, so without a cache service or playlist the menu
	 * shows only its title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		// For an episode that is not cacheable or is already cached, only Play, Pause and Stop are
		// offered. Pause and Stop require the service to be on this track.
		if (audioItem == null || !audioItem.isCacheable() || audioCacheService.isAvailable(getCurrentUrl()))
		{
			// With no service bound, isPlayingCurrentTrack returns false, so the check passes
			// without reaching audioService and only Play is offered.
			if (audioService == null)
			{
				if ((!isPlayingCurrentTrack() || !audioService.isPlaying()))
				{
					addMenuItem(menu, ROWID_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if ((!isPlayingCurrentTrack() || !audioService.isPlaying()))
				{
					addMenuItem(menu, ROWID_PLAY, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, ROWID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, ROWID_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		else
		{
			// For a cacheable episode not yet cached: download entries when allowed, Cancel while
			// queued or downloading, and Stream unless the status already involves the episode.
			if (downloadEnabled && isCacheActionable(getCurrentUrl()))
			{
				addMenuItem(menu, ROWID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, ROWID_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUrl()))
			{
				addMenuItem(menu, ROWID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(getCurrentUrl());
			// Stream is hidden while the status is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
			// PAUSED.
			boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING && streamStatus != CacheItem.CacheStatus.PAUSED;

			if (canStream)
			{
				addMenuItem(menu, ROWID_STREAM, R.string.audio_context_menu_stream);
			}

			// isPlayingCurrentTrack is false when no service is bound, so audioService is
			// dereferenced only when it exists.
			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, ROWID_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, ROWID_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered whenever the seek bar is past 0, even if nothing is playing.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, ROWID_REWIND, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isAvailable(getCurrentUrl()))
		{
			addMenuItem(menu, ROWID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * An id already in the menu is not added again, so each entry appears at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int rowId, int stringId)
	{
		MenuItem item = menu.findItem(rowId);

		if (item == null)
		{
			menu.add(0, rowId, 0, stringId);
		}
	}

	/**
	 * Context menu item ids; the nine values 11 to 19 are all distinct, and onContextItemSelected
	 * switches on them.
	 */
	private static final int ROWID_PLAY = 15;
	private static final int ROWID_PAUSE = 16;
	private static final int ROWID_STOP = 17;
	private static final int ROWID_REWIND = 18;
	private static final int ROWID_DELETE = 19;
	private static final int ROWID_DOWNLOAD = 12;
	private static final int ROWID_CANCEL_DOWNLOAD = 13;
	private static final int ROWID_DOWNLOAD_AND_PLAY = 11;
	private static final int ROWID_STREAM = 14;

	/**
	 * Cases that break fall through to the analytics title lookup and return true; cases that
	 * return skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case ROWID_DOWNLOAD_AND_PLAY:

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The autoplay intent plays this track of this playlist once the download
						// finishes. Without a bound cache service, the same request is sent as a
						// DOWNLOAD intent carrying the autoplay extras.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayPendingIntent = Podcast32721.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						String downloadUrl = getCurrentUrl();

						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(downloadUrl, false, true, autoplayPendingIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", downloadUrl);
							cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
							startService(cacheIntent);
						}
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}

				break;

			case ROWID_DOWNLOAD:
			{
				String downloadUrl = getCurrentUrl();

				if (audioCacheService != null)
				{
					// A plain download without autoplay; the unbound fallback sends AUTOPLAY
					// false.
					audioCacheService.requestDownloadDefault(downloadUrl, false);
				}
				else
				{
					Intent cacheIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", downloadUrl);
					cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}

				return true;
			}

			case ROWID_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;

			case ROWID_STREAM:
				startPlayback(PlayMode.STREAM);
				break;

			case ROWID_PLAY:
				startPlayback(playbackSource);
				break;

			case ROWID_PAUSE:

				// Pause is sent only when the service sits on this screen's track.
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}

				return true;

			case ROWID_STOP:
				if (isPlaybackActive())
				{
					Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			case ROWID_REWIND:
				if (isPlaybackActive())
				{
					// The service seeks to 0, and 0 is stored for the playlist's current item,
					// which is the track the service plays. The seek bar is reset only if that is
					// also the track on screen.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem rewindItem = playlist.getCurrentItem();

						if (rewindItem != null)
						{
							audioCacheService.setPosition(rewindItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;

			case ROWID_DELETE:

				// Deletion goes through the bound service or, without it, a DELETE intent; the
				// DELETED broadcast then updates the screen.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					Intent cacheIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentUrl());
					startService(cacheIntent);
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * References to the menu items are kept so updateMenuItems and onPrepareOptionsMenu can toggle
	 * them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Runs after each invalidation. The goto item shows when the service plays this playlist at
	 * another index, and download items are computed here with downloadEnabled taken into account.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(matchingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (!downloadEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String downloadUrl = getCurrentUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = (audioItem != null && audioItem.isCacheable() && !audioCacheService.isAvailable(downloadUrl));

			if (downloadItem != null)
			{
				downloadItem.setVisible(canDownload && isCacheActionable(downloadUrl));
			}

			if (cancelDownloadItem != null)
			{
				// Unlike updateMenuItems, Cancel here also covers a download that is only queued.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(downloadUrl));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && audioCacheService.isAvailable(getCurrentUrl()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent preferencesIntent;

		// Handle item selection
		switch (item.getItemId())
		{
			// Options-menu actions repeat the context-menu ones, with the same intent fallbacks
			// when the cache service is not bound.
			case R.id.download:
			{
				String downloadUrl = getCurrentUrl();

				if (audioCacheService != null)
				{
					audioCacheService.requestDownloadDefault(downloadUrl, false);
				}
				else
				{
					Intent cacheIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", downloadUrl);
					cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}

				return true;
			}

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;

			case R.id.stop:
				if (isPlaybackActive())
				{
					Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				else
				{
					return true;
				}

				break;

			case R.id.delete:

				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					Intent cacheIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentUrl());
					startService(cacheIntent);
				}

				return true;

			case R.id.rewind:
				if (isPlaybackActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem rewindItem = playlist.getCurrentItem();

						if (rewindItem != null)
						{
							audioCacheService.setPosition(rewindItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					return true;
				}

				break;

			// Shows the playlist's current episode, with a toast when there is no current index or
			// no playlist.
			case R.id.goto_current_track:

				if (playlist != null)
				{
					int track = playlist.getCurrentIndex();

					if (track != -1)
					{
						loadTrack(track);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;

			// Builds "title (artist, album, date) url", leaving out missing parts. For example, an
			// item with artist "Host" and a parsable date but no album gives "Ep (Host, date)
			// url", and one with none of the three gives "Ep url". The result fills the
			// listening_to string.
			case R.id.share:
				String songNameString = "";
				String titleString = this.getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.pubDate;
						String url = audioItem.url;

						boolean artistFound = (artist != null && artist.length() > 0);
						boolean albumFound = (album != null && album.length() > 0);
						boolean dateFound = (dateString != null && dateString.length() > 0);

						// With only a date that fails to parse, the parentheses stay empty.
						if (artistFound || albumFound || dateFound)
						{
							songNameString += title + " (";

							if (artistFound)
							{
								songNameString += artist;

								if (albumFound)
								{
									songNameString += ", " + album;
								}

								if (dateFound)
								{
									Date date = (DateParser.parse(dateString));

									if (date != null)
									{
										songNameString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (albumFound)
							{
								songNameString += album;

								if (dateFound)
								{
									Date date = (DateParser.parse(dateString));

									if (date != null)
									{
										songNameString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (dateFound)
							{
								Date date = (DateParser.parse(dateString));

								if (date != null)
								{
									songNameString += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							songNameString += ") ";
						}
						else
						{
							songNameString += title + " ";
						}

						songNameString += url;
					}

					// Without a playlist, the window title is used instead of the episode text.
					titleString = songNameString;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				String shareString = getString(R.string.listening_to, titleString);

				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);

				return true;

			case R.id.preferences:
				preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The new intent replaces the old one so a later onStart reads the same TRACK_INDEX. The
	 * currently loaded playlist is taken when present, and a track is loaded only when an index is
	 * given.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist loadedPlaylist = Podcast32721_PlaylistManager.getLoadedPlaylist();

			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}

			int loadTrack = intent.getIntExtra("TRACK_INDEX", -1);

			if (loadTrack != -1)
			{
				loadTrack(loadTrack);
			}
		}
	}

	/**
	 * Stores the track under the "Track" key that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist if needed and loads the saved or requested track before binding, so the
	 * connection callbacks already see trackIndex. Then it reads the play mode, binds both
	 * services, registers the receivers and syncs the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast32721_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent startIntent = getIntent();

				if (startIntent != null)
				{
					int loadTrack = startIntent.getIntExtra("TRACK_INDEX", -1);

					if (loadTrack != -1)
					{
						loadTrack(loadTrack);
					}
				}
			}
		}

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, which creates it while bound; launchService starts
		// it when playback begins.
		if (!audioServiceBound && !audioBindPending)
		{
			audioBindPending = true;

			Intent startIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound so it keeps running after unbind;
		// BIND_IMPORTANT raises its priority while this screen is bound.
		if (!cacheServiceConnected && !cacheBindPending)
		{
			cacheBindPending = true;

			Intent startIntent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && audioCacheService != null)
		{
			audioCacheService.loadFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast32721_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop clears the fields,
		// so each start registers each receiver once.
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
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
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
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// The cache is saved first, while the service reference is still held; unbinding below
		// clears it.
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceBound || audioBindPending)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheServiceConnected || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The blink stops with the screen; on the next start the audio service connection starts it
		// again if the service is still paused on this track.
		stopBlink();

		// The cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		// Supplies the episode layout to the base activity.
		setContentView(R.layout.audio_episode_main);
	}
}
