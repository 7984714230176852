/*
 * Binds each row of a RecyclerView to one track of a Playlist, with the row's position used as the
 * item index for itemAt and isCurrentTrack. The current row gets a translucent tint and a pause or
 * play icon chosen from the playlist's playerState. Taps and long presses go to the two listeners
 * with the row's adapter position, and setPlaylist swaps the list and redraws every row.
 */
package net.talnevik.soundtrackofpes2018;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track highlighted and marked with
 * its play state. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface PlaylistItemClickListener {
		void onItemClick(int index);
	}

	public interface PlaylistContextMenuListener {
		void onCreatePlaylistContextMenu(ContextMenu menu, int index);
	}

	/**
	 * An alpha of 48 out of 255 keeps the blue tint faint over the row's normal background.
	 */
	private static final int CURRENT_ROW_COLOR = Color.argb(48, 30, 90, 168);

	Playlist playlist;
	private final Context context;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
						   PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list. Rows are bound only for positions below this count,
		// so itemAt in onBindViewHolder gets a valid index.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		boolean current = playlist.isCurrentTrack(position);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		// Paused shows the pause icon, and any other state but Stopped shows play. INVISIBLE
		// rather than GONE keeps the icon's space, so the text lines up the same in every row.
		if (current && playlist.playerState == AudioService.PlayerState.Paused) {
			holder.state.setImageResource(R.drawable.ic_pause);
			holder.state.setVisibility(View.VISIBLE);
		} else if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
			holder.state.setImageResource(R.drawable.ic_play);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			state = view.findViewById(R.id.row_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read when the row is tapped, not when it was bound, so a row that
			// has moved since reports where it is now.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
		}
	}
}
