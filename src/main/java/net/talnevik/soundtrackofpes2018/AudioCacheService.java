/*
 * Keeps an in-memory map of audio items keyed by URI inside an Android service, forwards every
 * cache query and update to that map, and runs three helper services (a file downloader, a cache
 * saver and a cache loader) by starting them with intents. Their results come back as broadcasts
 * to three inner receivers that are registered in onCreate and unregistered in onDestroy. Each
 * result becomes a status change in the map and is sent on again under the AudioCache broadcast
 * actions. A status change in the map produces a STATUS_CHANGE broadcast and is also passed to an
 * optional external listener. Saves and loads are tracked by file name, and a load asked for
 * during a save is held in pendingFile until the save ends.
 */
package net.talnevik.soundtrackofpes2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * <h1>Audio cache service</h1>
 * <p><b>Broadcast messages:</b><ul><li>(STATUS_CHANGE)</li>
 *                                  <li>(ALREADY_IN_CACHE)</li>
 *                                  <li>(CANCELLED)</li>
 *                                  <li>(ERROR)</li>
 *                                  <li>(DELETED)</li>
 *                                  <li>(DOWNLOADING, DOWNLOADED)</li>
 *                                  <li>(SAVED, CANCELLED, ERROR)</li>
 *                                  <li>(LOADED, CANCELLED, ERROR)</li></ul></p>
 * <p><b>Service actions:</b><ul><li>(START)</li>
 *                               <li>(SAVE_CACHE, LOAD_CACHE)</li>
 *                               <li>(SET_ITEM)</li>
 *                               <li>(DOWNLOAD)</li>
 *                               <li>(DELETE)</li></ul></p>
 * <p><b>Service receiver actions:</b><ul><li>(DOWNLOADING, DOWNLOADED, CANCELLED, ERROR)</li>
 *                                        <li>(SAVED, CANCELLED, ERROR)</li>
 *                                        <li>(LOADED, CANCELLED, ERROR)</li></ul></p>
 *
 */

public class AudioCacheService extends Service implements AudioCacheTask {

    /**
     * Created and registered in onCreate, then unregistered and set back to null in onDestroy, so
     * null means no downloader broadcasts are being received.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the last cache file whose load finished, set by the loader receiver. onDestroy saves
     * the map back into it. While it is empty, saveCache ignores the request, so nothing is saved
     * on destroy.
     */
    String currentFile = "";

    /**
     * True from the start of a save in saveCache until the saver receiver sees SAVED, CANCELLED or
     * ERROR for savingFile. While it is true, loadCache defers its request.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Holds at most one deferred load. A second load asked for during the same save replaces the
     * first. An empty string means no load is waiting.
     */
    String pendingFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the save in progress. saveCache rejects a second request for the same name, and the
     * saver receiver ignores any result whose FILENAME differs from it.
     */
    private String savingFile;
    /**
     * Name of the load in progress. It has the same role for loadCache and the loader receiver
     * that savingFile has for saves.
     */
    private String loadingFile;

    /**
     * The backing store for every AudioCacheTask call on this service. It is replaced by the
     * parcelled map on LOADED and set to null in onDestroy, which is why each forwarding method
     * checks for null.
     */
    AudioCacheTask cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Optional external observer. It is called after the STATUS_CHANGE broadcast by the map
     * listeners that onCreate and the loader receiver install.
     */
    private AudioCacheTask.Listener listener;

    public AudioCacheService() {

    }

    /**
     * The listener is kept on the service, not on the map. The map's own listener reads this field
     * each time it is called, so a listener set before or after a load still receives later
     * changes.
     */
    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Start downloading audio file into the cache. Return value is true if the file is already cached
     * or the procedure has started, false otherwise
     * @param uri           File uri to download
     * @param force_download Set to true if need to download the file even if it is already cached
     * @param play_after    If true start playing the file at once when download finished
     * @return              true if the file is already cached or download has started, false otherwise
     */
    public final boolean download(final String uri, final boolean force_download, boolean play_after) {
        // Stays false for a null cache or an empty uri. It becomes true once the inputs pass and
        // goes back to false only when the download policy forbids downloading.
        boolean res = false;
        // A null cache (after onDestroy), a null uri or an empty uri returns false without any
        // status change or broadcast.
        if (cache != null && uri != null && uri.length() > 0) {
            res = true;
            // The shortcut is taken only when the download is not forced, the map reports the uri
            // as cached and the file is still on disk. If the file has gone missing, execution
            // falls through to a new download.
            if (!force_download && cache.isCached(uri)) {
                final String name = cache.getPath(uri);
                final File file = new File(name);
                if (file.exists()) {
                    // The item is marked READY, and ALREADY_IN_CACHE carries the path and the
                    // autoplay flag so the receiver can act at once without waiting for a
                    // download.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", uri);
                    intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH", name);
                    intent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", play_after);
                    sendBroadcast(intent);
                    return res;
                }
            }
            // When the policy refuses, the method returns false and the item's status is left
            // unchanged.
            if (DownloadPolicy.isAllowed()) {
                // QUEUED is set before the downloader starts. The downloader receiver later moves
                // the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                final File dir = new File(cache.getCachePath());
                // The result of mkdirs is ignored, so a directory that already exists does not
                // stop the download.
                dir.mkdirs();
                // The temporary path is stored as the item's path before getPath is read back for
                // the TO_PATH extra.
                final String name = cache.getTempPath(uri);
                cache.setItemPath(uri, name);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", uri);
                intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("net.talnevik.soundtrackofpes2018.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", play_after);
                intent.putExtra("net.talnevik.soundtrackofpes2018.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable_types_array = new ArrayList<>();
                // add unacceptable content types. In this project we don't download web pages
                unacceptable_types_array.add("text/html");
                intent.putStringArrayListExtra("net.talnevik.soundtrackofpes2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_types_array);
                // startService returns at once, so true here only means the request was sent. The
                // outcome arrives later through FileDownloaderReceiver.
                startService(intent);
            } else
                res = false;
        }
        return res;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra. It is used when there is no message to
     * pass on: saver and loader errors, and downloader errors that came without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The FILENAME extra carries whatever name is passed in. The saver and loader receivers pass
     * the cache file name.
     */
    final void broadcastCancelled(String uri) {
        final Intent sent_intent = new Intent();
        sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.CANCELLED");
        sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
        sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", uri);
        sendBroadcast(sent_intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talnevik.soundtrackofpes2018.extra.STATUS", status.name());
        intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * This and the query methods below read the map and return neutral defaults (false, NONE, an
     * empty string or CacheItem.empty()) while cache is null.
     */
    @Override
    public final boolean hasItem(final String uri) {
        return cache != null && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getDestinationName(String uri) {
        return cache != null ? cache.getDestinationName(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        // This and the setters below are silently dropped while cache is null, for example after
        // onDestroy.
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressStatus(uri, progress, status);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setItemFlag(String uri, boolean download_ready) {
        if (cache != null)
            cache.setItemFlag(uri, download_ready);
    }

    @Override
    public final void setItemPath(String uri, String download_path) {
        if (cache != null)
            cache.setItemPath(uri, download_path);
    }

    /**
     * Stores where playback of the uri stands, in ms.
     */
    final void setPlayPosition(String uri, int position) {
        // Only an item already in the map is updated. An unknown uri is ignored.
        if (cache != null && cache.hasItem(uri))
            cache.getItem(uri).playPosition = position;
    }

    void saveCache(String filename) {
        // Null or empty names and a null cache are ignored, as is a repeat request for the file
        // being saved. A save to a different name replaces savingFile. For example, saving a then
        // b sets savingFile to b, and the later SAVED result for a is then ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs cache to be an AudioCacheMap. Any other AudioCacheTask implementation
            // would throw ClassCastException here.
            intent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", filename);
            // The flag is set before startService, so a load asked for right after this call is
            // deferred.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    void loadCache(String filename) {
        // This uses the same guards as saveCache. A repeat request for the load already in
        // progress is dropped.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            // A load asked for while a save runs is queued in pendingFile; the saver receiver
            // starts it once the save has ended.
            if (saving) {
                pendingFile = filename;
                return;
            }
            // The loader receives only the file name. The loaded map comes back inside the LOADED
            // broadcast.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // Clears the queue when this call is itself the deferred load. The saver receiver also
            // clears it after making the call.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        // True means the deletion was started or the file was already missing. It is false when
        // cache is null, the uri is empty, the policy forbids it or the uri is not cached. The
        // real result arrives later as a DELETED or ERROR broadcast.
        boolean res = true;
        if (cache == null || uri == null || uri.length() <= 0 || !DownloadPolicy.isAllowed() || !cache.isCached(uri))
            res = false;
        else {
            final String name = cache.getPath(uri);
            // An empty stored path still returns true but changes nothing.
            if (name != null && name.length() > 0) {
                final File file = new File(name);
                if (file.exists()) {
                    // The deletion runs in FileDeleteTask. The callback updates the map on success
                    // or sends an ERROR broadcast with a localized message on failure.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The item stays in the map. Only its flag is cleared and its
                                // status reset to READY.
                                cache.setItemFlag(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                final Intent sent_intent = new Intent();
                                sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.DELETED");
                                sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", uri);
                                sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH", name);
                                sendBroadcast(sent_intent);
                            } else {
                                final String message = getString(R.string.unable_to_delete_file, name);
                                final Intent sent_intent = new Intent();
                                sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.ERROR");
                                sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.ERROR_MESSAGE", message);
                                sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILE", uri);
                                sendBroadcast(sent_intent);
                            }
                        }
                    });
                    task.execute(name);
                } else {
                    // If the file is already gone, the map is updated the same way, but no DELETED
                    // broadcast is sent.
                    cache.setItemFlag(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }
        return res;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later a runtime receiver must say whether it is exported. These are not,
        // so only broadcasts from this app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // A null or EMPTY map is replaced with a new one before the listener is installed on it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // This bridges the map to the outside: each status change becomes a STATUS_CHANGE
        // broadcast and then goes to the external listener, if one is set.
        cache.setListener(new AudioCacheTask.Listener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatusChange(uri, status);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });
        IntentFilter filter;
        // create file downloader wrapper receiver
        if (downloaderReceiver == null) {
            filter = new IntentFilter("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        // create saver broadcast receiver
        if (saverReceiver == null) {
            filter = new IntentFilter("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // No save can be tracked before this receiver exists, so the save state starts
                // cleared.
                saving = false;
                savingFile = "";
            }
        }

        // create loader broadcast receiver
        if (loaderReceiver == null) {
            filter = new IntentFilter("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // The load state starts cleared for the same reason.
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // destroy file downloader wrapper receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // destroy saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        // destroy loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // save cache into file
        saveCache(currentFile);

        if (cache != null)
            cache.setListener(null);
        // After this, forwarding calls return defaults and download and delete return false.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        String url;
        boolean autoplay;
        boolean overwrite;
        final String action = intent.getAction();

        // Constant indicating that the system should not automatically restart the service if it is killed
        int res = START_NOT_STICKY;

        if (action.equals("net.talnevik.soundtrackofpes2018.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("net.talnevik.soundtrackofpes2018.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "net.talnevik.soundtrackofpes2018_cache.dat";
            saveCache(filename);
        } else if (action.equals("net.talnevik.soundtrackofpes2018.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "net.talnevik.soundtrackofpes2018_cache.dat";
            loadCache(filename);
        } else if (action.equals("net.talnevik.soundtrackofpes2018.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("net.talnevik.soundtrackofpes2018.AudioCache.action.DOWNLOAD")) {
            url = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("net.talnevik.soundtrackofpes2018.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", false);
            // The OVERWRITE extra becomes force_download, and missing booleans default to false. A
            // missing FROM_URI makes download return false.
            download(url, overwrite, autoplay);
        } else if (action.equals("net.talnevik.soundtrackofpes2018.AudioCache.action.DELETE")) {
            url = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI");
            // The boolean result is not used. The outcome is reported through the DELETED or ERROR
            // broadcasts.
            deleteCachedFile(url);
        }

        return res;
    }

    /**
     * FileDownloader wrapper broadcast receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        /**
         * Only uris still in the current map are handled. Results for items not in the map, such
         * as those from a map replaced by a load, are dropped. Each downloader action becomes a
         * status change and, except for CANCELLED, an AudioCache broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String url;
            boolean autoplay;
            final String action = intent.getAction();
            // The destination path from the downloader is passed on, together with the DOWNLOADING
            // status.
            if ("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    final String dest = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    final Intent sent_intent = new Intent();
                    sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.DOWNLOADING");
                    sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", url);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH", dest);
                    sendBroadcast(sent_intent);
                }
            }
            if ("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    final String dest = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH");
                    // The cached flag is set before the DOWNLOADED status. The autoplay flag from
                    // the original download request is carried through to the outgoing broadcast.
                    cache.setItemFlag(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", false);
                    final Intent sent_intent = new Intent();
                    sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.DOWNLOADED");
                    sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", url);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TO_PATH", dest);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(sent_intent);
                }
            } else if ("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    // Only the status is updated. No AudioCache CANCELLED broadcast is sent from
                    // here.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                }
            } else if ("net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    // The variable holds the downloader's error message, which is sent on in the
                    // FILE extra. A missing or empty message falls back to broadcastError.
                    filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.ERROR_MESSAGE");
                    if (filename != null && filename.length() > 0) {
                        final Intent sent_intent = new Intent();
                        sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.ERROR");
                        sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILE", filename);
                        sendBroadcast(sent_intent);
                    } else
                        broadcastError();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            final String action = intent.getAction();
            if ("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    final Intent sent_intent = new Intent();
                    sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.SAVED");
                    sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", filename);
                    sendBroadcast(sent_intent);
                    // The flag must be cleared before loadCache, or the waiting load would be
                    // deferred again.
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            final String action = intent.getAction();
            if ("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Recording the name here makes onDestroy save the loaded map back to the same
                    // file.
                    currentFile = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.talnevik.soundtrackofpes2018.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                    // The loaded map has no listener of its own. Without this, its status changes
                    // would reach neither the broadcasts nor the external listener.
                    cache.setListener(new AudioCacheTask.Listener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    final Intent sent_intent = new Intent();
                    sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCache.broadcast.LOADED");
                    sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", filename);
                    sendBroadcast(sent_intent);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
