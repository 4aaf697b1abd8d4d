package com.evletix.mixalbum.adellabaru;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file: track uri -> CacheItem. The service, the loader, saver and
 * updater threads and the screens' sync tasks all use it, so every access holds its lock. A map is
 * saved as a serialized HashMap of its items.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * A single shared instance, so its entries are seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheServiceHolder.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        // Starts with no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // The stream must hold a map as writeTo writes it. The cast is unchecked, so the
            // entries' types are not verified here.
            map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException e) {
            // A class missing at read time is reported as an I/O failure.
            throw new IOException(e);
        }
        return map;
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        // The stream is flushed, not closed. The caller owns out and closes it.
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(items);
        objects.flush();
    }

    /**
     * Entries of the other map (the one in use) replace these, except that an entry recording a
     * kept file is not replaced by one that records none.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The copy is made under other's lock and merged under this one. The two locks are never
        // held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // If mine is pinned and theirs is not, mine is kept. Every other pairing takes
                // theirs. Keys found only in this map stay as they are.
                if (mine == null || !mine.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked uri yields a fresh empty item, not null, and the map does not gain an
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).fileName;
    }

    String getDirectory() {
        // All downloads live under files/audio_cache. This method does not create the folder.
        return new File(CachePreferences.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Each download gets a file of its own, so a new download never meets an old file.
     */
    String createPath(String uri) {
        // The uri plays no part in the name.
        return new File(getDirectory(), UUID.randomUUID().toString()).getAbsolutePath();
    }

    /**
     * The file of the entry's previous download, if another, is deleted and reported to
     * deleteCallback.
     */
    void setPath(String uri, String path) {
        String oldPath;
        synchronized (this) {
            // The swap happens under the lock. The file is deleted outside it, so disk work does
            // not block other users of the map.
            CacheItem item = obtain(uri);
            oldPath = item.fileName;
            item.fileName = path;
        }
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
            // A failed delete is still reported, with success false.
            boolean deleted = oldFile.delete();
            // Read into a local once, so a field cleared between the check and the call cannot
            // cause a NullPointerException.
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(uri, oldPath, deleted);
            }
        }
    }

    /**
     * Creates the entry when the uri is untracked. A change is reported to statusListener.
     */
    void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            // An unchanged status returns without notifying, so listeners see only real changes.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Read into a local once, so a field cleared between the check and the call cannot cause a
        // NullPointerException.
        CacheServiceHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    /**
     * Stores the playback position to resume the track at.
     */
    synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * The caller must hold this map's lock. Every caller here is synchronized or inside
     * synchronized (this).
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
