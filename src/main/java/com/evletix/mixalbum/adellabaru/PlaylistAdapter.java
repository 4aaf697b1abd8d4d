/*
 * Binds a Playlist's items to RecyclerView rows and builds each row's long-press menu. Binding
 * fills the title, a description that collapses when empty, a play or pause icon that only the
 * list's current row can show, and a cache label looked up by the item's uri. RowHolder sends taps
 * and long presses back through its adapter position. For a long press, the
 * ItemContextMenuListener adds its entries first and the adapter then appends its own, all keyed
 * by that same index. setPlaylist swaps the data and redraws the list.
 */
package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, whether the row is the one playing or paused, and its
 * cache state. A tap reports the row to the ItemClickListener; a long press lets the
 * ItemContextMenuListener fill the row menu, then adds the cache and playback entries (groups 11 to
 * 19, item id = row index) that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter has no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list is not compared with the old one.
        notifyDataSetChanged();
    }

    /**
     * The row's item, null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's parameters apply, but the view is not attached
        // to it, since RecyclerView adds rows itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The position is below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A null or empty description makes the view GONE, so the row closes up instead of keeping
        // a blank line.
        boolean described = item.description != null && item.description.length() > 0;
        holder.description.setText(described ? item.description : "");
        holder.description.setVisibility(described ? View.VISIBLE : View.GONE);

        // Preparing shows the play icon as well. Visibility is set on every bind, so a recycled
        // row that showed the icon hides it again once it is not the current row; INVISIBLE keeps
        // the icon's space so titles stay aligned.
        AudioService.State state = playerState(position);
        if (state == AudioService.State.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
        } else if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
        }
        holder.state.setVisibility(state == null || state == AudioService.State.Stopped
                ? View.INVISIBLE : View.VISIBLE);

        // A result of 0 means no label, and the view is then GONE.
        int cacheText = cacheStatusText(cacheItem(item.uri));
        holder.cache.setText(cacheText != 0 ? holder.cache.getContext().getString(cacheText) : "");
        holder.cache.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The player's state when the row is the list's current one, else null.
     */
    private AudioService.State playerState(int index) {
        // Only the current row gets a state; every other row gets null, which binding treats as no
        // icon and the menu treats as not playing.
        return playlist != null && playlist.isCurrent(index) ? playlist.playerState : null;
    }

    private static CacheItem cacheItem(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // When no map is loaded for the player's cache file this falls back to CacheItem.empty(),
        // so callers can read its fields without checking for a map.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    private static boolean isCached(CacheItem cacheItem) {
        // A pinned item counts as cached whatever its status.
        return cacheItem.pinned || cacheItem.status == CacheItem.CacheStatus.DOWNLOADED;
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Cached is tested first, so a pinned item with status QUEUED reads as downloaded. A result of
     * 0 is no valid resource id and means show nothing.
     */
    private static int cacheStatusText(CacheItem cacheItem) {
        if (isCached(cacheItem)) {
            return R.string.cache_status_downloaded;
        } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
            return R.string.cache_status_queued;
        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            return R.string.cache_status_downloading;
        } else if (cacheItem.status == CacheItem.CacheStatus.ERROR) {
            return R.string.cache_status_error;
        }
        return 0;
    }

    /**
     * Adds the row's cache entries (download and play 11, download 12, cancel download 13, remove
     * from cache 19; none for a live stream) and its playback entries (play 14, resume 15, pause 16,
     * stop 17, reset position 18 when the row plays or has a stored position).
     */
    private void addRowEntries(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item.uri);
        // Cache entries need a source that is not live. Only one branch applies: a cached row
        // offers removal (19), a queued or downloading row offers cancel (13), and any other row
        // offers both download entries (11 and 12).
        if (item.hasSource() && !item.source.isLive()) {
            if (isCached(cacheItem)) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
            } else if (isDownloading(cacheItem)) {
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        AudioService.State state = playerState(index);
        // Preparing counts as playing, so it is offered Pause rather than Play.
        boolean playing = state == AudioService.State.Playing || state == AudioService.State.Preparing;
        boolean paused = state == AudioService.State.Paused;
        // Exactly one of resume 15, play 14 or pause 16 is added. For example, a row that is not
        // current has a null state, so it gets Play only, plus reset 18 if its progress is above
        // 0.
        if (paused) {
            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Kept non-static so it can reach the adapter's listeners and addRowEntries.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cache;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            cache = (TextView) row.findViewById(R.id.row_cache);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is passed on unchanged, including RecyclerView.NO_POSITION (-1) while
            // the row is being laid out again.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The listener's entries come first; the adapter's entries follow with the same index
            // as item id.
            menuListener.onCreateItemContextMenu(menu, index);
            addRowEntries(menu, index);
        }
    }
}
