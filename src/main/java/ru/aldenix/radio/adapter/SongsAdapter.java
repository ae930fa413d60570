/*
 * Renders Song rows with the full name, a play or pause icon and a download icon, and sends taps
 * on the play area and on the download icon to one ClickListener. The row that shows pause is
 * chosen from SongFragment's static state and currentPosition, so the icon changes only after the
 * adapter is notified of a data change. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package ru.aldenix.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.aldenix.radio.R;
import ru.aldenix.radio.fragment.SongFragment;
import ru.aldenix.radio.model.Song;
import ru.aldenix.radio.player.AbstractPlayer;

public class SongsAdapter extends ArrayAdapter<Song> {
    /**
     * Kept so getView can index songs directly; it is the same list handed to the superclass.
     */
    private final ArrayList<Song> songsList;
    private final ClickListener clickListener;

    public SongsAdapter(@NonNull Context context, ArrayList<Song> objects, ClickListener clickListener) {
        super(context, R.layout.list_item_song, objects);
        this.songsList = objects;
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    private static class ViewHolder {
        ImageView playPauseIcon_iv, downloadIcon_iv;
        ViewGroup playPauseClickableContainer;
        TextView title_tv;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_song, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.playPauseClickableContainer = convertView.findViewById(R.id.play_pause_clickable_container);
            viewHolder.title_tv = convertView.findViewById(R.id.song_row_title);
            viewHolder.playPauseIcon_iv = convertView.findViewById(R.id.song_play_pause_icon);
            viewHolder.downloadIcon_iv = convertView.findViewById(R.id.song_download_icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Song song = songsList.get(position);

        viewHolder.title_tv.setText(song.getFullName());
        // Pause appears only for the row whose index matches currentPosition while playback is
        // STARTED. Paused, stopped and all other rows show play.
        if (SongFragment.state == AbstractPlayer.State.STARTED && SongFragment.currentPosition == position) {
            viewHolder.playPauseIcon_iv.setImageResource(R.drawable.ic_pause_white_32dp);
        } else {
            viewHolder.playPauseIcon_iv.setImageResource(R.drawable.ic_play_white_32dp);
        }

        // Both targets call the same method with the same position, so the tapped view passed
        // along is the only thing that tells a play tap from a download tap. Binding on each call
        // keeps recycled rows reporting their current position.
        viewHolder.playPauseClickableContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, position);
            }
        });
        viewHolder.downloadIcon_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, position);
            }
        });

        return convertView;
    }
}
