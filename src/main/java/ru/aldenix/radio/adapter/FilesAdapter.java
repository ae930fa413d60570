/*
 * Binds a list of files to rows that show a cleaned-up file name and a play or pause icon. Row
 * taps and long presses go to an ItemClickListener supplied by the owner. A row shows pause only
 * when FileFragment's static state is STARTED and its static currentPosition equals the row index,
 * so the fragment must notify the adapter after changing either for the icons to update. The
 * adapter keeps the very list the caller passed in, so the caller edits that list and then
 * notifies.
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

import java.io.File;
import java.util.ArrayList;

import ru.aldenix.radio.R;
import ru.aldenix.radio.fragment.FileFragment;
import ru.aldenix.radio.player.AbstractPlayer;
import ru.aldenix.radio.util.MainUtil;

public class FilesAdapter extends ArrayAdapter<File> {
    public interface ItemClickListener {
        void onItemClick(View view, File file, int pos);
        boolean onItemLongClick(View view, File file, int pos);
    }

    /**
     * Same list object given to the superclass; getView reads rows from it directly.
     */
    private final ArrayList<File> files;
    private final ItemClickListener itemClickListener;

    private static class ViewHolder {
        TextView title_tv;
        ImageView playPauseIcon_iv;
    }

    public FilesAdapter(@NonNull Context context, @NonNull ArrayList<File> objects, ItemClickListener clickListener) {
        super(context, R.layout.list_item_file, objects);
        this.files = objects;
        this.itemClickListener = clickListener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // Child views are inflated and looked up only for a new row; recycled rows reuse the
        // ViewHolder kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_file, parent, false);

            holder = new ViewHolder();

            holder.title_tv = convertView.findViewById(R.id.title);
            holder.playPauseIcon_iv = convertView.findViewById(R.id.play_pause_icon);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final File file = files.get(position);

        holder.title_tv.setText(MainUtil.cleanFilename(file.getName()));
        if (FileFragment.state == AbstractPlayer.State.STARTED && FileFragment.currentPosition == position) {
            holder.playPauseIcon_iv.setImageResource(R.drawable.ic_pause_white_32dp);
        } else {
            holder.playPauseIcon_iv.setImageResource(R.drawable.ic_play_white_32dp);
        }

        // Listeners are set on every bind because a recycled row may have belonged to another
        // position. The tap handler reads the list again at click time, while the long press
        // passes the file captured during this bind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, files.get(position), position);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemClickListener.onItemLongClick(v, file, position);
            }
        });

        return convertView;
    }
}
