/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from a given layout. Each bind reads the
 * playlist's current index and playback state, and the shared download cache that
 * AudioCacheService holds under "audio_cache.dat". The same cacheState rule picks both the row's
 * state label and its download menu entries. setPlaylist swaps the data and redraws every row.
 */
package com.evdenix.lagublackpinkoffline;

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
 * The rows of an audio screen's playlist: title, description, a mark for the track being played
 * and the track's download state. A tap plays the row; its context menu holds the screen's entries,
 * then those for the row's playback and download state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /** Builds a row's context menu; the item ids are the row's position. */
    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int layoutRes;
    /**
     * Indexed by CacheItem.CacheState ordinal, so the array must hold one name per enum constant,
     * in the enum's order.
     */
    private final String[] cacheStateNames;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
            Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
        this.cacheStateNames = context.getResources().getStringArray(R.array.cache_state_names);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A non-null state means the row is the current track; every other row shows no playback
        // mark.
        AudioService.PlaybackState state = playlist.isCurrentTrack(position) ? playlist.playbackState : null;
        // The pause icon shows only while paused and the play icon otherwise. Since only Playing
        // and Paused make the mark visible, Preparing and Stopped hide it.
        holder.playState.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        holder.playState.setVisibility(state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused ? View.VISIBLE : View.INVISIBLE);
        holder.cacheState.setText(cacheStateNames[cacheState(item).ordinal()]);
    }

    /**
     * The track's state in the shared download cache. A pinned track that is not queued or
     * downloading is downloaded, whatever its playback state; an unpinned one is not.
     */
    private static CacheItem.CacheState cacheState(AudioItem item) {
        // This is the same tag AudioService plays downloads from, so the list and the player see
        // one cache.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.contains(item.url))
            return CacheItem.CacheState.NONE;
        CacheItem cached = cache.getItem(item.url);
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
            return cached.state;
        if (cached.pinned)
            return CacheItem.CacheState.DOWNLOADED;
        // An unpinned DOWNLOADED entry shows as NONE, so it offers download again. Other states
        // such as ERROR or CANCELLED pass through unchanged. For example, DOWNLOADED with pinned
        // false gives NONE, and ERROR with pinned true gives DOWNLOADED.
        return cached.state == CacheItem.CacheState.DOWNLOADED ? CacheItem.CacheState.NONE : cached.state;
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final TextView cacheState;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playState = (ImageView) itemView.findViewById(R.id.row_play_state);
            cacheState = (TextView) itemView.findViewById(R.id.row_cache_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's own entries are added first, so they sit above the row's playback and
            // download entries.
            menuListener.onCreateItemMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null)
                return;
            // Group ids 14 to 18 name the action and the item id is the row's position. A track
            // that is not current, or any track while stopped, gets only Play.
            if (!playlist.isCurrentTrack(position) || playlist.playbackState == AudioService.PlaybackState.Stopped)
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            else {
                if (playlist.playbackState == AudioService.PlaybackState.Paused)
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                else
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            }
            // The download entries follow the same state shown in the row's label, so the menu and
            // the label always agree.
            if (item.isDownloadable() && !item.kind.isLive()) {
                switch (cacheState(item)) {
                    case QUEUED:
                    case DOWNLOADING:
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        break;
                    case DOWNLOADED:
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                        break;
                    default:
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        break;
                }
            }
        }
    }
}
