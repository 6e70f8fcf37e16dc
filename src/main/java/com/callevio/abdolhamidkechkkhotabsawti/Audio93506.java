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
import android.widget.AdapterView;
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
 * The class is its own listener in three ways. onClick receives the music control buttons wired in
 * onCreate, onItemClick receives row taps from AudioListAdapter, and onCreateItemContextMenu
 * builds each row's long-press menu. Choices from that menu come back through
 * onContextItemSelected, with the row position as the item id and the action as the group id.
 */
public class Audio93506 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the spinner shown while a fetch runs, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set when the audio service connects and read by most control paths, each of which checks it
     * for null first; onDestroy clears it. serviceBound mirrors the connection callbacks and is
     * also cleared in onStop after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * cacheService is non-null only after the cache connection callback has run, while cacheBound
     * holds the return value of bindService in onStart, so cacheBound can be true before any
     * connection exists. Callers therefore test cacheService, and several send an intent to
     * AudioCacheService instead when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheStatus;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it; the task
     * reaches back into this activity through its activity field.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the last text given to setTrackTitle. It survives recreation through the
     * "StatusText" bundle key, and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The activity's own list, which can differ from the service's list. In the expandable case it
     * stays null until the playlist manager answers with PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     * Comparing it with audioService.getPlaylist() through isSamePlaylist decides whether the
     * on-screen controls drive playback or only move the local cursor.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * These view references are found lazily with findViewById and then cached. onStop drops
     * seekBar and trackTitleView so they are looked up again, and playTrack drops trackTitleView
     * so that updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each of the three receivers is registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Computed by Playlist.isExpandable from the track types and files arrays, and saved across
     * recreation. When true, the list comes from the playlist manager service instead of being
     * built inline, onStop hands it back for saving, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a request to show the refresh spinner made before the options
     * menu existed, and onCreateOptionsMenu replays it once refreshMenuItem is found.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 means the label resource has not been looked up yet. onCreate fills it once from
     * AppLabels, and both share paths use the label as their fallback text.
     */
    int appLabelResId = -1;
    private int toolbarColor;
    /**
     * Starting tints that applyThemeColors replaces. iconColor tints the controls and marks an
     * indicator whose mode is on, and inactiveIconColor tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Set true when the framework asks for a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Overwritten in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * Keys in the shared preferences file that getShuffleMode, getRepeatMode, setShuffleMode and
     * setRepeatMode all open by one name. Values are enum constant names written with name() and
     * read back with valueOf, so renaming a constant leaves a stored value that valueOf rejects.
     */
    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * True once a bind to the audio service has been requested, from onStart or playTrack. onStop
     * unbinds on this flag rather than on serviceBound, because a bind can be requested before its
     * connection callback arrives.
     */
    private boolean serviceStarted = false;
    /**
     * Together these carry a sound request across the settings screen, the permission dialog and
     * their callbacks. pendingRequestCode is 1, 2 or 3 for ringtone, notification and alarm,
     * pendingTrackIndex is the row, and -1 in either means nothing is pending. For example,
     * choosing the alarm action on row 5 stores 3 and 5, and a granted storage permission then
     * calls setItemAsSound(5, 4).
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * is saved so a recreated activity shows the same data again.
     */
    boolean showingTrackInfo;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The item whose info is being fetched; it is non-null only between the context menu choice
     * and showTrackInfo or a failed asset open. onPrepareDialog reads it to start the fetch, and
     * onSaveInstanceState stores it under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, which is a shoutcast, asset or remote task. The spinner's cancel handler
     * and onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated afresh each time onCreateDialog builds the track info dialog; updateTrackInfoViews
     * and onSaveInstanceState find their child views through it.
     */
    private View trackInfoView;
    /**
     * The text sections of the track info dialog. showTrackInfo or the asset failure path fills
     * them, updateTrackInfoViews writes them to views, and each is saved and restored under its
     * own bundle key; an empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
     * updateTrackInfoViews reapplies it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Compared by isNewHtml, so a live stream whose uri equals this value gets an empty result
     * instead of a shoutcast fetch. Declared volatile, so a write on one thread is seen by reads
     * on another; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Flipped on every blink tick. The value before the flip picks the visibility, so successive
     * ticks alternate between INVISIBLE and VISIBLE.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs it, which
     * for an activity is the main thread, so runnables posted from background task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service object itself, so the activity can
            // call the service's methods directly instead of only sending it intents.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, the time texts and the play/pause buttons now that the
            // service state can be read.
            updateSeekBar();

            // If a track is already paused when the connection arrives, the blinking time display
            // is started here, since no Paused broadcast will come to start it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two lists. If the service holds a non-empty list that is the same
            // playlist, ours is replaced by the service's instance so its current index and order
            // follow playback. If the service holds a different non-empty list, neither list
            // changes and this screen is not the active one. If the service has no list or an
            // empty one, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setContinuePlayback(false);
                }

                // A pending refresh starts the first track as soon as the service can receive the
                // request.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow getShuffleMode and getRepeatMode, which read the stored
            // preferences before the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache index file is loaded before CacheSyncTask starts, because the task reads
            // entries through contains, getItem and getPath.
            cacheService.loadCache("Audio93506_cache.dat");
            // The field keeps the new task so that onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio93506.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * The blink timer's ticks alternate the current-time text between hidden and shown. The timer
     * is started for the Paused state and stopped for Stopped, Playing and Preparing. Each stop is
     * followed by forcing the text VISIBLE, so stopping in mid-cycle never leaves it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while a track plays. It reposts itself only when
     * isPlaying is true, so the loop ends by itself on pause or stop and updateSeekBar restarts
     * it. A position of -1 means no position is available and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title is followed by the non-empty artist, album and
     * year, in that order, comma separated inside parentheses, and then the uri when it is a web
     * address. For example, title "Intro", artist "A", no album, year "1999" and a web uri u give
     * "Intro (A, 1999) u". The result is always wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String sb = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                sb = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean albumExists = (album != null && album.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);

                // The parenthesised part appears only when at least one of the three fields is
                // non-empty; an album "B" alone gives "Intro (B)".
                if (artistExists || albumExists || yearExists) {
                    sb += " (";
                    if (artistExists) {
                        sb += artist;
                        if (albumExists) {
                            sb += ", " + album;
                        }
                        if (yearExists) {
                            sb += ", " + year;
                        }
                    } else if (albumExists) {
                        sb += album;
                        if (yearExists) {
                            sb += ", " + year;
                        }
                    } else if (yearExists) {
                        sb += year;
                    }

                    sb += ")";
                }

                // A web uri is appended, with a space before it whenever some text came first.
                if (item.isWebUrl()) {
                    if (sb.length() > 0) {
                        sb += " ";
                    }
                    sb += item.uri;
                }
            } else {
                // An untitled item falls back to its uri, and an item with neither a title nor a
                // uri leaves the format argument empty.
                if (item.uri != null && item.uri.length() > 0) {
                    sb = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, sb);
    }

    /**
     * The storage step of setting a sound, reached once write-settings is allowed. The request is
     * stored first so that the rationale dialog and onRequestPermissionsResult can find it.
     * Without storage permission it either explains and then asks, or asks directly, and the
     * answer arrives in onRequestPermissionsResult. With permission already held, it acts at once.
     */
    private void requestWriteStorage(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown first when the platform reports an earlier refusal. Only OK
            // goes on to the system prompt, and any other button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which is the
                                        // requestCode given above unless another request replaced
                                        // it while the dialog was up.
                                        ActivityCompat.requestPermissions(Audio93506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4.
            // onRequestPermissionsResult uses the same mapping, and these are the types
            // getSoundTypeName accepts.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;

                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;

                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;

                default:

                    break;
            }

            // The request was handled synchronously, so the pending pair returns to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, with maxAge sent as its
     * maximum age in milliseconds. The answer comes to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver start a
     * fresh expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.LOAD", null, Audio93506.this, Audio93506_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93506_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The completion path of the track info fetches; the task callbacks call it. The task fields
     * are cleared at once, so the spinner's cancel handler no longer targets a finished task. All
     * dialog work is posted to the handler so that it runs on the UI thread.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The spinner is removed first, and then the info dialog is shown with freshly
                    // set fields.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result, or the shared LoadResult.empty() instance (compared by
                    // reference), shows only the item's own title and description, with no stream
                    // section.
                    if (result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // A current song title goes under the item title after a blank line. For
                        // example, item title "Radio" and song "Song" give "Radio", the line
                        // separator twice, and then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists, one per line, online or offline status (online
                        // when streamStatus is non-zero), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each through its own format
                        // string.
                        StringBuilder sb = new StringBuilder(result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(separator).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator).append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator).append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator).append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied on this path, so those sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so a new dialog opens at the top.
                    // showingTrackInfo must be set before showDialog, because
                    // updateTrackInfoViews, reached through onPrepareDialog, does nothing while it
                    // is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    updateTrackInfoViews();

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other mode except SHUFFLE, restores the shuffle icon with the inactive
     * tint. SHUFFLE only switches to the active tint and keeps whatever icon is already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the activity's playlist first and then to the service's playlist.
     * When both refer to the same instance, or already share one order, hasSameOrder is true and
     * the service list is not shuffled a second time. The chosen mode is then committed to
     * preferences, and getShuffleMode reads preferences before any playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String msg) {
        // Only a change to SHUFFLE reorders the list; switching to SEQUENTIAL just sets the mode
        // field here.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;

                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        doShuffle = false;
                    }
                }

                if (doShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        // commit writes synchronously, so the new mode is stored before this method returns.
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, playlistMode.name());
                prefsEditor.commit();
            }
        }

        // Menu callers pass null and get no toast, while the indicator button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Each setColorFilter call replaces the previous filter, so the SRC_IN filter
                    // with iconColor set on the next line is the one that remains.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's list, updates the indicator and
     * commits the mode name under REPEAT_MODE_PREF. Unlike setShuffleMode, it goes through the
     * service's own setRepeatMode rather than a field of the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * listener receives the button clicks and cancelListener the cancel. Callers treat BUTTON_POSITIVE
     * as consent and anything else as refusal.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. playing is forced to false unless the
     * service's list is this playlist, so playback of another list never shows pause on this
     * screen.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; a null uri always gives false.
     */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then given
     * each message through setText.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks for consent, then opens the system screen that grants write-settings to this package,
     * using request code 50. onActivityResult picks up code 50 and, if writing is now allowed,
     * continues with requestWriteStorage using the stored code and index. A refusal or cancel here
     * clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.callevio.abdolhamidkechkkhotabsawti"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks up the total time view on first use and caches it; without the view the text is
     * dropped.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A themeColor of -1 derives the icon color from the foreground color of the toolbar theme,
     * and leaves it unchanged when that theme attribute is 0. Any other value is used directly as
     * the icon color. The inactive color is then derived from iconColor, and every control in the
     * music bar is tinted.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int tbTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, tbTheme);
                iconColor = ThemeUtils.getForegroundColor(themeContext);
            }
        } else {
            iconColor = themeColor;
        }

        // Without a toolbar theme the inactive color equals iconColor, so the indicators then look
        // the same whether their mode is on or off.
        inactiveIconColor = iconColor;
        int tbTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, tbTheme);
            inactiveIconColor = ThemeUtils.getInactiveColor(themeContext, iconColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to iconColor when their mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * The checks run in a fixed order, each with its own toast: mounted external storage, a loaded
     * playlist, a valid index, not a live stream, and a phone radio when a ringtone is asked for.
     * Only when all of them pass is SetRingtoneService started with the item, the playlist's audio
     * folder and the type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        // Guard against missing external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the AudioItem at itemIndex and hand it to the ringtone service.
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1, the ringtone, needs telephony; notification and alarm
                        // sounds go ahead on a device without a phone radio.
                        if (!hasPhoneRadio() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the types 1, 2 and 4 produced by the request code mapping. Any other type
     * throws IllegalArgumentException, including while building the live-stream and no-storage
     * messages in setItemAsSound.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The same lazy lookup as setTotalTimeText; the blink timer toggles the visibility of the same
     * currentTimeView.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter. Nothing is sent
     * when the adapter has no item at that index or the service is not connected. Otherwise the
     * service gets this playlist and a play intent carrying the index, and is then either bound,
     * if serviceBound is false, or asked to refresh the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, which must have run before a track can be played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the now-playing
            // text, because it sets the title only when this field is null.
            trackTitleView = null;

            // The play intent is reused for binding when no connection exists, and serviceStarted
            // is set so that onStop unbinds.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93506_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only code 50, from requestWriteSettings, is handled here. If writing is now allowed and a
     * request is still stored, the flow moves on to the storage permission step; otherwise the
     * stored request is dropped. The superclass still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteStorage(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // View.OnClickListener Implementation
    @Override
    public void onClick(View view) {
        // Clicks with a null view are ignored.
        if (view != null) {
            int clickedId = view.getId();

            // Play hands the activity's list to the service before starting it, so pressing play
            // here replaces any other list the service held. The track is the playlist's current
            // index, or 0 when there is no playlist.
            if (clickedId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }

                    intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", index);
                    intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                // Pause and stop are sent as intents even when the service is playing another
                // screen's list.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (clickedId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (clickedId == R.id.prev) {
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing is
                // played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickedId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast that names the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for the new mode.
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

    // End of View.OnClickListener Implementation

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context menu encodes the track position as the item id and the action as the group
        // id; see onCreateItemContextMenu. Group 1 is ringtone, 2 is notification sound, 3 is alarm
        // sound, 4 is share and 6 is track info. Groups 11 and 12 download with autoplay on or
        // off, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets the saved
        // position and 19 deletes the cached copy.
        boolean handled;
        // An item id of INVALID_POSITION is not a row action and goes straight to the superclass,
        // as does any group not listed below.
        int position = menuItem.getItemId();

        if (position != AdapterView.INVALID_POSITION) {
            handled = true;

            int groupID = menuItem.getGroupId();
            switch (groupID) {
                case 1:
                    // The sound actions pass two gates in order, write-settings first and then
                    // storage. A missing write-settings grant detours through the settings screen
                    // and onActivityResult before requestWriteStorage runs.
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, position);
                        } else {
                            requestWriteStorage(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, position);
                        } else {
                            requestWriteStorage(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, position);
                        } else {
                            requestWriteStorage(3, position);
                        }
                    }
                    break;

                // Shares the row's track text through ACTION_SEND; an item that yields an empty
                // string falls back to the app label.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildListeningText(item);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Both branches store the item and show the spinner, and onPrepareDialog then
                // chooses the kind of fetch from the item's source type.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (!item.sourceType.isLiveStream()) {
                                // Get track info on another thread
                                pendingTrackInfoItem = item;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingTrackInfoItem = item;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. With the cache service bound it
                // is called directly; otherwise a DOWNLOAD intent carrying the uri and the
                // autoplay flag is sent. Group 11 sends autoplay true and group 12 sends false.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }

                                getEventNameForAnalytics();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; this group has no intent alternative.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both play groups start the row's track through playTrack.
                case 14:
                    playTrack(position);
                    getEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service holds, and both also turn off continue-playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doNotify = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        // The saved position is reset through the cache service, keyed by
                        // getItemUri. For the current track the live player is also moved to 0.
                        // The list is redrawn only if something was actually reset.
                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            }
                            doNotify = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                                doNotify = true;
                            }
                        }

                        if (doNotify) {
                            RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                            if (adapter1 != null) {
                                adapter1.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when the cache service is bound, and otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93506_activity_title);

        // With NO_ID, the inflated root keeps whatever id the music_controls layout gives it. The
        // stub is hidden if inflation yields no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes its clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to the adapter's contents do not change
        // the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabels.getLabelResId(this);
        }

        boolean getTrackInfo = false;

        // Restores the track info state, title text and menu flags saved by onSaveInstanceState; a
        // saved pending item means a fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title goes straight into the view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is not already loading, this screen picks the source. An expandable
        // list is loaded from the saved JSON and gets a refresh action, while any other list is
        // built now from the four resource arrays with the stored modes and shown at once.
        if (!Audio93506_PlaylistManager.isLoading(this)) {
            // Does the playlist need to be expanded?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93506_track_types, R.array.Audio93506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // While track info is shown or being fetched, accept any saved copy of the playlist
                if (showingTrackInfo || getTrackInfo) {
                    loadPlaylist(0);
                } else {
                    // A normal start accepts a saved copy up to 86400000 milliseconds old, which
                    // is one day.
                    loadPlaylist(86400000L);
                }
            } else {
                // Create a Playlist object
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist uses the same id, so both ways of building give lists with one
                // id.
                builder.id = "Audio93506/playlist_525315_550641_93506";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio93506_track_files, R.array.Audio93506_track_titles, R.array.Audio93506_track_descriptions, R.array.Audio93506_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // With a load already running, the flags are recomputed only on a fresh start, and
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93506_track_types, R.array.Audio93506_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Are we expanding?
            if (Audio93506_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad if available.
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; the framework then calls onPrepareDialog each time one of
     * them is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next showDialog builds a new one. With no task running, the cancel does nothing
                // further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated for each dialog build and kept in trackInfoView for
                // updateTrackInfoViews.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to show as an action with the share icon, and it is removed
        // when sharing is off.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when needRefreshAction is set. Finding it here lets a
        // spinner request made earlier, recorded in startProgressWhenReady, be replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items this method does not mark as handled are passed on to the superclass.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";

                // Share prefers the service's now-playing text when a track is prepared, ignoring
                // the no_track placeholder, and adds the uri of a web item. Otherwise it uses the
                // local current item, and with neither it uses the app label.
                if (audioService != null && audioService.isTrackPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh stores the scroll position and playlist state, then asks the manager to
                // rebuild the list; the answer comes as a PLAYLIST_EXPANDED broadcast.
                savePlaylistPosition();
                expandPlaylist();

                getEventNameForAnalytics();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices apply only with a loaded playlist; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Scroll position and playlist state are saved on every pause, not only when leaving the
        // screen.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Writes the track info fields into the open track info dialog's views.
     */
    void updateTrackInfoViews() {
        // Nothing happens unless the dialog is marked as showing and its view exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the
                    // title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each of the remaining sections is a heading, a divider line and a text view, all
                // shown when the field is non-empty and all set to GONE otherwise.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // The scroll is posted so that it runs after the new text is laid out; a
                        // scroll applied before layout would use the old content height.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);

        // The info dialog is refilled from the fields each time it is shown.
        if (dialogId == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else {
            if (dialogId == DIALOG_GETTING_TRACK_INFO) {
                // Copied into a final local so that the callbacks keep the item after the field is
                // cleared.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // A live stream fetches shoutcast metadata only when isNewHtml passes;
                    // otherwise the dialog shows at once with an empty result.
                    if (item.sourceType.isLiveStream()) {
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            pendingTrackInfoItem = item;

                            TrackInfoTaskCompleteListener response = new TrackInfoTaskCompleteListener() {
                                public void onTrackInfoLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            // The task is stored before execute so that cancelling the spinner can
                            // reach it.
                            ShoutcastTrackInfoTask shoutcastTask = new ShoutcastTrackInfoTask(response);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        // Display track information popup
                        pendingTrackInfoItem = item;

                        TrackInfoTaskCompleteListener callback = new TrackInfoTaskCompleteListener() {
                            public final void onTrackInfoLoaded(LoadResult info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // The asset path is the item's uri, prefixed with the playlist folder when
                        // there is one. For example, folder "f" and uri "a.mp3" give "f/a.mp3".
                        // This reads playlist.audioFolder without a null check, so a playlist must
                        // exist here.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String playlistFolder = playlist.audioFolder;

                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    path = playlistFolder + "/" + path;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(path);

                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // A failed asset open shows the dialog with the item's own title
                                // and description, like the empty-result branch of showTrackInfo
                                // but without resetting the scroll offset.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            updateTrackInfoViews();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any non-asset item is fetched by its uri.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;

                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the spinner is removed on a later turn of the main
                    // thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleMode = shuffleMenu.getSubMenu();
            if (shuffleMode != null) {
                MenuItem item = shuffleMode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatMode = repeatMenu.getSubMenu();

            if (repeatMode != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();

                // A mode outside the three known ones checks the off entry.
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMode.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from requestWriteStorage and map to types 1, 2 and 4, and any
        // other code goes to the superclass. An empty grantResults array counts as a refusal. The
        // stored request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react here. The manager's stored status chooses between a fresh
        // expansion (EXPANDED) and a reload of the saved copy (SAVED), and any other status does
        // nothing.
        if (playlistExpandable) {
            AdController.onActivityRestart();

            PlaylistStatus status = Audio93506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch runs, so onCreate finds the key only in
        // that case.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog's view. When the dialog is not showing
        // the key is not written, and onCreate then reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The text fields are stored even when no dialog is up, so earlier values survive
        // recreation until they are overwritten.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The intent carries a START action and player type 0 but is only used to bind.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // bindService's return value becomes cacheBound, so a failed bind is tried again on the
        // next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        // Playback broadcasts are registered through registerLocalReceiver, while ringtone and
        // playlist broadcasts use the global registerReceiver.
        if (playbackReceiver == null) {
            intentFilter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                registerLocalReceiver(playbackReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the seek bar from whatever service state is already known, and the connection
        // callback draws it again later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Audio93506_PlaylistManager.isSaving(this)) {
                savePlaylistToService();
            }
        }

        // The sync task reads the activity's fields, so it is cancelled before the services are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding on serviceStarted also covers a bind still waiting for its callback. Both
        // flags are reset so that onStart binds again.
        if (serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped and any refresh spinner is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTheme) {
        // A swatch of -1 leaves the control bar background as it is; any other value becomes its
        // color. toolbarTheme is then passed on to applyThemeColors, where -1 means derive from
        // the theme and any other value is used as the icon color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventNameForAnalytics() {
        return "Audio".toLowerCase() + "_event";
    }

    // Broadcast Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do yet
        }
    }

    /**
     * Receives the playback broadcasts registered in onStart and mirrors them in the control bar
     * and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every playback broadcast is ignored unless the service's list is this playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED".equals(action)) {
                    String stateData = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATE");
                    // The STATE extra must hold the name of a PlaybackState constant, or valueOf
                    // throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateData);
                    switch (state) {
                        // Stopped resets the bar and the time to zero, shows play, and stops
                        // blinking with the time visible. It blanks a real title but keeps the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing rereads duration and position and restarts the progress loop
                        // through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused blinks the time and shows the play button.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing already shows the pause button, takes the new title from the
                        // service and zeroes the bar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so that their per-track status
                    // follows playback.
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar and the time only when the bar exists; a missing extra gives
                    // 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and the shown title is not no_track, so a stopped player keeps an
                    // empty title.
                    String text = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.NOW_PLAYING_TEXT");

                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR".equals(action)) {
                    // An error replaces the track title with its message.
                    String errorMessage = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
     * a missing saved list triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is taken before playlist is replaced, so it tests the old list. It is
                // true when the service has no list or holds this one.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap. Both getters read preferences first, so the
                // new list gets the stored modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93506_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set playlist's playback modes to what they were before the playlist was loaded
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list first, keeping its current track where
                    // possible, and then the view is rebuilt.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is also handed back to the manager's SAVE action.
                    savePlaylistToService();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // If the track is paused, the blinking time starts again now that the new list
                    // is current.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, a new one is built from the resources.
                expandPlaylist();
            } else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED without the save-back and the seek bar
                // refresh. The refresh spinner is hidden afterwards even when the manager returned
                // no playlist.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93506_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set playlist's playback modes to what they were before the playlist was loaded
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner. A STATUS that is not a
                // PlaylistStatus name makes valueOf throw.
                String statusData = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS");

                if (statusData != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusData);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache index with the playlist and the player off the UI thread, and reports
     * whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read in the task goes through it.
         */
        Audio93506 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyDataSetChanged = false;

            // Nothing happens without a playlist and a connected cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCachingEnabled = CachePreferences.isCachingEnabled();
                boolean isQueueDownloadsEnabled = CachePreferences.isQueueDownloadsEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead, so no
                    // row counts as the current track.
                    AudioItem currentTrack = isCurrentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            boolean contains = activity.cacheService.contains(itemKey);
                            if (contains) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemKey);

                                // An entry flagged as cached keeps the flag only when caching is
                                // enabled and the file at getPath exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (isCachingEnabled) {
                                        isCached = activity.cacheService != null && itemKey != null && itemKey.length() > 0 && (new File(activity.cacheService.getPath(itemKey))).exists();
                                    }

                                    if (!isCached) {
                                        activity.cacheService.setFlag(itemKey, false);
                                        notifyDataSetChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With download queueing on, queued cacheable non-live entries are
                                // downloaded with autoplay off; with it off, they stay queued.
                                if (isQueueDownloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry left PLAYING or STREAMING that is not the service's
                                    // current track in this list is reset to STOPPED.
                                    if (!isCurrentlyPlaying || !isCurrentTrack) {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.STOPPED);
                                        notifyDataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's entry becomes STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused; any other player state leaves
                            // it unchanged.
                            if (isCurrentlyPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    notifyDataSetChanged = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.PAUSED);
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemKey = item.uri;
                            boolean contains = activity.cacheService.contains(itemKey);
                            if (contains) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemKey);

                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (isCachingEnabled) {
                                        isCached = activity.cacheService != null && itemKey != null && itemKey.length() > 0 && (new File(activity.cacheService.getPath(itemKey))).exists();
                                    }

                                    if (!isCached) {
                                        activity.cacheService.setFlag(itemKey, false);
                                        notifyDataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean is handed to onPostExecute on the UI thread.
            return new Boolean(notifyDataSetChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyDataSetChanged = (Boolean) result;
            // The redraw is skipped after a cancel or when nothing changed.
            if (!isCancelled() && notifyDataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter2 = activity.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded in statusText even when the view is missing, so it can still be
        // saved and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Puts an empty list with this screen's id and stored modes into the manager as its
        // current playlist, then sends EXPAND with the ids of the four resource arrays and
        // SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
        // spinner shows until then.
        Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93506_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio93506/playlist_525315_550641_93506";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();

        Audio93506_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93506_track_files);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93506_track_titles);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93506_track_descriptions);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93506_track_types);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93506_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and menu listener,
            // using the row layout. Later calls put the current playlist into the existing
            // adapter.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93506);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter2 = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.setPlaylist(playlist);
                }
            }

            int index;
            // The scroll is restored from the activity's own preferences, the same file
            // savePlaylistPosition writes "listIndex" to; 0 is used when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped or is paused on
            // another list, so a paused track in this list is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist before calling this, so the contentEquals test
        // compares the service's current list with the new one. When the service holds a list that
        // is neither equal to the new one nor the same playlist, the method returns before
        // setPlaylist and leaves the service on its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.logState();

                if (!currentPlaylist.contentEquals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched for in the new list, first by
                    // item and then by uri, and -1 results when neither search finds it. For
                    // example, index 3 holding a different item from the one playing triggers the
                    // search.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that fails isValidIndex leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's playback state so that it matches the running
                // player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win, with OFF's name as the default, so the playlist and then the service
        // are consulted only when no value can be read. A stored name must be a RepeatMode
        // constant, or valueOf throws.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString(REPEAT_MODE_PREF, defaultValue);

            if (value != null) {
                repeatMode = Playlist.RepeatMode.valueOf(value);
            }
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The same lookup order as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString(PLAYLIST_MODE_PREF, defaultValue);

            if (value != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(value);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. It also stores the
     * playlist's player state and current index, so playlist.playbackState must be non-null here.
     */
    private void savePlaylistPosition() {
        // Nothing is stored without a layout manager.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == AdapterView.INVALID_POSITION) {
                index = 0;
            }
            String scrollPosKey = "listIndex";
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(scrollPosKey, index);

                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean current = false;

        // True only when both the service and a playlist exist and isSamePlaylist reports that the
        // service holds this one; most playback controls and the playback receiver depend on it.
        current = audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return current;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API level M there is no separate write-settings grant to check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneRadio() {
        boolean result = true;
        // Without a TelephonyManager the device is treated as having a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void showRefreshProgress() {
        // With the menu item known, its action view becomes the progress layout; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshProgress() {
        // Clears both the action view and any remembered request, so a hidden spinner does not
        // come back when the menu is rebuilt.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looks the bar up again on every call, since onStop clears it. The bar is enabled only
        // when the service holds this list. A prepared track then sets the maximum to the
        // duration, sets the position and time texts, and starts the progress loop while playing,
        // while an unprepared track shows progress 0.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when the view cache is empty, which playTrack and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00".
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only if the
                // service still holds this list when the drag happens, but the time text follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do yet
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do yet
                    }
                });

                // The play and pause buttons follow the service's playing flag, filtered again
                // through isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToService() {
        Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.SAVE", null, this, Audio93506_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93506_playlist.json");

        // The manager takes the list from its static current playlist, so that is set before the
        // SAVE intent goes out.
        Audio93506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventNameForAnalytics();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the row position as its item id, which
        // onContextItemSelected decodes. Only valid rows get entries, the info entry needs an
        // item, and the ringtone entry needs a phone radio.
        if (playlist != null) {
            AudioItem item;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Add action to get track information
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
}
