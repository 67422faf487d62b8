/*
 * Adapts a Playlist to RecyclerView rows and reads each row's cache state from a CacheSource. Each
 * holder gets its tap and context-menu listeners once, in onCreateViewHolder. Those listeners read
 * the holder's index field when the event fires, so onBindViewHolder must store the position on
 * every bind for a recycled row to report its new episode. setPlaylist and setCache replace the
 * shared data and redraw every row. A null playlist shows no rows, and a null cache shows every
 * episode as NONE.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivorio.dev245803.app705674.CacheItem.CacheState;

/**
 * The rows of a podcast's episode list: each shows its episode's title, description and cache
 * state, with a spinner while it downloads. A tap selects the episode and a long press opens its
 * context menu, both through the podcast screen.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.EpisodeHolder> {

    public interface EpisodeSelectionListener {
        void onEpisodeSelected(int index);
    }

    public interface EpisodeContextMenuListener {
        void onEpisodeContextMenu(ContextMenu menu, int index);
    }

    static final class EpisodeHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        final ProgressBar progress;
        /**
         * The position last bound into this holder. The click and menu listeners read it at event
         * time instead of capturing a position when the holder is created.
         */
        int index;

        EpisodeHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (ProgressBar) row.findViewById(R.id.download_progress);
        }
    }

    private final Context context;
    private final EpisodeSelectionListener selectionListener;
    private final EpisodeContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheSource cache;

    public PodcastListAdapter(Context context, EpisodeSelectionListener selectionListener,
                              EpisodeContextMenuListener menuListener, Playlist playlist, CacheSource cache,
                              int rowLayout) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCache(CacheSource cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked to read from it.
        return playlist != null ? playlist.size() : 0;
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final EpisodeHolder holder = new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.index is read now, so the tap reports whatever episode the recycled row
                // currently shows.
                selectionListener.onEpisodeSelected(holder.index);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onEpisodeContextMenu(menu, holder.index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int index) {
        AudioItem item = playlist.getItem(index);
        // This must be set on every bind, or a reused row would report the episode it showed
        // before.
        holder.index = index;
        holder.title.setText(item.title);
        // The selected state is reset on each bind, so a recycled row doesn't keep the mark of the
        // current episode.
        holder.title.setSelected(playlist.isCurrentIndex(index));
        holder.description.setText(item.description);
        // With no cache, every episode counts as NONE.
        CacheState state = cache != null ? cache.getState(item.uri) : CacheState.NONE;
        // NONE and READY leave the status empty. Any other state shows its label; for example,
        // QUEUED shows its label and the spinner.
        holder.status.setText(state == CacheState.NONE || state == CacheState.READY ? "" : state.getLabel(context));
        // The spinner shows only while an episode is queued or downloading. GONE frees its space
        // in every other state.
        holder.progress.setVisibility(state == CacheState.QUEUED || state == CacheState.DOWNLOADING
                ? View.VISIBLE : View.GONE);
    }
}
