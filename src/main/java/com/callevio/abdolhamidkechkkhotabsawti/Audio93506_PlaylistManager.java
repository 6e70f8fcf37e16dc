package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, saves and expands playlists, responding to the following methods:
 * - Load playlist: loads the playlist from local file, constructs it, and broadcasts the result;
 * - Cancel the current operation (whether loading or expanding playlist)
 * - Save the current playlist in a file, and broadcasts it when successful
 * - Expand the current playlist, by reading its corresponding resources into local arrays,
 *                               filling in its missing fields to construct it,
 *                               and broadcasting the result;
 *
 * Note on caching:
 * - The current playlist object is cached locally under the playlist manager,
 *   so as to be accessed by different activities, when sending any one of the commands above.
 *   These commands can then access the cached object, and broadcast the corresponding
 *   intents accordingly.
 * - Maximum age of the playlist to be loaded:
 *      If the playlist file on local storage is older than the requested maximum age,
 *      it is not loaded and the status becomes STALE.
 *      The default maximum age is one day.
 *
 */
public class Audio93506_PlaylistManager extends IntentService
{
    public final static String ACTION_LOAD_PLAYLIST     = "com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.LOAD";

    public final static String ACTION_CANCEL_PLAYLIST   = "com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.CANCEL";

    public final static String ACTION_EXPAND_PLAYLIST   = "com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.EXPAND";

    public final static String ACTION_SAVE_PLAYLIST     = "com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.action.SAVE";

    public final static String EXTRA_STATUS_RESP        = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS";

    public final static String EXTRA_FILENAME           = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME";

    public final static String EXTRA_MAX_AGE_MS         = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public final static String EXTRA_PLAYLIST_ID        = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.PLAYLIST_ID";

    public final static String EXTRA_FILES_RES_ID       = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID";

    public final static String EXTRA_TITLES_RES_ID      = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public final static String EXTRA_SAVE_AFTER_EXPAND  = "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Key under which setStatus() stores the status name and readStatus() reads it.
     */
    public final static String PREF_STATUS      = "STATUS";


    // The instance state below is volatile, since cancellation requests
    // arrive on another thread than the one handling the intents.
    private static Playlist currentPlaylist;

    /**
     * These fields are replaced at the start of each load, save or expansion, so a cancel request
     * reaches the one in progress.
     */
    private volatile Playlist.PlaylistStore store;

    private volatile Playlist.Builder expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }


    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must be the same preferences file name that setStatus() writes to.
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {

            // valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. setStatus() only stores constant names.
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);
        // Expanding counts as loading, since the current playlist is being rebuilt.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }


    static boolean isExpanding(ContextWrapper ctx) {

        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);
        // Expanding also counts as saving, since an expansion may end by saving the playlist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }


    public Audio93506_PlaylistManager() {
        // Name of the worker thread that runs onHandleIntent().
        super("Audio93506_PlaylistManager");
    }


    @Override
    public void onCreate() {

        super.onCreate();

    }


    @Override
    public void onDestroy() {

        if ((status != PlaylistStatus.SAVING)
            && (store != null) && (store.isLoading() || store.isSaving())) {

            // A store being written while the status is SAVING is not cancelled, so destroying the
            // service does not abort a save.
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;

        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread; the state used for cancellation is volatile,
        // and the status is also persisted in the shared preferences.

        int command = 0;

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                command = 1;

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {

                command = 2;

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                command = 3;

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                command = 4;

            }

        }

        switch (command) {

            case 1:

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age of the playlist file; one day by default
                long maxage_ms = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

                Playlist playlist = null;

                if ((filename == null) || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {

                    playlist = loadPlaylist(filename, maxage_ms);

                    // Cancellation wins over any loaded result: the playlist is dropped and an
                    // error is broadcast.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcast = new Intent();

                            broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sending, so receivers calling getCurrentPlaylist() get
                            // the new playlist. It is only replaced on success.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);

                        }

                    } else {

                        // Report that no playlist was loaded, along with the current status
                        // and the file name identifying the request.
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status set by loadPlaylist(): STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS_RESP, status.name());

                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);


                    }

                }



                break;


            case 2:

                // nothing to do here ...
                // (the cancellation is handled in onStartCommand())
                break;



            case 3:

                setStatus(PlaylistStatus.EXPANDING);

                // Local copy of the shared field, so a concurrent setCurrentPlaylist() does not
                // change the playlist during expansion.
                Playlist current = currentPlaylist;

                if (current != null) {

                    String current_pid = current.id;

                    Playlist expanded = null;

                    int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;

                    // Missing extras default to 0. getStringArray() throws
                    // Resources.NotFoundException for an id that is not a string-array resource.
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // File name to save the expanded playlist to, if requested
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs a non-empty file name. A null name still passes this test and
                    // makes savePlaylist() report ERROR_SAVING.
                    boolean save = "".equals(saveFilename) ? false :
                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);


                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current.id);

                    } else {

                        Resources resources = getResources();

                        if (resources != null) {

                            String[] files = null, titles = null,
                                    descriptions = null, track_types = null;

                            // Stored in the field so a cancel request can reach the expander that
                            // is running.
                            expander = new Playlist.Builder(current.id, current.title);

                            if (expander != null) {

                                files = resources.getStringArray(files_res_id);

                                titles = resources.getStringArray(titles_res_id);

                                descriptions = resources.getStringArray(descriptions_res_id);

                                track_types = resources.getStringArray(track_types_res_id);

                                expander.description = current.description;

                                expander.author = current.author;

                                expander.category = current.category;

                                expander.language = current.language;

                                expanded = expander.addTracks(files, titles, descriptions, track_types).build();

                            }
                        }

                    }


                    // A cancelled expander takes precedence, even when build() returned a
                    // playlist. A cancel seen before expanding was reported above.
                    boolean reported = status == PlaylistStatus.CANCELLED_EXPANDING;
                    if (!reported && expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError( null, current_pid );

                    } else if (expanded != null) {

                        setStatus( PlaylistStatus.EXPANDED );


                        if (expanded != null) {

                            Intent broadcast = new Intent();

                            broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = expanded;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            sendBroadcast(broadcast);

                        }

                        if (save) {

                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveFilename);

                        }

                    } else if (!reported) {

                        setStatus( PlaylistStatus.ERROR_EXPANDING );

                        broadcastError( null, current_pid );

                    }

                } else {

                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, null );

                }



                break;


            case 4:

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist makes savePlaylist() report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));


                break;


            default:

                // A null or unrecognised intent leaves the status unchanged and sends nothing.
                return;


        }


    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService queues intents and handles them one at a time, so a cancel handled only in
        // onHandleIntent() would wait until the running operation finished. Here it runs at once,
        // and the intent is still passed on to super, so it also reaches case 2.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {

            // Cancellation is handled here, on the calling thread,
            // so that it can stop the operation running in onHandleIntent().

            cancelled = true;

            if (store != null) {

                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads the playlist from the given file, unless it is older than maxage_ms (when positive).
     */
    private Playlist loadPlaylist(String filename, long maxage_ms) {

        Playlist playlist = null;

        // Kept in the field before loading so that onStartCommand() and onDestroy() can mark this
        // store as cancelled while it is still reading.
        store = new Playlist.PlaylistStore();

        if (store != null) {

            try {

                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long loadtime_ms = System.currentTimeMillis();

                store.load(this, filename);


                if (!store.isCancelled() && !store.isFailed()) {

                    long playlist_age_ms = loadtime_ms - store.timestampMillis;

                    // A zero or negative maxage_ms turns the age check off. A negative age, from a
                    // file timestamp later than the load time, counts as stale. For example,
                    // loaded at 100,000,000 ms with a timestamp of 20,000,000 ms gives an age of
                    // 80,000,000 ms, which is under the one-day default of 86,400,000 ms, so the
                    // playlist is FRESH.
                    if (maxage_ms <= 0 || (playlist_age_ms >= 0 && playlist_age_ms <= maxage_ms)) {

                        playlist = store.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                    } else {

                        setStatus( PlaylistStatus.STALE );
                    }

                } else if (store.isFailed()) {

                    setStatus( PlaylistStatus.ERROR_LOADING );
                }


            } catch (FileNotFoundException e) {

                setStatus( PlaylistStatus.NOT_FOUND );



            } catch (IOException e) {

                e.printStackTrace();

                setStatus( PlaylistStatus.ERROR_LOADING );

                return null;

            }

        }

        return playlist;
    }



    private void savePlaylist(Playlist playlist, String filename) {

        if ( ( playlist == null ) || ( filename == null ) || ( "".equals(filename) ) ) {

            setStatus( PlaylistStatus.ERROR_SAVING );

            broadcastError( filename, null );

            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // Replaces the store field. onDestroy() leaves it alone while the status is SAVING.
        store = new Playlist.PlaylistStore( playlist );

        if (store == null) {

            return;

        } else {

            try {

                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();

                broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.PLAYLIST_SAVED");

                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcast);

                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // Saving failed
        setStatus( PlaylistStatus.ERROR_SAVING );

        broadcastError( filename, null );

    }


    private void setStatus(PlaylistStatus value) {

        status = value;


        // Persist the status, so that it can be read through readStatus()

        SharedPreferences prefs = getSharedPreferences(
                "com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PREF_STATUS, value.name());

                // commit() writes synchronously, so readStatus() called from another component
                // right afterwards sees the new value.
                editor.commit();

            }
        }

    }


    /**
     * Broadcasts an error with the current status, and the file name and playlist id when given.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();

        broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93506.PlaylistManager.broadcast.ERROR");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status as it stands, so callers must call setStatus() first.
        broadcast.putExtra(EXTRA_STATUS_RESP, status.name());

        if (filename != null) {

            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);


    }

}
