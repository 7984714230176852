/*
 * Runs playlist loading, saving and expansion as queued background work, one intent at a time, and
 * reports each outcome by broadcast. The current playlist lives in a static field: LOAD replaces
 * it with a playlist read from a private file, EXPAND builds a new one from it plus string-array
 * resources and can save that result, and SAVE writes it out. Progress is kept both in a volatile
 * field and in shared preferences, so the static query methods can read it without a service
 * instance. CANCEL takes effect as soon as it arrives, flagging the running store or expander
 * while the worker thread is still busy.
 */
package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227082_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXTRA_STATUS carries the status name on error and not-loaded broadcasts; EXTRA_PLAYLIST_ID
     * carries the source id on expand errors and the new id on a successful expand.
     */
    public static final String EXTRA_STATUS = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_ERROR = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise parses the enum name
     * that setStatus stored, so the preferences name and the key here must match the ones
     * setStatus uses.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String PREF_STATUS = "STATUS";
            if (sharedPref.contains(PREF_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Shared by every caller of getPlaylist and setPlaylist; replaced only when a load or expand
     * succeeds, and read as the input for SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    public Audio227082_PlaylistManager() {
        super("Audio227082_PlaylistManager");
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPref =
                getSharedPreferences("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                String PREF_STATUS = "STATUS";
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into every error broadcast so receivers can tell which stage
     * failed; null file or id extras are simply left out.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS,
                status.name());
        if (file != null)
        intent.putExtra(
                EXTRA_FILENAME,
                file);
        if (playlistId != null)
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Returns null without a status change when the store reports cancellation or FAILED, leaving
     * the status at LOADING for the caller to act on.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the load so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();

                store.load(this, filename);
                if (!store.isCancelled() && (store.state != Playlist.PlaylistStore.State.FAILED)) {
                    // With the default maxAge of 86,400,000 ms, a playlist saved 25 hours earlier
                    // has an age of 90,000,000 and is marked STALE; a timestamp in the future
                    // gives a negative age, which is also STALE.
                    long age = now - store.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips straight to the ERROR_SAVING path
        // at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);
            try {
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.SAVING;
                    DataOutputStream out = null;
                    try {
                        // openFileOutput in MODE_PRIVATE replaces any existing file of that name
                        // in the app's private storage.
                        out = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename,
                                        Context.MODE_PRIVATE)));
                        store.write(out);
                        store.state = Playlist.PlaylistStore.State.DONE;
                    } catch (IOException ex) {
                        // The store is marked FAILED before the exception is rethrown to the outer
                        // catch, which leads to the error status and broadcast.
                        store.state = Playlist.PlaylistStore.State.FAILED;
                        throw ex;
                    } finally {
                        // flush runs before close, and close still runs if flush throws; an
                        // exception from either also reaches the outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // SAVED is set only after the stream has been flushed and closed without an
                    // exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                // Returning here keeps a successful save from falling through to the error
                // reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the store and expander while onHandleIntent is still working on an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                final long MILLISECS_IN_A_DAY = 24*60*60*1000;
                // The default maximum age is one day, 24*60*60*1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flagged on the service, the store or the expander turns the result
                    // into CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled &&
                            (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is FRESH, STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the store failed.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, which then sets SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    // The source id is kept so error broadcasts can name it even after the static
                    // playlist is replaced.
                    final String sourcePlaylistId = source.id;
                    // Each resource id defaults to 0 when absent, and every one is passed to
                    // getStringArray, so callers must supply all four array ids.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty;
                    // savePlaylist itself rejects a null filename with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the request here without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String gotFiles[] = res.getStringArray(filesId);
                                String gotTitles[] = res.getStringArray(titlesId);
                                String gotDescriptions[] = res.getStringArray(descriptionsId);
                                String gotTrackTypes[] = res.getStringArray(typesId);
                                // The source's options, metadata, settings and extras are handed
                                // to the expander so the expanded playlist keeps them.
                                expander.options = source.options;
                                expander.metadata = source.metadata;
                                expander.settings = source.settings;
                                expander.extras = source.extras;
                                playlist = expander
                                        .expand(gotFiles,
                                                gotTitles,
                                                gotDescriptions,
                                                gotTrackTypes)
                                        .toPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expander cancelled mid-run
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before broadcasting and
                        // before the optional save, which writes this same playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
                        // The save happens after the EXPANDED broadcast, so receivers may see
                        // EXPANDED followed by SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only while it is loading or saving and the service status is
        // not SAVING, so a save in progress is left alone.
        if (status != PlaylistStatus.SAVING &&
                store != null &&
                (store.state == Playlist.PlaylistStore.State.LOADING
                        || store.state == Playlist.PlaylistStore.State.SAVING)) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // Only a pending or running expander is cancelled; one that has finished keeps its state.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
