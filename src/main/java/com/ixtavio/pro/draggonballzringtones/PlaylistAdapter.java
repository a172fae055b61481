/*
 * Shows a Playlist in a RecyclerView with one row per track. Rows are inflated from the layout id
 * given to the constructor and bound from the playlist's item at that position. A play-state
 * symbol appears only on the playlist's current index. Clicks and context-menu requests on a row
 * become the row's current adapter position and go to the optional listeners. setPlaylist swaps
 * the data and redraws every row, and a null playlist shows no rows.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title, description and the play state of the current track. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the adapter position of a tapped row; it is not called while the row has no
     * position.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu for the row at the given position.
     */
    public interface ItemContextListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never asked to bind a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track of a row, or null out of range. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Listeners are set once per holder, not on each bind, and they read the position when the
        // event happens, because a recycled holder may by then show a different row.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // NO_POSITION occurs while a row is being removed or before a data change is laid
                // out; the click is dropped then.
                if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                if (contextListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Assumes playlist is non-null, which holds whenever getItemCount returned more than 0.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows that are not current, and current rows in any other player state, get an empty
        // mark, so a recycled row never keeps a stale symbol.
        String mark = "";
        if (playlist.isCurrentIndex(position))
        {
            switch (playlist.playerState)
            {
                case Preparing:
                    mark = "…";
                    break;
                case Playing:
                    mark = "▶";
                    break;
                case Paused:
                    mark = "❚❚";
                    break;
                default:
                    break;
            }
        }
        holder.state.setText(mark);
    }
}
