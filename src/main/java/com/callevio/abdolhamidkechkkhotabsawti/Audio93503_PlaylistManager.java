/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread,
 * one intent at a time, and reports each outcome through broadcasts. LOAD reads a stored playlist
 * and keeps it only if it is young enough. EXPAND rebuilds the current playlist from string-array
 * resources and can save it afterwards. SAVE writes the current playlist to a file. Each setStatus
 * call also writes the status to shared preferences, so the static helpers can read it from other
 * components without a reference to the service. CANCEL is handled on the main thread in
 * onStartCommand, which marks the store and expander so the worker sees the cancellation.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93503_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and caller in the process. LOAD and a successful EXPAND replace it,
   * and EXPAND and SAVE read it, so it must be set through LOAD or setCurrentPlaylist before those
   * two actions can succeed.
   */
  private static Playlist              currentPlaylist;
  /**
   * CANCEL sets this on the main thread and the worker thread reads it, hence volatile. Nothing
   * ever clears it.
   */
  private volatile boolean             aborted;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError reads it, so the ERROR
   * broadcast carries the reason that was just set.
   */
  private volatile PlaylistStatus      status           =
                                                            PlaylistStatus.UNKNOWN;
  /**
   * Store of the current load or save, kept in a field so onStartCommand and onDestroy on the main
   * thread can mark it CANCELLED while the worker is still using it.
   */
  private volatile Playlist.PlaylistStore store;

  /**
   * Builder of the latest EXPAND, kept for the same cancellation reason. It is not cleared after
   * the expand ends, and LOAD also checks its isCancelled.
   */
  private volatile Playlist.Builder    expander;

  public Audio93503_PlaylistManager()
  {
    // The name labels the worker thread, where intents are handled one at a time in arrival order.
    super("Audio93503_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, failed or older than
   * maxAgeMillis. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String fileName,
                                final long maxAgeMillis)
  {
    Playlist playlist = null;
    // The new store is put in the field before load starts, so a cancel that arrives during the
    // load can reach it.
    store = new Playlist.PlaylistStore();
    if (store != null)
    {
      try
      {
        // The time is taken before loading, so the playlist's age is measured from when the load
        // began.
        long now = System.currentTimeMillis();
        store.load(this, fileName);

        // A cancelled load sets no status here; the caller sees the cancel and reports
        // CANCELLED_LOADING.
        if (!store.isCancelled())
          if (!store.isFailed())
          {
            long diff = now - store.timestampMillis;
            // A maxAgeMillis of zero or less turns off the age check. Otherwise the timestamp must
            // be in the past by at most that many milliseconds. Example: with the one-day default
            // of 86,400,000, a store written 90,000,000 ms ago gives STALE, and a timestamp later
            // than now gives a negative diff and is also STALE.
            if (maxAgeMillis <= 0 || (diff >= 0
                                      &&
                                      diff <= maxAgeMillis))
            {
              playlist = store.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
            else
              setStatus(PlaylistStatus.STALE);
          }
          else
            setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // A missing file is kept apart from other read errors, so receivers get NOT_FOUND rather
        // than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Reads the value that setStatus stored, so it works from any component with a context, even
    // when no service is running. It returns UNKNOWN when nothing was stored, and valueOf throws
    // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
    PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    final SharedPreferences s =
                                 context
                                   .getSharedPreferences(
                                                "com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager",
                                                Context.MODE_PRIVATE);
    if (s != null)
      if (s.contains("STATUS"))
        status =
                 PlaylistStatus
                   .valueOf(s.getString(
                              "STATUS",
                              PlaylistStatus.UNKNOWN.name()
                            )
                           );
    return status;
  }

  /**
   * Lets other components install the playlist that EXPAND and SAVE will work on.
   */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, falls through to ERROR_SAVING and an ERROR
   * broadcast. On success the method returns early, after the PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(final Playlist playlist,
                            final String fileName)
  {
    if (playlist != null)
    {
      if (fileName != null && !"".equals(fileName))
      {
        // SAVING is set before writing because onDestroy skips cancelling the store while the
        // status is SAVING, which lets the write finish.
        setStatus(PlaylistStatus.SAVING);
        // A store built from the playlist replaces any earlier load store, so a cancel from now on
        // targets this save.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null)
          return;
        try
        {
          store.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast
            .setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast
            .putExtra(
              "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME",
              fileName
            );
          sendBroadcast(broadcast);
          return;
        }
        catch (IOException e)
        {
          // An IOException falls through to the shared error path below.
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // No playlist id is passed, so receivers get only the file name, if there is one, and
    // ERROR_SAVING.
    broadcastError(fileName, null);
  }

  /**
   * Updates the field and stores the name with commit, which writes synchronously on the worker
   * thread. getStatus callers therefore see the new value before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences s =
                                 getSharedPreferences(
                                            "com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager",
                                            Context.MODE_PRIVATE);
    if (s != null)
    {
      SharedPreferences.Editor editor = s.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the ERROR broadcast with the current status. The file name and playlist id extras are
   * added only when they are non-null, so receivers must allow for either to be missing.
   */
  private void broadcastError(final String fileName,
                              final String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      broadcast
        .putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcast);
  }

  /**
   * These predicates read the stored value, so they reflect the last setStatus of any instance,
   * including one that has since stopped.
   */
  static boolean isExpanding(ContextWrapper ctx)
  {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Marks an unfinished load or save as cancelled unless the status is SAVING. A pending or
    // running expansion is cancelled in every case.
    if (status != PlaylistStatus.SAVING)
      if (store != null)
        if (store.isLoading() || store.isSaving())
          store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    if (expander != null)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName =
                          intent
                            .getStringExtra(
                                "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME"
                              );
        // The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        long maxAgeMillis =
                            intent
                              .getLongExtra(
                                "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                1000 * 60 * 60 * 24
                              );
        if (fileName != null && !"".equals(fileName))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked before the result. The abort flag, a cancelled store or a
          // cancelled expander each turn the outcome into CANCELLED_LOADING, even if a playlist
          // was read.
          if (aborted ||
              (store != null && store.isCancelled())
              ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast
                  .setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast is sent, so receivers can
                // fetch it with getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME",
                                   fileName);
                sendBroadcast(broadcast);
              }
            }
            else
            {
              // Null without cancellation: status still gives the reason, which is NOT_FOUND,
              // STALE or ERROR_LOADING.
              Intent broadcast = new Intent();
              broadcast
                .setAction(
                  "com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS",
                                 status.name());
              broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME",
                                 fileName);
              sendBroadcast(broadcast);
            }
        }
        else
        {
          // A missing or empty file name is reported as ERROR_LOADING, and no load is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else
        if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.EXPAND".equals(action))
        {
          // EXPAND works on the current playlist; if none is set, it ends in ERROR_EXPANDING with
          // neither an id nor a file name.
          setStatus(PlaylistStatus.EXPANDING);
          Playlist playlist = currentPlaylist;
          if (playlist != null)
          {
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Each resource id defaults to 0. getStringArray throws Resources.NotFoundException
            // for an id that has no array, so all four extras must be supplied.
            int filesResId =
                             intent
                               .getIntExtra(
                                 "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID",
                                 0
                               );
            int titlesResId =
                              intent
                                .getIntExtra(
                                   "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID",
                                   0
                                 );
            int descriptionsResId =
                                    intent
                                      .getIntExtra(
                                        "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        0
                                      );
            int trackTypesResId =
                                  intent
                                    .getIntExtra(
                                      "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                      0
                                    );
            String fileName =
                              intent
                                .getStringExtra(
                                  "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME"
                                );
            // A save after expanding needs the flag and a file name that is not empty. A null file
            // name passes this test but is then rejected in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding =
                                         (!"".equals(fileName)) &&
                                         intent
                                           .getBooleanExtra(
                                             "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                             false
                                           );
            if (aborted)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
            }
            else
              if (playlist != null)
              {
                Resources res = getResources();
                if (res != null)
                {
                  // The new builder starts from the playlist's id and title and copies its
                  // description, album, author and year. Its tracks come from the four arrays
                  // given to addTracks.
                  expander =
                             new Playlist.Builder(playlist.id,
                                                  playlist.title);
                  if (expander != null)
                  {
                    String[] files = res.getStringArray(filesResId);

                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                    String[] trackTypes =
                                          res.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.album = playlist.album;
                    expander.author = playlist.author;
                    expander.year = playlist.year;
                    expandedPlaylist =
                                expander.addTracks(files,
                                                   titles,
                                                   descriptions,
                                                   trackTypes)
                                    .build();
                  }
                }
              }
            // An expander cancelled mid-build reports CANCELLED_EXPANDING, even if build returned
            // a playlist. A cancel seen before expanding was already reported above.
            boolean reported = getStatus(this) == PlaylistStatus.CANCELLED_EXPANDING;
            if (!reported && expander != null && expander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else
              if (expandedPlaylist != null)
              {
                // The expanded playlist becomes current before PLAYLIST_EXPANDED is sent. Any save
                // follows that broadcast, so its SAVED or ERROR broadcast arrives after it.
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null)
                {
                  Intent broadcast = new Intent();
                  broadcast
                    .setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  broadcast
                    .putExtra(
                      "com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.PLAYLIST_ID",
                      expandedPlaylist.id
                    );
                  sendBroadcast(broadcast);
                }
                if (saveAfterExpanding)
                  savePlaylist(expandedPlaylist, fileName);
              }
              else if (!reported)
              {
                // Reached when no playlist was built and nothing has been reported yet, for
                // example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else
          if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.SAVE".equals(action))
          {
            // SAVE writes whatever playlist is current. savePlaylist sets SAVING again and handles
            // a null playlist or file name.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, 
                         intent
                           .getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME")
                        );
          }
          else
            if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.CANCEL".equals(action))
            {
              // Ignore - handled by the running service in onStartCommand.
            }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread for each start, before the intent is queued, so CANCEL takes effect
    // at once instead of waiting behind work in progress. The intent is then passed to the
    // IntentService as usual.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93503.PlaylistManager.action.CANCEL".equals(action))
      {
        aborted = true;
        if (store != null)
          store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // stopSelf asks for the service to stop; when it does, onDestroy runs its own cancellation
        // checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
