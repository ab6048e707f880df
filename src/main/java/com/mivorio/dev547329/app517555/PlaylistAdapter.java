/*
 * Binds a Playlist to a RecyclerView. The list's size sets the row count, and each row is inflated
 * from the layout id passed to the constructor and filled from the track at its position.
 * setPlaylist swaps in another list and redraws all rows. Each view holder forwards taps and
 * context-menu requests using its own adapter position at the time of the event.
 */
package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, showing its title and description. A tap reports the row's index to the
 * OnTrackSelectedListener, a long press lets the OnTrackMenuListener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackMenuListener {
		void onTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * The layout must contain TextViews with ids row_title and row_description, because the holder
	 * looks them up and sets their text without a null check.
	 */
	private final int rowLayout;
	/**
	 * May be null, in which case getItemCount reports 0 and no rows are bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in size and order; without this call
		// the view keeps showing the old rows.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at the index, or null when there is none.
	 */
	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, so playlist is non-null here and
		// getItem returns a track.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.description);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View view) {
			super(view);
			titleView = (TextView)view.findViewById(R.id.row_title);
			descriptionView = (TextView)view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows inserts and moves. While a change is
			// pending it can be RecyclerView.NO_POSITION (-1), which is passed on unchanged.
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
