package ae.mivotro.idreesabkarMp3;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Podcast list screen of the third podcast. Its playlist is built from the section's arrays or,
 * when they hold a feed, loaded, expanded and saved by Podcast32720_PlaylistManager. A row opens
 * Podcast32720_Episode; the player bar drives AudioService; the context menu's track info entry
 * shows the track info dialog (2) after the wait dialog (3), through the four track-info helpers.
 */
public class Podcast32720 extends AndromoActivity implements PlaylistAdapter.EpisodeOpenListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static final String PREFIX = Podcast32720_PlaylistManager.getPrefix();
    private static final String EXTRA = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.";
    private static final String FILENAME = "Podcast32720_playlist.json";
    private static AndromoActivity.NavigationHelper activityHelper =
            new AndromoActivity.NavigationHelper();

    // Track info: filled by the helpers, shown by dialog 2
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    // The stream url whose status could not be had; it is not asked again
    volatile String failedUrl;
    boolean trackInfoDialogShown;
    private AudioItem trackInfoItem;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private boolean playlistIsExpandable;
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // A service already playing this playlist keeps its instance; an idle one takes ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setResumable(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    refreshAdapter();
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * The PLAY PendingIntent for AudioService, which can then play the track without this screen:
     * it carries the playlist id, the manager's prefix and a LOAD of the saved playlist. Callers
     * pass a request code no other pending play uses, since flags 0 reuse an equal intent.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int track, String title,
            int requestCode) {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", track);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_MANAGER_PREFIX", PREFIX);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TITLE", title);
        }
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                RequestCodes.next(), Podcast32720_PlaylistManager.createLoadIntent(context, FILENAME), 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private Playlist.PlaylistBuilder newBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast32720/podcast_playlist_3";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.className = "ae.mivotro.idreesabkarMp3.Podcast32720_Episode";
        return builder;
    }

    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, this, Podcast32720_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /** The manager reads the feeds into the playlist set here, saves it and answers EXPANDED or ERROR. */
    private void expandPlaylist() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Podcast32720_PlaylistManager.class);
        Podcast32720_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast32720_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast32720_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast32720_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast32720_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** The SAVE intent carries the file name; the playlist goes through the manager. */
    private void savePlaylist() {
        Intent intent = new Intent(PREFIX + "action.SAVE", null, this, Podcast32720_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        Podcast32720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, null,
                    R.layout.podcast_list_row_podcast32720));
        } else {
            ((PlaylistAdapter2) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startAudioService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /** Opens the episode screen, which takes the playlist from the manager. */
    @Override
    public final void onEpisodeOpen(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast32720_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast32720_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /** The action is the group id and the row the item id; onContextItemSelected reads them back. */
    @Override
    public final void populateContextMenu(ContextMenu menu, int pos) {
        AudioItem item = playlist != null ? playlist.getItem(pos) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // Dialog 3 waits; onPrepareDialog starts the lookup, and the helpers show dialog 2
        trackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        showDialog(3);
        return true;
    }

    /** The player bar's buttons. */
    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Plays this playlist from its current track
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
            startService(intent);
        } else if (id == R.id.pause) {
            startAudioService(audioService.getPauseAction());
        } else if (id == R.id.stop) {
            startAudioService(audioService.getStopAction());
        } else if (id == R.id.indicator_repeat) {
            // OFF, then the current track, then all tracks, then OFF again
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
            }
        } else if (id == R.id.indicator_shuffle && playlist != null) {
            // In order, then shuffled, then in order again
            playlist.shuffleMode = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            Toast.makeText(this, playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                    : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service plays this list it moves itself; otherwise only the selection moves
            if (isPlayingThisPlaylist()) {
                startAudioService(id == R.id.prev ? audioService.getPreviousAction()
                        : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.TriggerType.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** The mode goes to the service and to the playlist, which is saved with it; a text is toasted. */
    private void setRepeatMode(Playlist.RepeatMode mode, int text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (text != 0) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32720_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast32720_track_types,
                R.array.Podcast32720_track_files);
        if (!playlistIsExpandable) {
            playlist = newBuilder().withResources(this, R.array.Podcast32720_track_files,
                    R.array.Podcast32720_track_titles, R.array.Podcast32720_track_descriptions,
                    R.array.Podcast32720_track_types).build();
            refreshAdapter();
        } else if (!Podcast32720_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist up to 24 hours old is used; a busy manager's broadcast brings one
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        menu.removeItem(R.id.share);
        if (!playlistIsExpandable) {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.goto_current_track && isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
            onEpisodeOpen(playlist.getCurrentIndex());
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF : id == R.id.repeat_mode_single
                    ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, 0);
        } else if ((id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) && playlist != null) {
            // The service plays this playlist, so it follows the mode
            playlist.shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.stop && audioService != null) {
            startAudioService(audioService.getStopAction());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Dialog 2 shows the track info; dialog 3 waits while it is looked up. */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (dialogId == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int button) {
                    trackInfoDialogShown = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            trackInfoDialogShown = false;
                        }
                    }).create();
        }
        if (dialogId == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the wait stops the lookup
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearTrackInfoRequest();
                        refreshTrackInfoState();
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Dialog 3 starts the lookup: a file's tags (TrackInfoLoadedCallback), or a stream's status
     * (EpisodeTrackCallback), unless its url had none before: then the item's own data is shown
     * (ShowTrackInfoTask). Without an item there is nothing to read (TrackInfoFailedTask).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            AudioItem track = trackInfoItem;
            if (track == null) {
                handler.post(new TrackInfoFailedTask(this));
            } else if (!track.isLive()) {
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoLoadedCallback(this, track));
                trackInfoTask = task;
                task.execute(track.url);
            } else if (track.url.equals(failedUrl)) {
                handler.post(new ShowTrackInfoTask(this, track));
            } else {
                StreamMetadataTask task = new StreamMetadataTask(new EpisodeTrackCallback(this, track));
                trackInfoTask = task;
                task.execute(track.url);
            }
        }
    }

    /**
     * A stream's status from its loader (EpisodeTrackCallback), on the main thread: dialog 2 shows
     * the item's own title and url, with the status added; without a status nothing could be read.
     */
    void showTrackData(AudioItem item, TrackData track) {
        StreamMetadata status = (StreamMetadata) track;
        if (status == null) {
            new TrackInfoFailedTask(this).run();
            return;
        }
        new ShowTrackInfoTask(this, item).run();
        String newline = System.getProperty("line.separator");
        if (status.getSongTitle().length() > 0) {
            infoTitle = item.title + newline + newline + status.getSongTitle();
        }
        infoComment = getString(status.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                + newline
                + getString(R.string.metadata_peak_listeners, status.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, status.maxListeners) + newline
                + getString(R.string.metadata_bitrate, status.bitrate);
        updateTrackInfoViews();
    }

    /** The item asked about is answered. */
    void clearTrackInfoRequest() {
        trackInfoItem = null;
    }

    /** The lookup is over, so cancelling the wait dialog has nothing to stop. */
    void refreshTrackInfoState() {
        trackInfoTask = null;
    }

    /** Fills dialog 2 from the info fields, once it exists; a detail without text is hidden. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        showDetail(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showDetail(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showDetail(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
        showDetail(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showDetail(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl);
    }

    private void showDetail(int heading, int line, int text, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView view = trackInfoView.findViewById(text);
        view.setText(value);
        view.setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new Receiver();
            broadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The manager writes the file itself while saving or expanding
        if (playlistIsExpandable && playlist != null
                && !Podcast32720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32720_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The list has no views of its own in the toolbar's colours. */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /**
     * The manager's answers and the service's state changes and errors: a loaded or expanded
     * playlist is shown, and handed to a service that holds none; a missing or stale file is
     * expanded again; an error's message shows in the player bar.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = Podcast32720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    if (audioService != null && audioService.getPlaylist() == null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    refreshAdapter();
                    supportInvalidateOptionsMenu();
                }
            } else if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action)) {
                // The service's message, such as a track that cannot be played, shows in the bar
                String message = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    ((TextView) findViewById(R.id.track_title)).setText(message);
                }
            } else if (recyclerView.getAdapter() != null && isPlayingThisPlaylist()) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
