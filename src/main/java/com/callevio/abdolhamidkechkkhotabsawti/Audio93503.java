/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView and mirrors a bound
 * AudioService in a control bar with a seek bar, play/pause, previous/next, shuffle and repeat,
 * and it offers per-track actions such as ringtone, share, caching and track details. The playlist
 * is either built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio93503_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * turns into syncServicePlaylist, refreshList and indicator updates. onStart binds the player and
 * cache services and registers the receivers, and onStop undoes each of those steps, so
 * service-dependent code checks for null or bound state. Shuffle and repeat choices live in a
 * shared preferences file read by getShuffleMode and getRepeatMode. Track details come from a
 * background task that onPrepareDialog starts and that hands its result back through a handler
 * post.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.Manifest;
import android.app.Dialog;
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
 * Implements the control-bar click listener and the adapter's item-click and context-menu
 * listeners, so every button tap, row tap and long-press on a row lands in a method of this
 * activity.
 */
public class Audio93503 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once, and both
     * share paths use it for their fallback message.
     */
    int appLabelResId = -1;
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Requests
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Last text written to the title view by setTrackTitle. It is saved in onSaveInstanceState,
     * restored in onCreate, and compared against the no-track string when a Stopped broadcast
     * arrives.
     */
    private String statusText;
    /**
     * Filled in when the player binding connects and cleared in onDestroy, so it can still refer
     * to the service after onStop has unbound it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart and is set true again on connect; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created on every cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog view.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured when state is saved and reapplied
     * by updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;

    // Track info values.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info dialog state.
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml against a live-stream URI to decide whether to fetch stream status
     * again; it is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * True when the track resource arrays describe a playlist the manager must expand; it decides
     * whether onCreate loads, onRestart reloads or re-expands, and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both the list and the service are ready, track 0 is played and
     * the flag is cleared; onCreate resets it to false.
     */
    private boolean pendingPlayStart;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * Set when a configuration change retains instance state and cleared again in onPause.
     */
    private boolean configChangePending;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the refresh action
     * is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the item is available.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh action stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. It is set before showDialog so
     * onPrepareDialog fills the views, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be a different object from the service's playlist even
     * when both represent the same playlist id.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingCacheRequest;

    /**
     * Default play mode; onStart replaces it with the value from PodcastPreferences.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    private ImageButton play;
    private ImageButton pause;

    private SeekBar seekBar;
    private Toast toast = null;
    private TextView currentTime;
    private TextView totalTime;    
    private TextView trackTitle;
    /**
     * Both colors are overwritten by applyTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar's color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarted records that a bind was requested and serviceBound that the connection
     * arrived; onStop unbinds whenever serviceStarted is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * -1 in either field means no ringtone request is waiting for a permission answer. The pair is
     * carried across the permission dialog, the system settings screen and the runtime permission
     * callback.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Context menu group ids
    private static final int WHICH_RINGTONE = 1;
    private static final int WHICH_NOTIFICATION = 2;
    private static final int WHICH_ALARM = 3;
    private static final int WHICH_SHARE = 4;
    private static final int WHICH_TRACK_INFO = 6;
    
    private static final int WHICH_DOWNLOAD = 11;
    private static final int WHICH_QUEUE = 12;
    private static final int WHICH_DELETE_FILE = 13;
    
    /**
     * These groups are handled in onContextItemSelected like the ones above: the group id picks
     * the action and the item id carries the track index.
     */
    private static final int WHICH_PLAY_NOW = 14;
    private static final int WHICH_SHUFFLE_PLAY = 15;
    private static final int WHICH_PAUSE = 16;
    private static final int WHICH_STOP = 17;
    private static final int WHICH_RESET_POSITION = 18;
    private static final int WHICH_REMOVE_FROM_CACHE = 19;
    
    /**
     * Each flag gates both adding its context menu entry and acting on that entry when it is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the action bar with an icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Visibility phase of the current-time label while playback is paused; the blinker flips it on
     * each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows the current-time label if it was hidden and hides it if it was shown,
     * producing the paused blink. It is started on Paused and stopped on Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTime != null)
            {
                if (blinkOn)
                    currentTime.setVisibility(View.VISIBLE);
                else
                    currentTime.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed-time label while a
     * track plays.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no usable position, so the label
                    // falls back to "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing, so pausing or stopping ends the loop;
                    // updateSeekBar starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Player service binding: on connect it wires the service's playlist and this screen's
     * playlist together and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through its serviceReference, which is read once here
            // and kept in audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Reconnecting to a paused service starts the time-label blink straight away, instead
            // of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    // An idle service with no tracks receives this screen's playlist, with
                    // playerType 0 and continue-playback turned off.
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);
                    }
                    else if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) ((AudioListAdapter)adapter).setPlaylist(newPlaylist);
                    }
                    // Deferred start: plays the first track once the service is available.
                    if (pendingPlayStart) {
                        playTrack(0);
                        pendingPlayStart = false;
                    }
                }
            }
            // The indicators show the modes stored in preferences, not those of the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding: on connect it loads this screen's cache index and starts reconciling
     * it with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Each playlist screen keeps its own cache index file, here "Audio93503_cache.dat".
            audioCacheService.loadCache("Audio93503" + "_cache.dat");
            // The task reads its owner's fields from the background thread, so owner must be set
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio93503.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Runs on a background thread and brings each playlist track's cache record into line with
     * what is on disk and with what the player is doing. It returns a Boolean that tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it is assigned before execute.
         */
        Audio93503 owner;

        final protected Object doInBackground(Object[] params) {
            boolean updateLookAndFeel = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both preference flags are read once per run, so a change during the run takes
                // effect only on the next connection.
                boolean deleteAllowed = CachePreferences.isCachingEnabled();
                boolean queueAllowed = CachePreferences.isQueueDownloadsEnabled();

                if (owner.audioService != null) {
                    // True when the service is playing this screen's playlist; only then can a row
                    // be the current track.
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When another playlist is playing, this comparison decides nothing, because
                    // both later checks on the current track also require playingThisPlaylist.
                    if (playingThisPlaylist) currentItem = owner.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();

                    int count = owner.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end a long playlist
                    // scan early.
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = owner.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsCurrentTrack = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Clears the cached flag when caching is disabled or the file is
                                // gone. For example, caching enabled but the file deleted means
                                // hasCachedFile is false, so the flag is cleared and the list is
                                // redrawn.
                                if (cacheItem.cached && !(deleteAllowed && hasCachedFile(owner, uri))) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    updateLookAndFeel = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks resume downloading only if queued downloads are
                                // allowed and the track is cacheable and not a live stream; the
                                // third argument false matches the queue action rather than the
                                // download action.
                                if (cacheState == CacheItem.CacheState.QUEUED && queueAllowed) {
                                    if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !trackIsCurrentTrack) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updateLookAndFeel = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playingThisPlaylist && trackIsCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        updateLookAndFeel = true;
                                    }
                                    else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        updateLookAndFeel = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateLookAndFeel = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the cached flags are reconciled with the
                    // files on disk; no playback state is touched.
                    int count = owner.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = owner.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached && !(deleteAllowed && hasCachedFile(owner, uri))) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    updateLookAndFeel = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService svc = owner.audioCacheService;
            }
            // Returns true if any record changed, which onPostExecute uses to decide on a redraw.
            return new Boolean(updateLookAndFeel);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the adapter, because onStop may already have released
            // the screen.
            if (isCancelled()) return;
            boolean updateLookAndFeel = ((Boolean) result).booleanValue();
            if (updateLookAndFeel) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) ((AudioListAdapter)adapter).notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for a track from its title, album, year, artist and, for web URLs, the
     * URI, wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album, year = item.year, artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // The details are joined in album, year, artist order inside parentheses, skipping
                // blanks. For example, title "T", album "A", no year and artist "R" gives "T (A,
                // R)"; a title with no details gives "T".
                if (hasAlbum || hasYear || hasArtist) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) trackInfo += ", " + year;
                        if (hasArtist) trackInfo += ", " + artist;
                    }
                    else if (hasYear) {
                        trackInfo += year;
                        if (hasArtist) trackInfo += ", " + artist;
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                    }
                    trackInfo += ")";
                }
                else trackInfo = title;

                if (item.isWebUrl()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) trackInfo = item.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second step of the ringtone flow, after write-settings permission: ensures external-storage
     * write permission, then hands the track to setRingtone. It records the request first so the
     * permission callbacks know what to resume.
     */
    private void checkPermissionAndSave(final int whichRequest, final int whichTrack) {
        pendingRequestCode = whichRequest;
        pendingItemIndex = whichTrack;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is missing, a rationale dialog may come first. Either way, the request
        // code is the WHICH_ constant, which onRequestPermissionsResult switches on.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals whichRequest here, so the result
                                    // arrives under the same WHICH_ code.
                                    ActivityCompat.requestPermissions(
                                        Audio93503.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                // Cancel, or any other button, abandons the request by resetting
                                // both pending fields.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichRequest);
        }
        else {
            // Permission already granted: each WHICH_ code maps to its RingtoneManager type, and
            // the pending fields are cleared since nothing is left to resume.
            switch (whichRequest) {
                case WHICH_RINGTONE:
                    setRingtone(whichTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WHICH_NOTIFICATION:
                    setRingtone(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WHICH_ALARM:
                    setRingtone(whichTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int whichType) {
        String typeName = "";
        switch (whichType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + whichType);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if
     * younger than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.LOAD", null,
            this, Audio93503_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93503" + "_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Fills the track info fields from the item and, for a non-empty metadata result, from the
     * stream status. It does not open the dialog; showTrackInfoLater does.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.empty() is compared by reference, so only that exact object counts as no
        // result.
        if (result != null && result != LoadResult.empty()) {
            String sep = System.getProperty("line.separator");
            // A stream reporting a song title shows the track title, a blank line, then the song,
            // for example "Radio" + sep + sep + "Song".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            }
            else trackInfoTitle = item.title;
            // Builds five lines: online or offline depending on whether streamStatus is non-zero,
            // then current and unique listeners, peak listeners, max listeners and bitrate.
            trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so updateTrackInfoViews hides those
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a track info task's completion callback, and once from the asset error path; it
     * moves the dialog work onto the main thread through the handler.
     */
    private void showTrackInfoLater(final AudioItem item, final LoadResult result) {
        // The task and item are released before posting, so a late cancel of the progress dialog
        // finds nothing to cancel.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one and onPrepareDialog runs again.
                    removeDialog(DLGID_METADATA_PROGRESS);
                    showTrackInfo(item, result);
                    // Reset scroll position so we see all the track info.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog's call to
                    // updateTrackInfoViews does nothing while it is false.
                    showingTrackInfo = true;
                    showDialog(DLGID_TRACK_INFO);
                    updateTrackInfoViews();
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update shuffle mode indicator.
     *
     * @param shuffleMode - Mode that the indicator state will reflect.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Shuffle on keeps whatever icon is showing and only tints it active; the other
                // two cases reset the icon and tint it inactive.
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, updates the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffles the local list only when switching to SHUFFLE; returning to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist loadedPlaylist = null;
        if (audioService != null) loadedPlaylist = audioService.getPlaylist();
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only if its order differs from the local one.
                // When both are the same playlist object that was just shuffled above, it is not
                // shuffled a second time.
                if (playlist == null || !loadedPlaylist.hasSameOrder(playlist)) loadedPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The file "com.callevio.abdolhamidkechkkhotabsawti.AudioActivity" is the one
        // getShuffleMode and getRepeatMode read. commit writes it synchronously before the toast.
        SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti." + "AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The status toast is shown only for non-empty text; the menu paths pass null and stay
        // silent.
        if (statusText != null && statusText.length() > 0) showToast(statusText);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ALL_TRACKS shows the plain repeat icon in the active color, while ONE_TRACK uses
                // the repeat-one icon; OFF and any other value use the plain icon in the inactive
                // color.
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator and
     * commits the mode under REPEAT_MODE in the same preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti." + "AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) showToast(statusText);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog on
     * each showDialog.
     */
    private static final int DLGID_TRACK_INFO = 2;
    private static final int DLGID_METADATA_PROGRESS = 3;

    /**
     * The same click listener serves both buttons and tells them apart by whichButton; back or
     * outside taps go to cancelListener instead.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * The pause button is shown, and play hidden, only when the service is playing this screen's
     * playlist; playing another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playbackVisible = isPlaying && isPlayingCurrentPlaylist();

        // Buttons are looked up lazily and cached, so this works before and after the control-bar
        // stub is inflated.
        if (play == null) play = findViewById(R.id.play);
        if (play != null) {
            if (playbackVisible) play.setVisibility(View.GONE);
            else play.setVisibility(View.VISIBLE);
        }
        if (pause == null) pause = findViewById(R.id.pause);
        if (pause != null) {
            if (playbackVisible) pause.setVisibility(View.VISIBLE);
            else pause.setVisibility(View.GONE);
        }
    }

    /**
     * True when data is non-null and differs from the stored lastHtml; a null data never counts as
     * new.
     */
    private boolean hasNewHtml(String data) {
        return data != null && !data.equals(lastHtml);
    }

    /**
     * Static so the background CacheSyncTask can call it with its owner. It returns false when the
     * cache service is missing or the URI is empty, and otherwise checks that the cache file
     * exists on disk.
     */
    private static boolean hasCachedFile(Audio93503 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
            && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * First step of the ringtone flow on devices that require it: explains the need, then opens
     * the system "modify system settings" screen for this package. onActivityResult resumes with
     * checkPermissionAndSave if permission was granted.
     */
    private void requestSettingsPermission(int whichRequest, int indexTrack) {
        pendingRequestCode = whichRequest;
        pendingItemIndex = indexTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.callevio.abdolhamidkechkkhotabsawti"));
                            // REQUEST_WRITE_SETTINGS (50) tags the result so onActivityResult can
                            // recognize the return from the settings screen.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service
     * plays a different playlist id, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's list already equals the current local one in content, no
                // index recovery is needed and only the playback state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise the playing item is searched in the new list by identity,
                    // then by URI. For example, an index of -1 with a playing URI found at row 4
                    // gives 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so list rows show playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no playlist and after a successful sync.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses one Toast so rapid taps replace its text instead of stacking messages; blank text is
     * ignored.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Tints the control-bar widgets. An activeColor of -1 means derive the color from the toolbar
     * theme's foreground; otherwise the given color is used.
     */
    private void applyTheme(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this,
                toolbarTheme));
        }
        else this.activeColor = activeColor;
        // Inactive starts equal to active and is replaced by a muted variant only when the toolbar
        // theme attribute resolves.
        inactiveColor = this.activeColor;

        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), this.activeColor);
        }

        // Play button
        ImageView btnIcon = findViewById(R.id.play);
        if (btnIcon != null) btnIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        btnIcon = findViewById(R.id.pause);
        if (btnIcon != null) btnIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.activeColor);

        // Current time
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.activeColor);

        // Previous track
        btnIcon = findViewById(R.id.prev);
        if (btnIcon != null) btnIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Next track
        btnIcon = findViewById(R.id.next);
        if (btnIcon != null) btnIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle mode
        btnIcon = findViewById(R.id.indicator_shuffle);
        if (btnIcon != null) btnIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Repeat mode
        btnIcon = findViewById(R.id.indicator_repeat);
        if (btnIcon != null) btnIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Total time
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.activeColor);
    }

    /**
     * Before API 23, apps may write system settings without asking, so the check only applies from
     * 23 on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Validates the request and starts SetRingtoneService to install the track as a ringtone,
     * notification or alarm sound; each refusal shows a long toast.
     */
    private void setRingtone(final int whichTrack, final int whichType)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the message names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(whichTrack)) item = playlist.getItem(whichTrack);
                if (item != null) {
                    // Live streams are rejected because there is no file to install.
                    if (item.sourceType.isLiveStream()) {
                        Toast.makeText(this, this.getString(
                            R.string.unable_to_set_live_stream, getTypeName(whichType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && whichType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist's audio folder for resolving
                        // bundled assets, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_TYPE", whichType);
                        startService(intent);
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getTypeName(whichType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached until onStop clears the cached references.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTime == null) this.totalTime = findViewById(R.id.time_total);
        if (this.totalTime != null) this.totalTime.setText(totalTime);
    }

    /**
     * Stores the text as well as showing it, so it survives recreation and can be compared in the
     * Stopped handler.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitle == null) trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setText(statusText);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards. A fresh empty playlist with this screen's id and saved modes is handed over
     * through the manager's static slot.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio93503_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio93503/playlist_525315_550641_93503";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The playlist travels through a static field rather than the intent; the manager reads it
        // back with getCurrentPlaylist.
        Audio93503_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93503_track_files);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93503_track_titles);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93503_track_descriptions);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93503_track_types);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93503" + "_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call, and later swaps in the current playlist, then
     * restores the scroll position saved by savePosition.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio93503));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // "listIndex" lives in this activity's own preferences, separate from the shared mode
            // file.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // The deferred start plays track 0 only if the service is stopped, or is paused on
            // another playlist; it is never interrupted while playing.
            if (pendingPlayStart && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingPlayStart = false;
            }
        }
    }

    /**
     * Makes trackIndex current, hands this playlist to the service and sends a play intent
     * carrying the index.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter; a null item, or no service yet, makes the call do
        // nothing beyond moving the index.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) audioItem = adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitle = null;
            // If not yet bound, the same play intent is also used to bind, so the controls connect
            // once the service is up.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else updateSeekBar();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTime == null) this.currentTime = findViewById(R.id.time_current);
        if (this.currentTime != null) this.currentTime.setText(currentTime);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. A stored name that matches no constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences(
            "com.callevio.abdolhamidkechkkhotabsawti." + "AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Because getString has a non-null default, this fallback runs only when the preferences
        // object itself is null.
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

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti." + "AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * Records the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
     * playback state and current index, and commits them synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) { pos = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist has the same id as the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes a phone if no TelephonyManager is available; otherwise checks for a phone radio
     * type.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Shows the spinner in place of the refresh item, or remembers the request when the menu has
     * not been built yet.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else progressStartPending = true;
    }

    /**
     * Clears both the action view and the pending flag, so a later menu rebuild will not show the
     * spinner.
     */
    void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Rebuilds the seek bar's state from the service: it is enabled only while the service is on
     * this playlist, and it then gets the duration, position, labels, progress loop and drag
     * listener.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackPrepared()) {
                    // Progress and maximum are both in the service's position units, so the bar
                    // maps one to one onto the track.
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when no title view is cached, which playTrack and
                    // onStop arrange by clearing it.
                    if (trackTitle == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) setTotalTime(TimeFormat.format(duration));
                    else setTotalTime("0:00");

                    // Starts the one-second polling loop; if a loop is already running, this posts
                    // a second one.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else seekBar.setProgress(0);
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int pos, boolean fromUser)
                    {
                        // Only user drags seek, and only if the service is still on this playlist;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormat.format(pos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Also refreshes play/pause visibility, because the service may have changed state
                // while unbound.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else seekBar.setEnabled(false);
        }
    }

    /**
     * Stores the playlist in the manager's static slot and asks it to write the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.SAVE", null,
            this, Audio93503_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93503" + "_playlist.json");
        Audio93503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mirrors player broadcasts in the controls and list, but only while the service plays this
     * screen's playlist; other playlists' events are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String stateName;
            if (isPlayingCurrentPlaylist()) {
                if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED".equals(intentAction)) {
                    stateName = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATE");
                    // The state name must match a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: shows the new title, shows pause, stops the blink with the
                        // label visible, and resets time to zero.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTime != null) {
                                blinker.stop();
                                currentTime.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped: resets progress and time, shows play and stops the blink. The
                        // title is cleared unless it already reads "no track".
                        case Stopped: {
                            if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTime != null) {
                                blinker.stop();
                                currentTime.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing: updateSeekBar reloads duration and position and restarts the
                        // progress loop.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTime != null) {
                                blinker.stop();
                                currentTime.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: shows play and starts blinking the time label.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        }
                    }

                    // Every state change redraws the list so row icons follow the playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) ((AudioListAdapter)adapter).notifyDataSetChanged();
                }
                else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED".equals(
                    intentAction)) {
                    // Seek position updates move the bar and label only once a seek bar has been
                    // found.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
                else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    intentAction)) {
                    // Empty text shows "no track". Non-empty text is blanked while the service is
                    // stopped, unless the title already reads "no track".
                    String nowPlayingText = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED".equals(intentAction)) {
                }
                else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR".equals(intentAction)) {
                    // Error messages replace the title; a missing message leaves it unchanged.
                    stateName = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE");
                    if (stateName != null) {
                        setTrackTitle(stateName);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: loaded or expanded playlists replace the shown
     * one, a missing saved file triggers expansion, and expansion errors end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is idle or already
                // plays this playlist id, so handing it the new list will not hijack another
                // playlist.
                boolean needPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not through the
                // broadcast.
                Playlist newPlaylist = Audio93503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes win over whatever the loaded file contains.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved straight back to the playlist file.
                    savePlaylist();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink if the service is already paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the max age, so the playlist is
                // rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Ends the spinner even when the manager returned no playlist.
                hideRefreshIndicator();
             }
            else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has a handler; other statuses are ignored, and an
                    // unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                            break;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Row tap: plays the tapped track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry uses a WHICH_ constant as its group id and the
     * row index as its item id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(WHICH_TRACK_INFO, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
            }
            else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasPhone()) contextMenu.add(WHICH_RINGTONE, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(WHICH_NOTIFICATION, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(WHICH_ALARM, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(WHICH_SHARE, itemIndex, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A swatch of -1 means no color is available, so the background is left unchanged; the control
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColors, int activeColor) {
        if (swatchColors != -1) {
            toolbarColor = swatchColors;
            // Set layout color.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(activeColor);
    }

    /**
     * Return from the system settings screen: if writing is now allowed and a request is pending,
     * the flow continues to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSave(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the action picked from a row's context menu; the item id is the row index, and the
     * group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int currentTrack = item.getItemId();

        // Items with id -1 are not row entries and go to the superclass.
        if (currentTrack == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                case WHICH_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first, then storage permission;
                        // both are needed before the sound can be installed.
                        if (canWriteSettings())
                            checkPermissionAndSave(WHICH_RINGTONE, currentTrack);
                        else
                            requestSettingsPermission(WHICH_RINGTONE, currentTrack);
                    }
                    break;
                }
                case WHICH_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSave(WHICH_NOTIFICATION, currentTrack);
                        else requestSettingsPermission(WHICH_NOTIFICATION, currentTrack);
                    }
                    break;
                }
                case WHICH_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSave(WHICH_ALARM, currentTrack);
                        else requestSettingsPermission(WHICH_ALARM, currentTrack);
                    }
                    break;
                }
                // Shares the chosen row's now-playing text through a plain-text ACTION_SEND,
                // falling back to the app label when the text is empty.
                case WHICH_SHARE: {
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    String appTitle = AppLabels.getLabel(this, appLabelResId);
                                    message = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // metadata fetch for it.
                case WHICH_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            audioItem.sourceType.isLiveStream();
                            gettingTrackInfoItem = audioItem; // showDialog and onPrepareDialog will handle
                            showDialog(DLGID_METADATA_PROGRESS);
                        }
                    }
                    break;
                }
                // Downloads now. Without a bound cache service, the request goes by intent with
                // AUTOPLAY true.
                case WHICH_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Queues the download. The fallback intent carries AUTOPLAY false, and the bound
                // call passes false where the download action passes true.
                case WHICH_QUEUE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file only while the cache service is bound; the
                // remove-from-cache action below also has an intent fallback.
                case WHICH_DELETE_FILE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play-now and shuffle-play both start the chosen track directly; neither changes
                // the shuffle mode.
                case WHICH_PLAY_NOW: {
                    playTrack(currentTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case WHICH_SHUFFLE_PLAY: {
                    playTrack(currentTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist.
                case WHICH_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(currentTrack)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case WHICH_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(currentTrack)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Rewinds the current track in the player. For any row, the cache service's stored
                // position is also zeroed, and the list is redrawn when either change happened.
                case WHICH_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(currentTrack)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(currentTrack), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(currentTrack), 0);
                            updated = true;
                        }
                        else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case WHICH_REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves track info and dialog state plus the refresh flags and title text, so a recreated
     * screen can reopen the dialog and spinner where they were.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) outState.putParcelable(
            "GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChangePending = false;
    }

    /**
     * On return to an expandable playlist: an EXPANDED status re-expands it, and a SAVED status
     * reloads it with a one-day limit (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.onActivityRestart();
            PlaylistStatus status = Audio93503_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Request codes are the WHICH_ constants used in checkPermissionAndSave. When granted, the
     * stored row gets the matching sound type, and the pending fields are always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WHICH_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WHICH_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WHICH_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the controls, wires listeners and the list, restores saved UI state, and then
     * obtains the playlist either from the manager or directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Toolbar title
        setToolbarTitle(R.string.Audio93503_activity_title);
        // Music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by the control bar; if inflation yields nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Play buttons
        if (play == null) play = findViewById(R.id.play);
        if (play != null) play.setOnClickListener(this);
        if (pause == null)  pause = findViewById(R.id.pause);
        if (pause != null) pause.setOnClickListener(this);
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        // Indicators
        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) shuffleModeButton.setOnClickListener(this);
        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) repeatModeButton.setOnClickListener(this);
        // List
        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so layout passes can skip it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) appLabelResId = AppLabels.getLabelResId(this);
        boolean trackInfoEnabled = false;
        // Prepare state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog both count as track info in progress, which makes
            // the load below ignore saved playlists.
            trackInfoEnabled = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlayStart = false;

        // Prepare the playlist.
        if (Audio93503_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the manager is already busy, no new request is sent. Only a first launch
            // recomputes whether the playlist is expandable; a recreation keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93503_track_types, R.array.Audio93503_track_files);
                needRefresh = playlistExpandable;
            }
            // If the playlist is expanding, reflect that.
            if (Audio93503_PlaylistManager.isExpanding(this)) showRefreshIndicator();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93503_track_types, R.array.Audio93503_track_files);

            if (playlistExpandable) {
                // Load the playlist, accepting a saved copy up to one day old unless track info is pending.
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoEnabled ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Fixed playlists are built synchronously from the four resource arrays with the
                // stored modes, and shown at once.
                String playlistId = "Audio93503/playlist_525315_550641_93503";
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = playlistId;
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio93503_track_files,
                        R.array.Audio93503_track_titles, R.array.Audio93503_track_descriptions,
                        R.array.Audio93503_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ads.
        AdController.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set the current window rotation.
        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display is read through the window manager, and lastRotation stays -1 if none is
        // returned.
        if (display != null) lastRotation = display.getRotation();
        // -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies a real
        // swatch color.
        applyTheme(-1);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each guarded so
     * repeated starts do not double-register; then it syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind to Service
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed, with player type 0;
        // playback starts later through explicit play intents.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Stores whether the bind request was accepted, so onStop knows to unbind.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts go through registerLocalReceiver, while ringtone and playlist-manager
        // broadcasts use registerReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls for the current state, for example after returning from another
        // screen.
        updateSeekBar();
    }

    /**
     * Builds the options menu: the share item is pinned or removed depending on shareOnActionBar,
     * and the refresh item is kept only for playlists that need refreshing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share menu item depends on shareOnActionBar.
        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // Set up the refresh indicator.
        if (needRefresh) {
            // Now that the item exists, a spinner requested earlier is shown.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) showRefreshIndicator();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio93503_PlaylistManager.isSavingOrExpanding(
            this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player is unbound whenever a bind was requested, even if the connection never
        // arrived.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updateSeekBar and title update look them up again.
        trackTitle = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * Cancels any running metadata fetch so its callback does not post into a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Builds the two managed dialogs: the scrolling track info dialog, whose view is kept in
     * trackInfoView, and an indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int dialogId) {
        Dialog dlg;
        switch (dialogId) {
            case DLGID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its text rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel mark the dialog as closed, so state saving stops
                        // restoring it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
                return dlg;
            }

            case DLGID_METADATA_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait aborts the fetch, forgets the item and removes the
                        // dialog so the next request builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DLGID_METADATA_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            default: return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Writes the track info fields into the open track info dialog's views.
     */
    void updateTrackInfoViews() {
        // Each optional section's heading, divider and text are shown together only when its field
        // is non-empty, and otherwise hidden together.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView trackInfoTextView = null;

            trackInfoTextView = trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTextView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    trackInfoTextView.setText(trackInfoTitle);
                }
                else
                {
                    // An empty or missing title shows a placeholder string instead of a blank
                    // line.
                    trackInfoTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Show or hide artist.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            trackInfoTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null)
                {
                    trackInfoTextView.setText(trackInfoArtist);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
            }

            // Show or hide album.
            heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null)
                {
                    trackInfoTextView.setText(trackInfoAlbum);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
            }

            // Show or hide year.
            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null)
                {
                    trackInfoTextView.setText(trackInfoYear);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
            }

            // Show or hide Shoutcast stream status.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null)
                {
                    trackInfoTextView.setText(trackInfoShoutcast);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
            }

            // Show or hide description.
            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoDescription);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the description has been laid
                    // out; scrolling earlier would clamp to the old content height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refreshes the track info views each time that dialog appears. For the progress dialog, it
     * starts the metadata fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DLGID_TRACK_INFO)
        {
            updateTrackInfoViews();
        }
        else if (dialogId == DLGID_METADATA_PROGRESS) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream status only when hasNewHtml reports the URI as new;
                // otherwise the dialog is shown with an empty result.
                if (item.sourceType.isLiveStream()) {
                    // Shoutcast: get stream status.
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTaskCompleteListener callback = new TrackInfoTaskCompleteListener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfoLater(item, result);
                            }
                        };
                        ShoutcastTrackInfoTask task;
                        trackInfoTask = task =
                            new ShoutcastTrackInfoTask(callback);
                        task.execute(new String[]{item.uri});
                    }
                    else showTrackInfoLater(item, LoadResult.empty());
                }
                else {
                    // Files get a metadata task: bundled assets are read through an asset file
                    // descriptor, and anything else goes to the remote task with its URI.
                    gettingTrackInfoItem = item;
                    TrackInfoTaskCompleteListener callback = new TrackInfoTaskCompleteListener() {
                        @Override
                        public void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfoLater(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task;
                        trackInfoTask = task = new AssetMetadataTask(callback);
                        try {
                            String uri = item.uri;
                            String folder = playlist.audioFolder;
                            // A non-empty audio folder prefixes the asset path, for example folder
                            // "audio" and URI "t.mp3" give "audio/t.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // title and description, because a null result skips the stream
                            // fields.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoLater(item, null);
                                }
                            });
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask;
                        trackInfoTask = remoteTask =
                            new RemoteTrackInfoTask(callback);
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, the progress dialog is removed on the next main-thread
                // turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLGID_METADATA_PROGRESS);
                    }
                });
            }
        }
    }

    // Options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle & repeat menu items
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes, so the menu reflects the current
        // shuffle and repeat state each time it opens.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = repeatMenu.findItem(resId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not marked handled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                handled = true;
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Saves the scroll position before the list is rebuilt, then re-expands the playlist
            // from resources.
            case R.id.refresh: {
                handled = true;
                // Refresh playlist
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text once a track is prepared, appending a web URL
            // if the current item has one. Otherwise it uses the playlist's current row, and
            // finally the app label.
            case R.id.share: {
                // Share button
                String message = "";
                Intent intent = null;
                handled = true;
                if (audioService != null && audioService.isTrackPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText !=
                        null && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean hasUrl = currentItem != null && currentItem.isWebUrl();
                    if (hasUrl) {
                        if (message.length() > 0) message += " ";
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                // Example: nothing prepared and no current row leaves message empty, so the text
                // becomes listening_to filled with the app label.
                if (message.length() == 0) {
                    String appTitle = AppLabels.getLabel(this, appLabelResId);
                    message = getString(R.string.listening_to, appTitle);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices are applied only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always answers with a "no current track" toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Control-bar taps: transport buttons send intents to the service, and the two indicators
     * cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int buttonId = view.getId();
            // Play hands this playlist to the service first, so it plays this screen's list even
            // if another playlist was loaded.
            if (buttonId == R.id.play) {
                // Play button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise they
                // only move the local current index and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a confirming toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } 
            else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

}
