/*
 * Keeps an in-memory audio cache map and drives separate worker services that load, save, download
 * and update it, turning their local broadcasts into its own AudioCache broadcasts. A download
 * runs from startDownload: the item is marked QUEUED, a transfer is counted, the foreground
 * notification is posted and FileDownloader is started. FileDownloaderReceiver then updates item
 * status, the pending URL set and the transfer count, and once no transfers remain it saves if
 * anything changed and leaves the foreground. The savingFile and loadingFile fields let only one
 * save and one load per name run at a time. The static cacheMaps registry holds maps by file name,
 * and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every item call in the AudioCacheApi methods goes to currentMap. Each worker result arrives
 * through one of the four inner receivers, which onCreate registers and onDestroy unregisters.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Name of the cache file that currentMap belongs to. It is empty until switchToFile sets it. It
   * is the default name for the SAVE_CACHE and LOAD_CACHE actions, and it is sent with each
   * download so the receiver can tell whether a result belongs to this map.
   */
  String currentFilename = "";
  /**
   * Target of every delegating accessor. It is set to null in onDestroy, which is why each
   * accessor checks it first.
   */
  AudioCacheMap currentMap;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Name of the load in progress, or empty. loadFile ignores a request for this same name, and the
   * loader receiver acts on CANCELLED, ERROR and plain FILE_NOT_FOUND only when they carry this
   * name.
   */
  private String loadingFile;
  /**
   * A file to load once the running save ends. The saver receiver loads and clears it on SAVED,
   * CANCELLED or ERROR.
   */
  private String pendingFilename = "";
  /**
   * Name of the save in progress, or empty. startSaver refuses a second save under the same name,
   * and the saver receiver ignores results for any other name.
   */
  private String savingFile;
  /**
   * URLs whose download this service has started or seen begin. The set is created lazily and
   * reset to null when its last entry is removed, so null means empty.
   */
  private Set<String> pendingUrls;
  /**
   * Number of downloads counted by startDownload and not yet finished. Each decrement is clamped
   * at zero, and reaching zero triggers saveIfChanged and stopForeground.
   */
  private int activeTransfers;
  /**
   * Together with lastChangeTime this acts as a dirty flag. The cache counts as unsaved only while
   * the last change is strictly newer than the start of the last confirmed save.
   */
  private long lastSaveTime;
  /**
   * Set by statusRelay, setPlaybackPosition and the loader receiver whenever the map changes. It
   * stays 0 until the first change.
   */
  private long lastChangeTime;
  /** When the running save began: a change made after it is not in the saved file. */
  private long saveStartTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Each of the four receivers is created and registered once in onCreate, then unregistered and
   * cleared in onDestroy.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * When non-null, statusRelay forwards each status change to it after the local broadcast is
   * sent.
   */
  private AudioCacheApi.StatusListener externalListener;
  /**
   * Shared by all instances in the process. The ConcurrentHashMap is created on the first
   * registerMap call and is null before that, which getMap allows for.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Reports the result of a deletion made by the map itself. Success sends a DELETED broadcast,
   * and failure sends an ERROR broadcast whose message names the path.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean status) {
      if (status) {
        broadcastDeleted(key, path);
      } else {
        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
        }}};
  /**
   * Each status change on an attached map marks the cache as changed, so the next saveIfChanged
   * writes it. The key and the status's enum name are then broadcast as STATUS_CHANGE.
   */
  private AudioCacheApi.StatusListener statusRelay = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheItemState status) {
      lastChangeTime = System.currentTimeMillis();
      Intent localIntent = new Intent();
      localIntent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.STATUS_CHANGE");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.STATUS", status.name());
      localIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILE", key);
      localBroadcastManager.sendBroadcast(localIntent);
      if (externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }}};

	/**
	 * A map is built here so currentMap is non-null before onCreate. onCreate replaces it only if
	 * it is null or AudioCacheMap.EMPTY.
	 */
	public AudioCacheService() {
		super();
		currentMap = new AudioCacheMap(mapListener);
	}

  /**
   * Null or empty names are ignored. A null map removes the entry for that name, so
   * registerMap("a", null) unregisters "a". A non-null map replaces whatever map was stored under
   * the name.
   */
  public static void registerMap(String name, AudioCacheMap map) {
    if (name != null && name.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(name, map);
        } else {
          cacheMaps.remove(name);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, for an unknown name, and before anything has been
   * registered.
   */
  public static AudioCacheMap getMap(String name) {
    if (name != null && name.length() > 0 && cacheMaps!=null) {
      return cacheMaps.get(name);
    }
    return null;
  }

  /**
   * Reads the flag that markNotFound stores under "notfound_" plus the name in the private
   * "AudioCacheService" preferences. It is false for an empty name or a name never marked. The
   * name must not be null, because its length is read first.
   */
  static boolean wasNotFound(Context context, String name) {
    boolean found = false;
    if (name.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        found = prefs.getBoolean("notfound_" + name, false);
      }
    }
    return found;
  }

  /**
   * Sets the flag read by wasNotFound. apply updates the in-memory preferences at once and writes
   * to disk in the background, and nothing in this class ever clears the flag.
   */
  private static void markNotFound(Context context, String name) {
    if (name != null && name.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean("notfound_" + name, true);
          edit.apply();
        }
      }
    }
  }

  /**
   * With a change at 1000 and a confirmed save that started at 900, 1000 > 900 means there are
   * still unsaved changes. If that save had started at 1200, the result would be false. Both
   * fields start at 0, so a new service reports no changes.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Writes the current map under currentFilename. startSaver still drops the request if
   * currentFilename is empty or a save of that name is already running.
   */
  private void saveIfChanged() {
    if (!hasUnsavedChanges()) {
      return;
    }
    startSaver(currentFilename, currentMap);
  }

  /**
   * Saves the current map under the given name unconditionally, with no change check.
   */
  final void saveCache(String name) {
    startSaver(name, currentMap);
  }

  /**
   * Needs a non-empty name, a map, and no save of that same name in progress. A save under a
   * different name may start while another runs. savingFile then tracks only the newer one, so the
   * saver receiver ignores the older one's result. The map is registered under the name before the
   * saver starts, and saveStartTime is taken before the start so changes made during the save
   * remain unsaved.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      saverIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME", filename);
      savingFile = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * Ignores empty names and a name already loading. The outcome arrives later in
   * AudioCacheLoaderReceiver. Starting the pending file itself clears pendingFilename.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME", filename);
      loadingFile = filename;
      startService(loaderIntent);
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * Returns true when the URL is already pending, when the item is cached and its file exists, or
   * when a new download starts. Returns false when there is no map, the URL is empty, or no
   * connection is available. force skips the cache check and always downloads again.
   */
  public final boolean startDownload(String url, boolean force, boolean auto, PendingIntent intent) {
    if (isPending(url)) {
      return true;
    }
    if (currentMap == null || url == null || url.length() <= 0) {
      return false;
    }

    // An item marked cached whose file has gone falls through to a fresh download.
    if (!force && currentMap.isCached(url)) {
      String path = currentMap.getPath(url);
      if (new File(path).exists()) {
        currentMap.setStatus(url, CacheItem.CacheItemState.READY);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        return true;
      }
    }

    // Connectivity is checked only after the cache check, so cached items are still reported
    // without a network.
    if (!ConnectivityUtil.isAvailable()) {
      return false;
    }
    currentMap.setStatus(url, CacheItem.CacheItemState.QUEUED);
    (new File(currentMap.getDirectory())).mkdirs();
    // A new file name is set on the item before getPath is read, so TO_PATH points at the new
    // file.
    String filename = currentMap.createFilename(url);
    currentMap.setFilename(url, filename);
    Intent downloadIntent = new Intent(this, FileDownloader.class);
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI", url);
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH", currentMap.getPath(url));
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.ACCEPT_HEADER", "audio/*");
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY", auto);
    // Tags the download with the cache file that is current now. If another file becomes current
    // before it finishes, the DOWNLOADED handler passes the result to AudioCacheUpdater instead.
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUDIO_CACHE_FILENAME", currentFilename);
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TIMESTAMP", System.currentTimeMillis());
    if (intent != null) {
      downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY_INTENT", intent);
    }
    downloadIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.OVERWRITE", false);
    ArrayList<String> mimes = new ArrayList<>();
    mimes.add("text/html");
    downloadIntent.putStringArrayListExtra("com.calrovio.freeringtonemissionimpossible.extra.UNACCEPTABLE_MIME_TYPES", mimes);
    Notification notification = getNotificationBuilder().setContentText("").build();
    // One transfer is counted and the shared download notification is posted with empty text,
    // only for a download that really starts. Progress broadcasts fill in the text later.
    activeTransfers++;
    // Every download reuses the same notification id, so one shared notification is replaced
    // rather than stacked.
    startForeground(R.id.audio_download_notification, notification);
    startService(downloadIntent);
    // Until a terminal broadcast removes the URL, a repeat request for it returns true at the
    // isPending check without starting anything.
    addPendingUrl(url);
    return true;
  }

  /**
   * A plain request with no forced reload, no autoplay and no autoplay intent.
   */
  public final boolean queueDownload(String url) {
    return startDownload(url, false, false, null);
  }

  /**
   * If the file exists, FileDeleteTask deletes it in the background and the item is changed only
   * in the callback. Success clears the cached flag, sets READY and broadcasts DELETED. Failure
   * broadcasts an error naming the path. An empty path returns true with nothing changed.
   */
  public final boolean deleteItem(final String url) {
    // Returns false for an empty URL or an item not marked cached.
    if (currentMap != null && url != null && url.length() > 0 && currentMap.isCached(url)) {
      final String path = currentMap.getPath(url);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean deleted) {
              if (deleted) {
                currentMap.setCached(url, false);
                currentMap.setStatus(url, CacheItem.CacheItemState.READY);
                AudioCacheService.this.broadcastDeleted(url, path);
              } else {
                AudioCacheService.this.broadcastFileError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                } }});
          deleteTask.execute(path);
          return true;
        }
        // The file is already gone, so the item is reset at once and no DELETED broadcast is sent.
        currentMap.setCached(url, false);
        currentMap.setStatus(url, CacheItem.CacheItemState.READY);
      }
      return true;
    }
    return false;
  }

  /**
   * Like the accessors below it, this does nothing once onDestroy has cleared currentMap.
   */
  public final void setState(String name, CacheItem.CacheItemState cacheItemState) {
    if (currentMap != null) {
      currentMap.setStatus(name, cacheItemState);
    }
  }

  public final void setItemProgress(String name, int progress) {
    if (currentMap != null) {
      currentMap.setProgress(name, progress);
    }
  }

  public final void setCached(String name, boolean persisted) {
    if (currentMap != null) {
      currentMap.setCached(name, persisted);
    }
  }

  public final boolean contains(String name) {
    if (currentMap != null) {
      return currentMap.hasItem(name);
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() rather than null when there is no map.
   */
  public final CacheItem getItem(String name) {
    if (currentMap != null) {
      return currentMap.getItem(name);
    }
    return CacheItem.empty();
  }

  public final boolean isCached(String name) {
    if (currentMap != null) {
      return currentMap.isCached(name);
    }
    return false;
  }

  public final String getItemPath(String name) {
    if (currentMap != null) {
      return currentMap.getPath(name);
    }
    return "";
  }

  /** The path of a file of that name in the cache directory. */
  public final String getFilePath(String fileName) {
    // After onDestroy has cleared currentMap, the directory of AudioCacheMap.EMPTY is used, so a
    // path is still returned.
    return new File((currentMap != null ? currentMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
  }

  /** Keeps where playback of the address was left on its cache record. */
  public final void setPlaybackPosition(String url, int milliseconds) {
    if (currentMap != null && url != null && url.length() > 0) {
      currentMap.setPlaybackPosition(url, milliseconds);
      // Marked as changed here so the next saveIfChanged writes the position.
      lastChangeTime = System.currentTimeMillis();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast manager must exist before the receivers below are registered on it. On Android
    // O and later, the "audio_cache" channel must exist because getNotificationBuilder posts to
    // it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
      currentMap = new AudioCacheMap(mapListener);
    }
    // statusRelay is attached so status changes on this map are broadcast and mark the cache as
    // changed.
    currentMap.statusListener = statusRelay;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        // The downloader receiver handles all five FileDownloader actions; the filter below it is
        // built the same way for the saver.
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }}
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrovio.freeringtonemissionimpossible.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // No save is in progress at creation. loadingFile is reset in the same way below.
        savingFile = "";
      }}
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }}
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }}}

  @Override
  public void onDestroy() {
    // Receivers are removed first so no worker result is handled during teardown. savingFile is
    // reset before saveIfChanged, so a final save is not refused because of an earlier one. The
    // save runs while currentMap is still set, and startSaver registers the map in the static
    // registry.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The listeners are detached so a map kept in the registry no longer calls back into this
    // destroyed service.
    if (currentMap != null) {
      currentMap.statusListener = null;
      currentMap.deleteListener = null;
    }
    currentMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Expects a non-null intent that carries an action. Unknown actions, START and SET_ITEM do
    // nothing. START_NOT_STICKY asks the system not to recreate the service on its own after it is
    // killed.
    String action = intent.getAction();
    if (action.equals("com.calrovio.freeringtonemissionimpossible.AudioCache.action.START")) {
      // starting the service is all that is needed
    } else if (action.equals("com.calrovio.freeringtonemissionimpossible.AudioCache.action.SAVE_CACHE")) {
      String name = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
      // An empty or missing FILENAME falls back to currentFilename. If both are empty, startSaver
      // ignores the request.
      if ((name == null || name.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        name = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save is skipped when hasUnsavedChanges is false.
      boolean onlyIfChanged = intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(name);
      }
    } else if (action.equals("com.calrovio.freeringtonemissionimpossible.AudioCache.action.LOAD_CACHE")) {
      String name = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
      if ((name == null || name.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        name = currentFilename;
      }
      loadFile(name);
    } else if (action.equals("com.calrovio.freeringtonemissionimpossible.AudioCache.action.SET_ITEM")) {
      // not handled here
    } else if (action.equals("com.calrovio.freeringtonemissionimpossible.AudioCache.action.DOWNLOAD")) {
      // The OVERWRITE extra becomes startDownload's force flag.
      startDownload(intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI"),
        intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.OVERWRITE", false),
        intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY", false),
        intent.getParcelableExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.calrovio.freeringtonemissionimpossible.AudioCache.action.DELETE")) {
      deleteItem(intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when a client binds again.
    return true;
  }

  /**
   * If no map is registered under the name, a new empty map is made current, registered and loaded
   * from the file, and the loader receiver's LOADED later finishes the switch. Otherwise the
   * registered map gets this service's listeners. With mergeCurrent set, the old current map is
   * merged into it: switching from A to a registered B runs B.merge(A). currentFilename is set in
   * both cases.
   */
  final void switchToFile(String filename, boolean mergeCurrent) {
    AudioCacheMap map = getMap(filename);
    if (map == null) {
      currentMap = new AudioCacheMap(mapListener);
      currentMap.statusListener = statusRelay;
      registerMap(filename, currentMap);
      loadFile(filename);
    } else {
      map.deleteListener = mapListener;
      map.statusListener = statusRelay;
      if (mergeCurrent && currentMap != null && map != currentMap) {
        map.merge(currentMap);
      }
      currentMap = map;
    }
    currentFilename = filename;
  }

  /**
   * Creates the set on first use. A URL already present is kept once.
   */
  private void addPendingUrl(String url) {
    if (pendingUrls == null) {
      pendingUrls = new HashSet<>();
    }
    pendingUrls.add(url);
  }

  /**
   * False for a null URL and when the set is null.
   */
  final boolean isPending(String url) {
    return (pendingUrls != null && url != null && pendingUrls.contains(url));
  }

  /**
   * Built once and reused. Text and progress set by one update carry into later builds until they
   * are overwritten, which is why startDownload clears the text. setOngoing keeps the user from
   * swiping it away.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * This and the broadcast methods below it send AudioCache actions with CATEGORY_DEFAULT through
   * the local broadcast manager, so only this process receives them.
   */
  final void broadcastLoaded(String name) {
    Intent intent = new Intent();
    intent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String name) {
    Intent intent = new Intent();
    intent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME", name);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI", fromUri);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI", fromUri);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the same ERROR action as broadcastError but with a file and a message. broadcastError
   * sends an empty FILE and no message.
   */
  final void broadcastFileError(String file, String error) {
    Intent intent = new Intent();
    intent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * A downloader result counts as current if it carries currentFilename. Otherwise it is accepted
   * only when the current map already holds the URL. For example, a download started while "a" was
   * current becomes non-current after switchToFile("b"), unless "b" also holds that URL.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.AUDIO_CACHE_FILENAME");
      boolean potentiallyCurrentDownload = (filename != null && filename.equals(currentFilename));

      if ("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (potentiallyCurrentDownload || currentMap.hasItem(fromUri))) {
          String path = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH");
          // Only the pending set changes here. The transfer count rises only in startDownload, and
          // the decrement on completion is clamped at zero.
          currentMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
          addPendingUrl(fromUri);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI", fromUri);
          broadcastIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0 && (potentiallyCurrentDownload || currentMap.hasItem(fromUri))) {
          String path = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH");
          // The item is marked cached before DOWNLOADED is set, so a listener reacting to that
          // status already sees it cached.
          currentMap.setCached(fromUri, true);
          currentMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

          // A PendingIntent whose target was cancelled throws CanceledException on send, and this
          // is ignored.
          if (intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                }}}
          // Taken before the URL is removed from the set, since afterwards isPending would always
          // be false.
          boolean wasPending = potentiallyCurrentDownload || isPending(fromUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          broadcastDownloaded(fromUri, path);
          if (wasPending) {
            activeTransfers--;
            // The last transfer has ended, so changes are saved and stopForeground(true) removes
            // the download notification.
            if (activeTransfers <= 0) {
              activeTransfers = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        // downloads for another cache file are recorded in that file by the updater
        if (!potentiallyCurrentDownload) {
          String path = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH");
          // Needs a non-empty cache file name, URL and path. All downloader extras are copied and
          // then the updater's own keys are set. A URL that is also in the current map runs both
          // branches: the current map is updated and the updater records the result in the other
          // file.
          if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
            Intent updaterIntent = new Intent("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.KEY", fromUri);
            updaterIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (potentiallyCurrentDownload || currentMap.hasItem(fromUri))) {
          // The values are longs cast to int, so sizes above Integer.MAX_VALUE wrap. With no
          // TOTAL_BYTES the call is setProgress(0, 0, false), which shows no bar.
          long progressBytes = intent.getLongExtra("com.calrovio.freeringtonemissionimpossible.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.calrovio.freeringtonemissionimpossible.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.TO_PATH");
          String filePart = "";
          if (path != null) {
            filePart = path;
            // Keeps only the last path segment, so "/x/y/song.mp3" shows as "song.mp3". A
            // backslash is looked for only when there is no slash, and a path with neither is
            // shown whole.
            int i = filePart.lastIndexOf('/');
            if (i < 0) {
              i = filePart.lastIndexOf('\\');
            }
            if (i >= 0) {
              filePart = filePart.substring(i+1);
            }}
          Notification notification = getNotificationBuilder()
            .setContentText(filePart)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();
          // Uses the same id as startForeground, so the foreground notification is updated in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (potentiallyCurrentDownload || currentMap.hasItem(fromUri))) {
          // A matched item is marked CANCELLED. Bookkeeping follows only for downloads that were
          // current or pending.
          currentMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
          if (potentiallyCurrentDownload || isPending(fromUri)) {
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeTransfers--;
            if (activeTransfers <= 0) {
              activeTransfers = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (potentiallyCurrentDownload || currentMap.hasItem(fromUri))) {
          // A non-empty ERROR_MESSAGE is sent with the URL. Otherwise the generic error with an
          // empty FILE is sent.
          currentMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
          String error = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            broadcastFileError(fromUri, error);
          } else {
            broadcastError();
          }
          if (potentiallyCurrentDownload || isPending(fromUri)) {
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeTransfers--;
            if (activeTransfers <= 0) {
              activeTransfers = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Only a result carrying the name in savingFile counts. Every outcome clears savingFile and then
   * loads any pendingFilename. Only SAVED updates lastSaveTime, so after a cancelled or failed
   * save the cache still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // The save's start time is used, not the current time. If a save starts at 1000, a
          // change comes at 1500 and SAVED arrives at 2000, lastSaveTime is 1000 and the cache
          // stays unsaved.
          lastSaveTime = saveStartTime;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.calrovio.freeringtonemissionimpossible.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          savingFile = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // With MERGE_AND_DELETE, a loaded file other than the current one is merged into this
      // service's cache and retired. Without it, only a load of currentFilename is acted on, and
      // loads of other names are ignored.
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String name = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        if (name != null && name.length() > 0) {
          if (intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.MERGE_AND_DELETE", false)) {
            boolean merged = false;
            if (name != null && name.length() > 0 && !name.equals(currentFilename)) {
              AudioCacheMap map = getMap(name);
              if (map != null) {
                map.deleteListener = mapListener;
                map.statusListener = statusRelay;
                // For example, with current file "main" and loaded file "old", the "old" map
                // absorbs the items of the "main" map and then becomes the current map.
                if (map != currentMap && currentMap != null) {
                  map.merge(currentMap);
                }
                currentMap = map;
                // It is registered under the current name, so a lookup or save by currentFilename
                // finds the merged map.
                registerMap(currentFilename, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the retired file is deleted from.
                File file = getFileStreamPath(name);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean flag) {
                      // the merged file's deletion result is not used
                    } });
                  fileDeleteTask.execute(path);
                }
                // Marked so wasNotFound reports the name afterwards, and its registry entry is
                // dropped.
                markNotFound(AudioCacheService.this, name);
                if (cacheMaps != null) {
                  cacheMaps.remove(name);
                }
                merged = true;
              }
            }
            if (merged) {
              // Marked as changed so the merged items are written on the next save.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(name);
            }
          } else if (name.equals(currentFilename)) {
            // switchToFile with merging folds the items gathered in the old current map into the
            // loaded map and makes the loaded map current.
            switchToFile(name, true);
            if (name.equals(pendingFilename)) {
              pendingFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(name);
            loadingFile = "";
          }}}
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String name = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        // Only a cancellation of the load in progress is reported.
        if (name != null && name.equals(loadingFile)) {
          broadcastCancelled(name);
          loadingFile = "";
        }
      }
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String name = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        // In merge mode a missing file is just recorded for wasNotFound. Otherwise a missing file
        // is reported as an error only for the load in progress.
        if (intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, name);
        } else if (name != null && name.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }}
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.FILENAME");
        // Errors during a merge load are ignored. Other errors are reported only for the load in
        // progress.
        if (!intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.MERGE_AND_DELETE", false) && name != null && name.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }}}}

  /**
   * Handles the result of AudioCacheUpdater recording a download in a cache file that is not
   * current; currentMap is not touched. SAVED does the same autoplay, pending and DOWNLOADED steps
   * as the downloader's DOWNLOADED. CANCELLED and ERROR only release a pending URL and its
   * transfer, and broadcast nothing.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.PATH");
          if (intent.getBooleanExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrovio.freeringtonemissionimpossible.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
                }}}
          // Read before removal, because the transfer count falls only for a URL this service was
          // tracking.
          boolean wasPending = isPending(key);
          if (wasPending) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
          }
          broadcastDownloaded(key, path);
          if (wasPending) {
            activeTransfers--;
            if (activeTransfers <= 0) {
              activeTransfers = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeTransfers--;
            if (activeTransfers <= 0) {
              activeTransfers = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.calrovio.freeringtonemissionimpossible.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.calrovio.freeringtonemissionimpossible.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeTransfers--;
            if (activeTransfers <= 0) {
              activeTransfers = 0;
              saveIfChanged();
              stopForeground(true);
            }}}}}}
}
