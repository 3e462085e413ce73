package ae.mivotro.idreesabkarMp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist on a MediaPlayer: asset files (playlist folder + file),
 * downloaded files from the audio cache, and remote URLs. Screens bind to it (ServiceBinder) and
 * send it START, PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports back through local
 * broadcasts (category DEFAULT).
 */
public class AudioService extends Service {

    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "ae.mivotro.idreesabkarMp3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /** How often POSITION_CHANGED goes out while playing. */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the managers' static hand-over; set on the main thread. */
    private static AudioService instance;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Which screen family plays (2 for the podcast screens); sent with every state change. */
    public int playerType;

    /** Index in the playlist of the track this service plays, -1 for none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean resumable = true;
    private boolean streaming;
    private boolean playingCached;
    private int pendingSeek;
    private String nowPlayingText = "";

    /** A PLAY that waits for its playlist from the manager: index, seek and playlist id. */
    private boolean waitingForPlaylist;
    private int waitingIndex;
    private int waitingSeek;
    private String waitingPlaylistId;
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcaster;

    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Called by the playlist managers (worker thread) when a saved playlist is loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.waitingForPlaylist
                        && (service.waitingPlaylistId == null || service.waitingPlaylistId.equals(loaded.id))) {
                    service.endWaiting();
                    service.setPlaylist(loaded);
                    service.playTrack(service.waitingIndex, service.waitingSeek);
                }
            }
        });
    }

    /**
     * Called by the playlist managers (worker thread) with the playlist an expansion built.
     * A stopped service that holds the playlist it was expanded from takes the expanded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && service.state == PlayerState.Stopped
                        && expanded.isSamePlaylist(service.playlist)) {
                    service.playlist = expanded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.TriggerType.MANUAL);
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionTick);
        endWaiting();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY: takes the player type, then plays TRACK_INDEX from SEEK_TO. Without the playlist the
     * intent names (PLAYLIST_ID), it fires PLAYLIST_LOAD_INTENT and waits for the manager's
     * onPlaylistLoaded, or for its NOT_LOADED/ERROR broadcast (PLAYLIST_MANAGER_PREFIX).
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        int seek = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            endWaiting();
            waitingForPlaylist = true;
            waitingIndex = index;
            waitingSeek = seek;
            waitingPlaylistId = playlistId;
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            setNowPlayingText(title != null ? title : "");
            String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
            if (prefix != null) {
                managerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent reply) {
                        endWaiting();
                        fail();
                    }
                };
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcaster.registerReceiver(managerReceiver, filter);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                endWaiting();
                fail();
            }
            return;
        }

        if (resumable && state == PlayerState.Paused && (index < 0 || index == trackIndex)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playTrack(index, seek);
        }
    }

    private void endWaiting() {
        waitingForPlaylist = false;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Starts track `index` (the playlist's current track, or the first, when -1) from `seek` ms.
     * The source is the asset file, the cache's downloaded file, or the URL itself.
     */
    private void playTrack(int index, int seek) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        endWaiting();
        releasePlayer();
        if (index != trackIndex) {
            trackIndex = index;
            Intent changed = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
            changed.putExtra(PREFIX + "extra.TRACK_INDEX", index);
            send(changed);
        }
        playlist.setCurrentIndex(index);
        pendingSeek = seek;
        setNowPlayingText(item.title);

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                }
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            String cachedPath = getCachedPath(item.url);
            streaming = false;
            playingCached = false;
            if (item.isAsset()) {
                String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                playingCached = true;
                player.setDataSource(cachedPath);
            } else {
                streaming = !item.isLocal();
                player.setDataSource(item.url);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /** The downloaded file of `url` in the screens' shared cache, or null while it has none. */
    private String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        return cache != null && cache.isDownloaded(url) ? cache.getPath(url) : null;
    }

    /**
     * At the end of a track the playlist's repeat mode decides what plays next: ONE_TRACK the same
     * track, ALL_TRACKS the next in play order from the start again, OFF the next until the last.
     */
    private void onTrackEnd() {
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.setCurrentIndex(trackIndex);
            playlist.advance(Playlist.TriggerType.MANUAL);
            if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == trackIndex) {
                stop();
                return;
            }
        }
        playTrack(playlist.getCurrentIndex(), 0);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        endWaiting();
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stops with an ERROR broadcast naming the track that could not be played. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
        send(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        changed.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        send(changed);
        mainHandler.removeCallbacks(positionTick);
        if (newState == PlayerState.Playing) {
            mainHandler.postDelayed(positionTick, POSITION_INTERVAL_MS);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent changed = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        send(changed);
    }

    private void broadcastPosition() {
        AudioItem item = getCurrentItem();
        Intent changed = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        changed.putExtra(PREFIX + "extra.FILE", item != null ? item.url : null);
        changed.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        send(changed);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // Members the screens call ..................................................................

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist the screens play; the state is kept on it for them to read. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** With resumable set, a PLAY of the paused track resumes it where it paused. */
    public void setResumable(boolean value) {
        resumable = value;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** True once the track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the track plays from its remote URL. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** True when the track plays from the cache's downloaded file. */
    public boolean isPlayingCached() {
        return playingCached && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getItem(trackIndex) : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where the preparing one starts. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
