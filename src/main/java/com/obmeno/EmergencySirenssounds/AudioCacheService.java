/*
 * Keeps a map of audio cache items keyed by source URI and drives the background services that
 * download files, save the map to a file and load it back, relaying their results as broadcasts of
 * its own. Requests arrive either as onStartCommand intents or as CacheTask calls from bound
 * clients, and those calls are forwarded to the current map. Three receivers registered in
 * onCreate listen to the downloader, saver and loader, update item state and re-broadcast under
 * the AudioCache action names. A save and a load each track one file name in flight, and results
 * naming any other file are ignored. Every status change in the map goes out as a STATUS_CHANGE
 * broadcast and to an optional listener.
 */
package com.obmeno.EmergencySirenssounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;


/**
 * The service itself implements CacheTask, so callers use the same interface as the map it wraps,
 * while lifecycle, file and network work stay in the service.
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements CacheTask {
    /**
     * Non-null exactly while registered: onCreate registers only when the field is null, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight, or "" when none. saveCache refuses a second save under the same
     * name, and the saver receiver acts only on results naming this file.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, or "" when none. loadCache refuses a repeat of the same name,
     * and the loader receiver acts only on results naming this file.
     */
    private String loadingFileName;
    /**
     * File the current map was loaded from, set when LOADED arrives; onDestroy saves back to it.
     * If no load ever completed it stays "", and that final save is skipped.
     */
    String cacheFileName = "";
    /**
     * A load waiting for the current save to end: each saver outcome starts loadCache for it and
     * clears it, and a load or LOADED for the same name also clears it.
     */
    String pendingFileName = "";

    /**
     * Every CacheTask call goes through this map. It is replaced by each loaded map and set to
     * null in onDestroy, after which the forwarding methods return neutral values.
     */
    CacheTask cache = new AudioCacheMap();

    /**
     * External listener set through setListener; the map's own listener forwards to whatever this
     * field holds at the time of each change.
     */
    private CacheTask.CacheStatusListener listener;

    /**
     * Constructed with no looper argument, so it is bound to the looper of the thread that creates
     * the service.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A missing map or the EMPTY instance is replaced with a fresh map, so the listener below
        // is attached to a map that can hold items.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Fans each status change out two ways: a STATUS_CHANGE broadcast and the external
        // listener, if one is set. The LOADED branch attaches the same listener to every map it
        // installs, because the map object is replaced.
        cache.setListener(new CacheStatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });
        if (downloaderReceiver == null) {
            // Matches the four downloader actions; CATEGORY_DEFAULT is added here and to every
            // broadcast built in this file, so both sides agree on the category.
            IntentFilter filter = new IntentFilter("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registration goes through the Receivers helper, while onDestroy removes it with
                // the standard unregisterReceiver.
                Receivers.registerNotExported(this, downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                Receivers.registerNotExported(this, saverReceiver, filter);
                // A new registration starts with no save in flight, so the first saveCache is not
                // blocked by a name left over from a previous lifetime.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                Receivers.registerNotExported(this, loaderReceiver, filter);
                // Likewise no load is in flight at start, so the first loadCache is not blocked by
                // a leftover name.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is dropped, so no downloader, saver or loader
        // result reaches handlers that would read a null map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Resetting savingFileName to "" means the duplicate-name check in saveCache cannot
            // skip the final save below, even if a save of the same file was still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Writes the map back to the file it was loaded from. The saver receiver is already
        // unregistered, so the SAVED, CANCELLED or ERROR result of this save is not handled here.
        saveCache(cacheFileName);
        // The listener is detached before the reference is dropped, so the map no longer calls
        // back into this service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM change nothing beyond starting the service; the other actions map one
        // to one onto saveCache, loadCache, download and deleteCachedFile.
        String action = intent.getAction();
        if (action.equals("com.obmeno.EmergencySirenssounds.AudioCache.action.START")) {
            // nothing to do

        } else if (action.equals("com.obmeno.EmergencySirenssounds.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the fixed default file name. A save
            // started this way does not change cacheFileName, so onDestroy still saves to the file
            // last loaded.
            String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.obmeno.EmergencySirenssounds_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.obmeno.EmergencySirenssounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.obmeno.EmergencySirenssounds_cache.dat";
            // Same default as SAVE_CACHE; the loaded map only takes effect when the loader's
            // LOADED broadcast names this file.
            loadCache(fileName);
        } else if (action.equals("com.obmeno.EmergencySirenssounds.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.obmeno.EmergencySirenssounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI");
            // Both flags default to false, so a bare DOWNLOAD intent reuses a cached file if one
            // exists and does not ask for playback.
            boolean overwrite = intent.getBooleanExtra("com.obmeno.EmergencySirenssounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.obmeno.EmergencySirenssounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    final void broadcastStatus(String fileName, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as the enum constant's name, so receivers compare strings such as
        // "READY" or "ERROR".
        statusIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.STATUS", status.name());
        statusIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILE", fileName);

        sendBroadcast(statusIntent);
    }

    /**
     * Generic failure notice with an empty FILE extra. It is sent for loader and saver errors, and
     * for download errors that carry no message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILE", "");

        sendBroadcast(statusIntent);
    }

    /**
     * Hands the whole map to AudioCacheSaver in the intent; the outcome comes back through
     * AudioCacheSaverReceiver. A save to a different name while one is running replaces
     * savingFileName, so results for the earlier name are then ignored.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (cache == null) return;
        if (fileName.equals(this.savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The field is typed by the interface, so it is cast to the concrete map type to travel as
        // an extra.
        intent.putExtra("com.obmeno.EmergencySirenssounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        this.startService(intent);
    }

    /**
     * Asks AudioCacheLoader to read the file; the new map is installed only when the LOADED
     * broadcast arrives, and until then every call still reaches the old map.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (cache == null) return;
        if (fileName.equals(this.loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        this.startService(intent);

        // Starting this load directly fulfils a pending request for the same file, so the saver
        // receiver will not start it a second time.
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }


    // CacheTask interface ------------------------------------------------------------------------
    @Override
    public final CacheItem getItem(String fromUri) {
        // Each getter below forwards to the map, or, once onDestroy has cleared it, returns a
        // neutral value: an empty item, false, NONE or "".
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    @Override
    public final String createFileName(String fromUri) {
        if (cache != null) {
            return cache.createFileName(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            // The setters do nothing once the map is gone, so calls that arrive late after
            // onDestroy are dropped.
            cache.setItemStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Keeps where playback of the URI's item is to resume; only items in the cache have one.
     */
    final void setPlaybackPosition(String fromUri, int position) {
        if (cache != null && cache.contains(fromUri)) {
            // The position is written on the item object that getItem returns, not through a
            // setter of the map.
            cache.getItem(fromUri).playbackPosition = position;
        }
    }

    @Override
    public final void setListener(CacheStatusListener listener) {
        // Only this field changes; the map keeps the listener from onCreate or LOADED, which reads
        // this field on each change, so swapping listeners needs no call on the map.
        this.listener = listener;
    }
    // --------------------------------------------------------------------------------------------

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns true when a cached file was reported or a download was started, and false for no
        // map, an empty URI, or auto-download off with no usable file.
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() == 0) return false;
        // if file is already downloaded, broadcast that it is in the cache
        if (!overwrite && isDownloaded(fromUri)) {
            String filePath = getFilePath(fromUri);
            File fFile = new File(filePath);
            // The downloaded flag alone is not enough: if the file has vanished from disk, control
            // falls through to a new download, when auto-download allows it.
            if (fFile.exists()) {
                // Marked READY before ALREADY_IN_CACHE is sent; the broadcast carries the path and
                // the autoplay flag, so a receiver can play the file without a further query.
                setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent =  new Intent();
                intent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH", filePath);
                intent.putExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;
            }
        }

        // if auto-download is on, start download
        if (AutoDownloadSettings.isEnabled()) {
            // QUEUED is set first, then the cache directory is created, and a file name is made
            // and stored, so TO_PATH below is read back from the map and the downloader writes
            // where the map points.
            setStatus(fromUri, CacheItem.CacheState.QUEUED);
            (new File(cache.getCacheDirPath())).mkdirs();
            String filePath = createFileName(fromUri);
            setFilePath(fromUri, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", fromUri);
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH", getFilePath(fromUri));
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", autoplay);
            // The overwrite argument only decides whether the cache check above is skipped; the
            // downloader always receives false here.
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            // Sent with an audio Accept header and with text/html listed under the downloader's
            // unacceptable MIME types.
            intent.putStringArrayListExtra("com.obmeno.EmergencySirenssounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Returns false for no map, an empty URI, auto-download off or an item not marked downloaded;
     * otherwise true at once, with the outcome of the actual deletion reported later by broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() == 0) return false;
        if (!AutoDownloadSettings.isEnabled()) return false;
        if (!isDownloaded(fromUri)) return false;
        final String filePath = getFilePath(fromUri);
        // A downloaded item without a stored path returns true and leaves the item unchanged.
        if (filePath == null || filePath.length() == 0) {
            return true;
        }
        File fFile = new File(filePath);
        // The file is already gone, so only the item's state is corrected, to not downloaded and
        // READY; no DELETED broadcast is sent.
        if (!fFile.exists()) {
            setDownloaded(fromUri, false);
            setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // On success, the item is marked not downloaded and READY, then DELETED is broadcast. On
        // failure, ERROR carries a localized message, and its FILE extra holds the URI, not the
        // path. After onDestroy there is no item to mark, and only the broadcast is sent.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleted(boolean isDeleted) {
                if (isDeleted) {
                    setDownloaded(fromUri, false);
                    setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", fromUri);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH", filePath);

                    sendBroadcast(intent);
                } else {
                    String errorMsg = getString(R.string.unable_to_delete_file, filePath);
                    Intent intent = new Intent();
                    intent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.extra.ERROR_MESSAGE", errorMsg);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILE", fromUri);

                    sendBroadcast(intent);
                }
            }

        });
        // The path is passed to the task, and the method returns true before the callback has run.
        deleteTask.execute(filePath);

        return true;
    }

    /**
     * Sent for cancelled loads and saves, naming the file under FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent =  new Intent();
        intent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }


    // ------------------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recorded so that onDestroy writes the map back to the same file.
                    cacheFileName = fileName;
                    AudioCacheMap cache = intent.getParcelableExtra("com.obmeno.EmergencySirenssounds.extra.AUDIO_CACHE");
                    // The loaded map replaces the current one as a whole; items held only in the
                    // previous map are no longer reachable through this service.
                    AudioCacheService.this.cache = cache;
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // The new map needs the same forwarding listener as in onCreate; without it,
                    // its status changes would produce neither STATUS_CHANGE broadcasts nor
                    // listener calls.
                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);

                    sendBroadcast(statusIntent);

                    // The load state is cleared only after the map is installed and announced, so
                    // a repeat LOADED for this name is then ignored.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled or failed load leaves the current map in place and only reports
                    // the outcome.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Every outcome, whether saved, cancelled or failed, clears the save state and then starts the
     * pending load. For example, with pendingFileName "b.dat", a SAVED for "a.dat" sends SAVED,
     * clears the save state, then calls loadCache("b.dat") and empties pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);

                    sendBroadcast(statusIntent);

                    saving = false;
                    savingFileName = "";
                    // The save state is cleared before loadCache runs, so the pending load starts
                    // from a state with no save in flight.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Translates downloader results into item states and AudioCache broadcasts, and only for URIs
     * the map holds. The four checks are separate ifs, but an intent has one action, so at most
     * one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH");
                    // DOWNLOADING is re-broadcast with the same URI and path the downloader
                    // reported.
                    setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.DOWNLOADING");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", fromUri);
                    bIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH", toPath);

                    sendBroadcast(bIntent);
                }

            }
            if ("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH");
                    // The flag is set before the status, so isDownloaded already returns true once
                    // the status reads DOWNLOADED; the autoplay flag is passed through from the
                    // downloader.
                    AudioCacheService.this.setDownloaded(fromUri, true);
                    setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", false);
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.DOWNLOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", fromUri);
                    bIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.TO_PATH", toPath);
                    bIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", autoplay);

                    sendBroadcast(bIntent);
                }

            }
            if ("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Only the item state changes; no AudioCache broadcast is built in this
                    // branch.
                    setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            if ("com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.ERROR_MESSAGE");
                    // The downloader's message is sent in the FILE extra, whereas deleteCachedFile
                    // uses ERROR_MESSAGE; with no message, the generic error with an empty FILE is
                    // sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.obmeno.EmergencySirenssounds.AudioCache.broadcast.ERROR");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FILE", errorMessage);

                        sendBroadcast(bIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
