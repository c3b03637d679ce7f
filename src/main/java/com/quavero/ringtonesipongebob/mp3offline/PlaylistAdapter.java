/*
 * Binds a Playlist to RecyclerView rows. Each row shows one AudioItem's title and description and
 * is activated when it holds the playlist's current track. Each row holder wires a click listener
 * and a context-menu listener; both look up the holder's adapter position at event time and pass
 * it to the listeners given at construction. setPlaylist swaps the data and redraws every row, and
 * with no playlist the list shows zero rows.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given layout, with the title in R.id.row_title
 * and the description in R.id.row_description. The current track's row is activated. A tap goes
 * to the row-click listener; a long press opens the row's context menu, which the row-context
 * listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnRowClickListener
    {
        void onRowClick(int position);
    }

    public interface OnRowContextListener
    {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem and getItemCount report no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener, OnRowContextListener contextListener,
                           Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh, because the new list may differ in every row, including which one is
        // current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Returns null for a position outside the list or when there is no playlist.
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
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the layout's params are applied.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows are recycled, so activation is set both ways on every bind; otherwise a reused row
        // could stay marked as current.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is read at tap time rather than captured at bind, so it stays
                    // correct after rows move. A row being removed or awaiting layout reports
                    // NO_POSITION and is ignored.
                    int position = getAdapterPosition();
                    // Both listeners are optional; a null one turns taps or menus into no-ops.
                    if (position != RecyclerView.NO_POSITION && clickListener != null)
                        clickListener.onRowClick(position);
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                {
                    // Same position lookup as the tap handler, so the menu is filled for the row's
                    // current position or not at all.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && contextListener != null)
                        contextListener.onRowContextMenu(menu, position);
                }
            });
        }
    }
}
