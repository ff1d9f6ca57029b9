/*
 * Holds song rows for the search list and binds each one to a recycled row view. fillData clears
 * the rows when a query's first page arrives and appends them for later pages. getView fills a
 * cached ViewHolder with the title, the duration (or the id in debug builds), a thumbnail loaded
 * through Glide, and an alternating background.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

/**
 * Search List Adapter
 */
public class SearchListAdapter extends ArrayAdapter<Song> {

    public Context context;

    private AdController adController;
    private final int mResourceId;
    private final LayoutInflater mInflater;

    /**
     * resource is the row layout that getView inflates.
     */
    public SearchListAdapter(Context context, int resource) {
        super(context, resource);

        this.context    = context;
        this.mResourceId = resource;
        this.adController = adController;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Populate new items in the list.
     */
    public void fillData(Song[] tmpSongs, boolean firstSearch) {
        // Rows from a previous query are dropped only when a query's first page arrives; scroll
        // pages append to what is already there.
        if(firstSearch) {
            clear();
        }
        for (Song item:tmpSongs) {
            add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Song item = getItem(position);
        // Inflate a new row if none is recycled.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(mResourceId, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.song_title);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.thumb = (ImageView) convertView.findViewById(R.id.audio_icon2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // In debug builds the duration field shows the song id instead of the duration.
        if (holder != null) {
            holder.title.setText(item.title);
            if (Config.DEBUG) {
                holder.duration.setText(item.id);
            }
            else {
                // An empty duration is shown as the unknown string.
                if (!item.duration.isEmpty()) {
                    holder.duration.setText(item.duration);
                }else {
                    holder.duration.setText(context.getResources().getString(R.string.unknown));
                }
            }

            // A Glide load into the row's ImageView replaces any earlier request on that view, so
            // a recycled row never shows a late-arriving image from its previous song.
            if (item != null && item.thumb != null && !item.thumb.isEmpty()) {
                Glide.with(context)
                        .load(item.thumb)
                        .into(holder.thumb);
            } else {
                // A reused row drops the thumbnail of the song it showed before
                Glide.with(context).clear(holder.thumb);
            }
        }

        // Every row sets its colour, because a recycled view still carries the colour from its old
        // position.
        if(position % 2 == 0) {
            convertView.setBackgroundColor(Color.WHITE);
        }
        else {
            convertView.setBackgroundColor(0xFFF9F9F9);
        }

        return convertView;
    }

    /**
     * Caches the three child views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public TextView duration;
        public ImageView thumb;
    }

}
