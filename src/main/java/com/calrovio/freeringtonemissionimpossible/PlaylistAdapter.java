/*
 * Binds a Playlist to a RecyclerView: each row is inflated from playlist_row, shows its track's
 * title and is marked activated when the playlist reports that position as current. Each row's
 * holder forwards taps and context-menu requests, with the row's adapter position, to the two
 * listeners given at construction. setPlaylist swaps the data and redraws every row, and a null
 * playlist shows an empty list.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists the playlist's tracks by title; the current track's row is marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu of the row at the given position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because a new playlist may differ at any position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never reached while playlist is
        // null.
        return playlist != null ? playlist.getItemCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A position with no item gets a null title, so a recycled row does not keep its old text.
        holder.title.setText(item != null ? item.title : null);
        // Set on every bind, so a recycled row loses the mark it had at its previous position.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            // The holder answers both events itself, so each row reports the position it holds
            // when the event happens.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
