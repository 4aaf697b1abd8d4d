/*
 * Runs as an Android service that owns the audio cache map in use, starts the download, save and
 * load services, and turns their local broadcasts into cache status changes and its own AudioCache
 * broadcasts. Requests arrive as start intents handled in onStartCommand, or through the
 * ServiceBinder returned from onBind. Each map is keyed by a cache filename. A static registry
 * holds maps by that name for the saver and the loader, and currentFilename names the map held in
 * cache. A count of active downloads keeps the service in the foreground with a progress
 * notification; when the count reaches zero, any unsaved change is saved and the foreground state
 * is dropped. Status changes stamp lastModified and confirmed saves stamp lastSaved, and comparing
 * the two decides whether a save is needed.
 */
package com.evletix.mixalbum.adellabaru;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes, so they read and write this service's fields directly. They are
 * registered with the local broadcast manager in onCreate and removed in onDestroy.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {

	/**
	 * Each holds the name of the cache file whose load or save is in flight. startLoader and
	 * startSaver skip a second request for the same name, the receivers ignore results for any
	 * other name, and they reset it to an empty string when the matching result arrives.
	 */
	private String loadingFilename, savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs with a download in flight. The field goes back to null rather than staying empty once
     * the last URI is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock stamps. The map counts as dirty while lastModified is later than lastSaved.
     * Example: a status change at 1000 ms with the last confirmed save at 900 ms leaves it dirty
     * until the next SAVED broadcast from the saver.
     */
    private long lastModified, lastSaved;

	private CacheServiceHolder.StatusListener listener;

	/**
	 * Assigned in onCreate. Every broadcast this service sends and every receiver it registers
	 * goes through it, so the traffic stays inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

    /**
     * Name under which cache is registered. It stays empty until selectCache or switchCache picks
     * one, and it is also written into each download and cancel intent.
     */
    private String currentFilename = "";

    /**
     * A load waiting on a save. Each saver result starts the loader for it and clears it, and
     * startLoader clears it when it loads that name itself.
     */
    private String queuedFilename = "";

    /**
     * Given to each map that becomes current. Deletions the map reports are turned into DELETED,
     * or into an ERROR whose localized message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

	/**
	 * The map in use. onCreate attaches statusListener to it, and onDestroy detaches both
	 * callbacks and sets it to null, which is why the public methods check for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Downloads counted toward the foreground notification. The count rises when a download starts
     * or is first seen, falls on its final result, and is clamped at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates edit the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Saves the map in use under currentFilename only when it is dirty. It runs when the download
     * count drains to zero and in onDestroy.
     */
    private void persistIfChanged() {
		if (isDirty()) {
			startSaver(currentFilename, cache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * A null or empty name, or a null map, is ignored. A save already running under the same name
	 * suppresses a new one, so a request made before its SAVED, CANCELLED or ERROR broadcast is
	 * dropped, not queued. The intent carries only the filename, so the map is first put in the
	 * static registry under that name. ContextCompat.startForegroundService uses
	 * startForegroundService on Android O and later and startService before that.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(savingFilename)) {
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.putCacheMap(filename, cache);
					saveIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME", filename);
					savingFilename = filename;
					ContextCompat.startForegroundService(this, saveIntent);
				}
			}
		}
	}

	/**
	 * Starts AudioCacheLoader unless a load for the same name is already running. loadingFilename
	 * is set before any result can arrive, and the loader receiver relies on it to match
	 * CANCELLED, FILE_NOT_FOUND and ERROR to this request.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loadIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
			}
		}
	}

	/**
	 * Static, so it outlives any single service instance. It is created lazily on the first put,
	 * and getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry instead of storing null, which ConcurrentHashMap would reject.
	 * A null or empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is stored under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (cacheMaps != null) {
					return cacheMaps.get(filename);
				}
			}
		}
		return null;
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; its LOADED result then
	 * folds the map in use into that file's map and deletes the file. Names flagged as not found
	 * and the current name are skipped. An empty name returns at once, and a null name throws on
	 * length().
	 */
	public final void mergeCacheFile(String filename) {
		if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // The flag is written by markNotFound, so a file that was reported missing is not
                // requested for merging again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
			if (!notFound && !filename.equals(currentFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME", filename);
				loadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * With no map registered for the file, the map in use (with merge set) or an empty map takes
	 * its place at once and the loader fills it later. The LOADED broadcast then calls back here
	 * with merge set to true. With merge set, entries of the map in use are merged into the target
	 * before it becomes current.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
            // Without merge, or with no map in use, a fresh empty map becomes current. With merge,
            // the map in use is kept and registered under the new name as well.
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(deleteListener);
            }
			this.cache.statusListener = statusListener;
			// Registered before the loader starts. When LOADED arrives for this name, switchCache
			// runs again with merge set and adopts whatever map is registered under the name at
			// that point.
			putCacheMap(filename, this.cache);
			startLoader(filename);
		}
		else {
			// Both callbacks are attached to the registered map so that its status changes and
			// deletions reach this service.
			cache.deleteCallback = deleteListener;
			cache.statusListener = statusListener;
			if (merge) {
				if (this.cache != null) {
					if (cache != this.cache) {
						// The map in use is merged into the target, not the other way round. The
						// identity check stops a map from being merged into itself.
						cache.mergeFrom(this.cache);
					}
				}
			}
			this.cache = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Makes filename the current map; an empty name is ignored and the current name is a no-op. If
	 * no name was current yet, the map in use is merged into the new one, so entries made before
	 * any selection are kept. Otherwise the old map is re-registered and saved under its old name,
	 * then replaced without merging. Example: with "a" current, selecting "b" saves "a", then
	 * takes "b" from the registry or loads it into a fresh map. With cache null, it switches at
	 * once without saving.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				putCacheMap(currentFilename, cache);
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	private boolean isDirty() {
		return lastModified > lastSaved;
	}

    /**
     * ArraySet has set semantics, so adding a URI twice leaves a single entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri) {
        boolean isPending = false;
        if (pendingDownloads != null) {
            if (uri != null) {
                isPending = pendingDownloads.contains(uri);
            }
        }
        return isPending;
    }

    /**
     * Same as startDownload with no overwrite and no autoplay. It returns true when the file is
     * already cached, already pending, or a download was started.
     */
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Built on the application context for the audio_cache channel. Later callers change only the
     * text and progress; setOnlyAlertOnce keeps repeated updates from alerting again, and
     * setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AudioCacheService.NOTIFICATION_CHANNEL_AUDIO_CACHE)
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
     * Returns true when the URI is already pending, when it is cached with its file still present
     * and force is off, or when a new FileDownloader request was started. It returns false for a
     * null or empty URI, when no map is in use, or when caching is disabled. A cached entry whose
     * file has gone falls through to a fresh download.
     */
    public final boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the other guards; isPendingDownload returns false for a null URI.
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            if (!force) {
                if (cache.isCached(uri)) {
                    String toPath = cache.getPath(uri);
                    File cachedFile = new File(toPath);
                    // The file is present, so the item is marked READY and ALREADY_IN_CACHE is
                    // sent with its path. When asked, the autoplay intent fires at once, and a
                    // cancelled PendingIntent is ignored.
                    if (cachedFile.exists()) {
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", uri);
                        intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
            }
            // With caching disabled, nothing is marked and the method ends up returning false.
            if (CachePreferences.isCacheEnabled()) {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory, along with any missing parents, before a path
                // inside it is given to the downloader.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // createPath picks the target path and setPath records it; the intent below reads
                // the path back from the map.
                String toPath = cache.createPath(uri);
                cache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", uri);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each broadcast
                // with currentFilename to decide whether a download belongs to the map in use.
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.OVERWRITE", false);
                ArrayList<String> blackList = new ArrayList<>();
                blackList.add("text/html");
                intent.putStringArrayListExtra("com.evletix.mixalbum.adellabaru.extra.UNACCEPTABLE_MIME_TYPES", blackList);
                Notification initialNotification = getNotificationBuilder()
                        .setContentText("").build();
                // The count rises and startForeground runs before the downloader starts, so the
                // service is in the foreground while the work runs. Each start reposts the
                // notification under the same id.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, initialNotification);
                startService(intent);

                // Marked pending last. Any later call for this URI returns true at the top without
                // starting another download.
                addPendingDownload(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The CANCEL action goes to FileDownloader,
     * and the status and count are updated when its CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.evletix.mixalbum.adellabaru.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", uri);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the URI is cached in the map in use, before the
     * background delete has finished. The outcome arrives later as DELETED or ERROR. If the file
     * is already missing, the item is unpinned and set READY at once with no broadcast. An empty
     * path still returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean deleted = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (CachePreferences.isCacheEnabled()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The listener runs once the delete of the path has finished. On
                            // success it unpins the item, sets it READY and sends DELETED; on
                            // failure it sends an ERROR naming the path.
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cache.setPinned(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            cache.setPinned(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    deleted = true;
                }
            }
        }
        return deleted;
    }

	/**
	 * Attached to each map that becomes current. Every status change stamps lastModified, which
	 * makes the map dirty, then sends STATUS_CHANGE with the status name and URI, and passes the
	 * change on to listener when one is set.
	 */
	private CacheServiceHolder.StatusListener statusListener = new CacheServiceHolder.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
			lastModified = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evletix.mixalbum.adellabaru.extra.STATUS", status.name());
			intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Without a map in use this returns CacheItem.empty(), not null.
	 */
	public final CacheItem getCacheItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		else {
			return CacheItem.empty();
		}
	}

	/**
	 * These accessors return false or do nothing when no map is in use, as after onDestroy.
	 */
	public final boolean isTracked(String uri) {
		return cache != null && cache.isTracked(uri);
	}

	public final boolean isCached(String uri) {
		return cache != null && cache.isCached(uri);
	}

	public final void setPinned(String uri, boolean pinned) {
		if (cache != null) {
			cache.setPinned(uri, pinned);
		}
	}

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

	/**
	 * Without a map in use this returns an empty string, not null.
	 */
	public final String getCachePath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		else {
			return "";
		}
	}

	/**
	 * Channel id shared by onCreate, which creates the channel, and by the download notification
	 * builder.
	 */
	static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

	/**
	 * Sets up the broadcast manager, the notification channel, the map's status listener and four
	 * receivers. Each receiver is registered only if it is not yet present, and registering the
	 * saver and loader receivers resets their in-flight names to empty.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26, so older versions skip creating it. The
		// channel has low importance and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO_CACHE,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A null map, or the shared EMPTY map, is replaced by a fresh one, so the listener below
		// is never attached to the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

	}

	/**
	 * Dispatches on the action of the start intent. START_NOT_STICKY means the system does not
	 * recreate the service after killing it, unless new start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only start the service and change nothing else.
		if (action.equals("com.evletix.mixalbum.adellabaru.AudioCache.action.START")) {
		}
		else if (action.equals("com.evletix.mixalbum.adellabaru.AudioCache.action.SAVE_CACHE")) {
			// SAVE_CACHE falls back to the current name when FILENAME is absent or empty. With
			// ONLY_IF_CHANGED set, it saves only a dirty map. The map saved is always the one in
			// use, whatever name is given.
			String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null) {
					if (currentFilename.length() > 0) {
						filename = currentFilename;
					}
				}
			}
			boolean changedOnly = intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.ONLY_IF_CHANGED", false);
			if (!changedOnly || isDirty()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.evletix.mixalbum.adellabaru.AudioCache.action.LOAD_CACHE")) {
			// LOAD_CACHE uses the same fallback; startLoader ignores a name that is still null or
			// empty.
			String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null) {
					if (currentFilename.length() > 0) {
						filename = currentFilename;
					}
				}
			}
			startLoader(filename);
		}
		else if (action.equals("com.evletix.mixalbum.adellabaru.AudioCache.action.SET_ITEM")) {

		}
        else if (action.equals("com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
            // The OVERWRITE extra becomes startDownload's force flag.
            startDownload(uri,
                    intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.evletix.mixalbum.adellabaru.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
            deleteCachedFile(uri);
        }
		return START_NOT_STICKY;
	}

    /**
     * Handles FileDownloader broadcasts. A broadcast belongs to this map when its cache filename
     * equals currentFilename, or when the map already tracks the URI; other broadcasts are
     * ignored. The exception is DOWNLOADED for another cache file, which is passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache filename, so the map's tracking of the URI
            // decides alone.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.isTracked(uri))) {
                    String path = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Also records and counts downloads that FileDownloader started without a
                    // request from this service.
                    if (!isPendingDownload(uri)) {
                        activeDownloads++;
                    }
                    addPendingDownload(uri);
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadIntent);
                }
            }
            if ("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (current || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH");
                        cache.setPinned(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // A download for another cache file is finished by AudioCacheUpdaterReceiver
                        // once the updater below has recorded it there.
                        if (current || cacheFilename == null || cacheFilename.isEmpty()) {
                            if (intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false)) {
                                PendingIntent autoplayIntent = intent.getParcelableExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                            // Decided before the URI is removed from the pending set, since the
                            // check needs it. A download for the map in use counts even if it was
                            // never recorded as pending.
                            boolean currentIsPending = current || isPendingDownload(uri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // When the last counted download ends, the count is clamped at zero, a
                            // dirty map is saved, and the notification is removed with the
                            // foreground state. Example: with two downloads counted, the first
                            // DOWNLOADED leaves 1 and keeps the foreground state; the second
                            // leaves 0 and triggers the save.
                            broadcastDownloaded(uri, path);
                            if (currentIsPending) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    persistIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                    if (!current) {
                        // Downloaded into another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updateIntent = new Intent("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every extra of the downloader broadcast, AUTOPLAY
                                        // and AUTOPLAY_INTENT included, then sets the cache
                                        // filename, KEY and PATH for the updater.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    updateIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.KEY", uri);
                                    updateIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PATH", path);
                                    // The updater's SAVED, CANCELLED or ERROR broadcast is handled
                                    // by AudioCacheUpdaterReceiver, which does the pending and
                                    // count bookkeeping for this URI.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.isTracked(uri))) {
                    // Both byte counts default to 0 when the broadcast lacks them. They are
                    // narrowed to int for setProgress, which holds them up to 2147483647 bytes.
                    long currentBytes = intent.getLongExtra("com.evletix.mixalbum.adellabaru.extra.PROGRESS_BYTES", 0L),
                            totalBytes = intent.getLongExtra("com.evletix.mixalbum.adellabaru.extra.TOTAL_BYTES", 0L);
                    String filename = "";
                    String path = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH");
                    if (path != null) {
                        // Shows the last path segment, split on '/' or else on '\'. Example:
                        // "/music/x/song.mp3" gives "song.mp3"; a path with no separator is shown
                        // whole, and a null path leaves the text empty.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = path.substring(slash + 1);
                        }
                        else {
                            filename = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) currentBytes, false).build();
                    // Posted with notify under the same id that startForeground used, so it
                    // updates the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Marks the item CANCELLED. A counted download then leaves the pending set and lowers
            // the count, and the same drain step as in DOWNLOADED runs at zero.
            if ("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (current || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Marks the item ERROR and forwards the downloader's message with the URI. Without a
            // message it sends a bare error with an empty FILE. The pending and count bookkeeping
            // matches CANCELLED.
            if ("com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (current || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Only results for the save in flight count. SAVED stamps lastSaved, which clears the dirty
	 * state, and relays SAVED. Every outcome frees savingFilename and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaved = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveIntent);
					savingFilename = "";
					if (queuedFilename != null) {
						if (queuedFilename.length() > 0) {
							startLoader(queuedFilename);
							queuedFilename = "";
						}
					}
				}
			}
			else if ("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null) {
						if (queuedFilename.length() > 0) {
							startLoader(queuedFilename);
							queuedFilename = "";
						}
					}
				}
			}
			else if ("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null) {
						if (queuedFilename.length() > 0) {
							startLoader(queuedFilename);
							queuedFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Flags a cache file as missing in the AudioCacheService preferences, under the same key that
	 * mergeCacheFile reads. apply writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * For a merge load, the loaded map takes over: the map in use is merged into it, it becomes
	 * current under currentFilename, the source file is deleted and flagged not found, and its
	 * registry entry is removed. A plain load for currentFilename adopts the registered map
	 * through switchCache with merge set. A plain load for any other name only clears
	 * loadingFilename if it matches.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (filename != null) {
							if (filename.length() > 0) {
								if (!filename.equals(currentFilename)) {
									//Merge cache file filename into cache
									AudioCacheMap otherCache = getCacheMap(filename);
									if (otherCache != null) {
										otherCache.deleteCallback = deleteListener;
										otherCache.statusListener = statusListener;
										if (otherCache != cache) {
											if (cache != null) {
												otherCache.mergeFrom(cache);
											}
										}
										// Example: with "main" current and a merge of "old", the
										// entries of "main" go into the "old" map. That map is
										// then stored under "main" and becomes cache, while "old"
										// is deleted on disk and dropped from the registry.
										cache = otherCache;
										putCacheMap(currentFilename, cache);
										// getFileStreamPath resolves the name inside the app's
										// private files directory.
										File file = getFileStreamPath(filename);
										final String path = file.getAbsolutePath();
										if (file.exists()) {
											FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
												@Override
												public void onDeleted(boolean deleted) {
													// The result of deleting the merged file is ignored
												}
											});
											deleteTask.execute(path);
										}
										markNotFound(AudioCacheService.this, filename);
										if (cacheMaps != null) {
											cacheMaps.remove(filename);
										}
										merged = true;
									}
								}
							}
						}
						// The map is stamped dirty and LOADED is relayed only when a merge
						// happened. A merge for the current name, or one with no registered map,
						// changes nothing and sends nothing.
						if (merged) {
							lastModified = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
                    else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
			}
			else if ("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
				// For a merge load, the missing file is flagged so mergeCacheFile skips it later.
				// For the plain load in flight, an error is broadcast instead.
				if (intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME");
				// Errors from merge loads are ignored; only the plain load in flight reports one.
				if (!intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

    /**
     * Finishes downloads that AudioCacheUpdater recorded in another cache file. SAVED fires
     * autoplay if requested and relays DOWNLOADED; when the URI was pending, it also leaves the
     * set and lowers the count. CANCELLED and ERROR do only that bookkeeping and send no
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.PATH");
                    if (intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        // isPendingDownload returned true, so pendingDownloads is non-null here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Unregisters the receivers, saves a dirty map, then detaches the callbacks and drops the map.
	 * The save comes before cache is cleared because startSaver needs the map. The saver receiver
	 * is already unregistered by then, so this service does not see that save's result.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		persistIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT, as the filters in onCreate do for the
	 * downloader, saver, loader and updater broadcasts.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", uri);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", uri);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no message, for failures not tied to one URI.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with a message and the URI it concerns.
	 */
	final void broadcastErrorFor(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}
}
