/*
 * Shows PlaylistItem song names in rows and reports each row tap, with the item and its position,
 * to an ItemClickListener. Rows are recycled through a ViewHolder stored in the view tag.
 */
package ru.aldenix.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.aldenix.radio.R;
import ru.aldenix.radio.model.PlaylistItem;

public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
    public interface ItemClickListener {
        void onItemClick(View view, PlaylistItem item, int position);
    }

    private ItemClickListener itemClickListener;

    private static class ViewHolder {
        TextView songNameTv;

        ViewHolder(View view) {
            songNameTv = view.findViewById(R.id.playlist_row_song_name);
        }
    }

    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> objects, ItemClickListener itemClickListener) {
        super(context, R.layout.list_item_playlist, objects);
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // getItem reads from the list passed to the superclass constructor.
        PlaylistItem item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_playlist, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves the row with whatever text and click listener it had from earlier
        // use, and the view is still returned because getView is declared non-null.
        if (item == null) return convertView;

        viewHolder.songNameTv.setText(item.getSongName());

        // The lambda captures this bind's item and position, so a recycled row reports its current
        // data.
        convertView.setOnClickListener(v -> itemClickListener.onItemClick(v, item, position));

        return convertView;
    }
}
