/*
 * Rows are read straight from the Playlist this adapter holds. After the playlist's items, current
 * index or playbackState change, a caller must call setPlaylist or a notify method so the rows are
 * redrawn. A row shows the title, or the uri when the title is empty, and it hides an empty
 * description. The state icon appears only on the current index while playback is not Stopped: a
 * pause icon when Paused, otherwise a play icon, which covers Preparing and Playing.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with a play or pause mark on the current row.
 * Clicks and context menus of a row go to the listeners with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The views of one row. */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * A null playlist shows as an empty list.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, because the play or pause mark of any row may have moved.
		notifyDataSetChanged();
	}

	/** The item at position, null without a playlist or for an invalid position. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View row = inflater.inflate(rowLayoutRes, parent, false);
		final ViewHolder holder = new ViewHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is read at click time, so the position stays right after rows
				// move. While a row is being removed it can be RecyclerView.NO_POSITION (-1), and
				// the listener receives that value unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Unlike getItem, this line does not check for a null playlist. getItemCount is 0 in that
		// case, so no row is bound.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		final AudioService.PlaybackState state = playlist.playbackState;
		// Example: with current index 2 and state Paused, row 2 gets the pause icon and every
		// other row hides it. With state Stopped, all rows hide it.
		if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(state == AudioService.PlaybackState.Paused
					? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// GONE must be set explicitly, because a recycled holder keeps the visibility of the
			// row it showed last.
			holder.state.setVisibility(View.GONE);
		}
	}
}
