/*
 * Backs a list view of songs with two lists: originalData holds every song added, and filteredData
 * holds the subset shown, in display order. filter rebuilds filteredData from originalData by
 * case-insensitive title match and reorders it through sortList, while addSong, fillData and
 * removeRow change both lists together and notify the view. Every position argument, as in
 * getItem, getView and removeRow, indexes filteredData. getView binds one song to a recycled row
 * through a ViewHolder kept as the row's tag, formatting title, artist, duration and file size.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MusicLibListAdapter extends BaseAdapter {
    /**
     * Layout resource inflated for every new row; it must contain the four label ids looked up in
     * getView.
     */
    private final int mResourceId;
    private final LayoutInflater mInflater;
    /**
     * Songs currently shown, in display order; sorting and filtering change only this list.
     */
    List<Song> filteredData;
    /**
     * Full set of songs in the order they were added; filter always starts again from it, so a
     * narrowed search can be widened later.
     */
    List<Song> originalData;
    private Context context;

    /**
     * Mode values understood by sortList and filter; any other value leaves the order untouched
     * and skips the notify that each sort does.
     */
    final int SORT_NAME = 0;
    final int SORT_DATE = 1;
    final int SORT_SIZE = 2;
    final int SORT_DURATION = 3;




    public MusicLibListAdapter(Context context, int resourceId) {
        super();
        this.context = context;
        mResourceId = resourceId;
        mInflater = LayoutInflater.from(context);

        filteredData = new ArrayList<>();
        originalData = new ArrayList<>();

    }

    /**
     * Sorts filteredData in place by the chosen mode and redraws. Collections.sort is stable, so
     * songs that compare equal keep their current relative order.
     */
    public void sortList(int mode) {
        switch (mode) {
            case SORT_NAME:
                Collections.sort(filteredData, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Plain String.compareTo, so the order is case-sensitive: "Zed" sorts
                        // before "abc". Titles must not be null.
                        return o1.getTitle().compareTo(o2.getTitle());
                    }
                });
                notifyDataSetChanged();
                break;
            case SORT_DATE:
                // Taken once, outside the comparator, so every missing file gets the same instant
                // and the comparison stays consistent for the whole sort.
                final Date now = new Date();
                Collections.sort(filteredData, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {

                        // Date sort puts the newest file first. A song whose file does not exist
                        // is treated as modified at the moment the sort began.
                        File file1 = new File(o1.getDownloadLink());
                        File file2 = new File(o2.getDownloadLink());
                        Date date1 = now;
                        Date date2 = now;
                        if (file1.exists())
                            date1 = new Date(file1.lastModified());
                        if (file2.exists())
                            date2 = new Date(file2.lastModified());

                        // The reversed comparison gives newest first: a file modified at time 200
                        // returns -1 against one at 100 and goes ahead of it.
                        if (date1.getTime() > date2.getTime())
                            return -1;
                        else if (date1.getTime() < date2.getTime())
                            return 1;
                        else
                            return 0;
                    }
                });
                notifyDataSetChanged();
                break;
            case SORT_SIZE:
                Collections.sort(filteredData, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {

                        File file1 = new File(o1.getDownloadLink());
                        File file2 = new File(o2.getDownloadLink());
                        // A missing file keeps size 0, so it sorts after every existing file; the
                        // reversed comparison puts the largest first, as in the date sort.
                        double size1 = 0, size2 = 0;

                        if (file1.exists()){
                            try{
                                size1 =  file1.length();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        if (file2.exists()){
                            try{
                                size2 =  file2.length();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        if (size1 > size2)
                            return -1;
                        else if (size1 < size2)
                            return 1;
                        else
                            return 0;
                    }
                });
                notifyDataSetChanged();
                break;
            case SORT_DURATION:
                Collections.sort(filteredData, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        String duration1 = o1.getDuration();
                        String duration2 = o2.getDuration();

                        // If either duration is null the pair counts as equal, so such songs keep
                        // their place relative to that neighbour.
                        if (duration1 == null || duration2 == null)
                            return 0;

                        int duration11, duration22;

                        // Both values must be decimal integer strings; shortest comes first, so
                        // "90" sorts before "245".
                        duration11 = Integer.parseInt(o1.getDuration());
                        duration22 = Integer.parseInt(o2.getDuration());


                        if (duration11 < (duration22))
                            return -1;
                        else if (duration11 > (duration22))
                            return 1;
                        else
                            return 0;
                    }
                });
                notifyDataSetChanged();
                break;
        }
    }



    /**
     * Removes the first song whose download link equals filePath from each list. It does not call
     * notifyDataSetChanged, so the caller must do so for the view to change.
     */
    public void removeByFilePath(String filePath){
        for (int i = 0; i < filteredData.size(); i++) {
            Song item = filteredData.get(i);

            if (item.getDownloadLink().equals(filePath)) {
                filteredData.remove(item);
                break;
            }
        }

        for (int i = 0; i < originalData.size(); i++) {
            Song item = originalData.get(i);

            if (item.getDownloadLink().equals(filePath)) {
                originalData.remove(item);
                break;
            }
        }
    }

    // Returns the list size when the song is not found
    public int getPosition(Song song) {

        for (int i = 0; i < filteredData.size(); i++) {
            Song item = filteredData.get(i);
            Log.e("test", "K " + item);
            Log.e("test", "K " + song);
            // TextUtils.equals treats two null ids as equal, so a song with a null id matches the
            // first row whose id is also null.
            if (TextUtils.equals(item.getId(), song.getId())) {
                return i;
            }
        }
        return filteredData.size();
    }

    // Filters by title and re-sorts the result
    public void filter(String charText, int sort_mode) {
        // The query and each title are both lowered with the default locale, so "Love" matches
        // "Glove" and "LOVELY".
        charText = charText.toLowerCase(Locale.getDefault());
        // Empties filteredData in place; the list object itself is kept, so code holding it sees
        // the new content.
        filteredData.removeAll(filteredData);
        if (charText.length() == 0) {
            // An empty query shows every song again, then one sort restores the display order.
            filteredData.addAll(originalData);
            sortList(sort_mode);
        } else {
            for (Song item : originalData) {
                if (item.getTitle().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    filteredData.add(item);
                    // The sort runs after each match is added, so filteredData is in the chosen
                    // order when the loop ends, including for a single match.
                    sortList(sort_mode);
                }
            }
        }
        // Needed when nothing matches, where sortList never runs but the emptied list must still
        // be drawn.
        notifyDataSetChanged();
    }


    /**
     * Appends to both lists without sorting, so the new song shows at the end whatever sort mode
     * is active, until the next filter or sort.
     */
    public void addSong(Song s){
        originalData.add(s);
        filteredData.add(s);
        notifyDataSetChanged();
    }

    /**
     * Replaces all content and drops any filter. The elements are copied into the adapter's own
     * lists, so later adds or removes on the passed list don't change the adapter, though the Song
     * objects are shared.
     */
    public void fillData(List<Song> data) {
        filteredData.clear();
        originalData.clear();

        filteredData.addAll(data);
        originalData.addAll(data);
        Log.e("test", "FILTERED DATA"+ filteredData+"C");

        notifyDataSetChanged();
    }

    /**
     * Linear search of filteredData only; a song hidden by the current filter is not found and
     * null is returned.
     */
    public Song getItemById(String id) {
        for (int i = 0; i < filteredData.size(); i++) {
            Song item = filteredData.get(i);

            if (TextUtils.equals(item.getId(), id)) {
                return item;
            }
        }
        return null;
    }

    public void removeRow(int pos) {
        // pos indexes filteredData and must be in range, or get throws. The song is looked up
        // again by id, and the object found is then removed from originalData.
        Song item = getItemById(filteredData.get(pos).getId());
        originalData.remove(item);
        filteredData.remove(pos);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Song getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * Hides the artist label on low, medium and high density screens; on any other density, or
     * when the metrics are null, its visibility is left as it was.
     */
    public void setLayout(ViewHolder holder) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm != null) {
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:

                    holder.artistName.setVisibility(View.GONE);
                    return;
                case DisplayMetrics.DENSITY_HIGH:

                    holder.artistName.setVisibility(View.GONE);
                    return;
                case DisplayMetrics.DENSITY_LOW:


                    holder.artistName.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    }



    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id no longer names the same song after a sort or
        // filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Song item = getItem(position);

        View view = null;

        // A new row is inflated with attachToRoot false, since the list adds it itself, and its
        // four labels are found once and kept in a ViewHolder tag; a recycled row reuses that
        // holder.
        if (convertView == null) {

            holder  = new ViewHolder();
            view = mInflater.inflate(mResourceId, parent, false);

            holder.title = (TextView)view.findViewById(R.id.song_title);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.fileSize = (TextView) view.findViewById(R.id.file_size);
            holder.artistName = (TextView) view.findViewById(R.id.artist_name);

            view.setTag(holder);
        } else {

            view = convertView;
            holder = (ViewHolder) view.getTag();
        }





            // A null title or artist empties the label, so a recycled row shows none of its
            // earlier text.
            if (item.title != null) {
                holder.title.setText(replaceExtension(item.title));
            } else {
                holder.title.setText("");
            }


            if (item.artistName != null) {
                // The literal "<unknown>" artist is shown as the localized unknown text in angle
                // brackets.
                if (item.artistName.equals("<unknown>"))
                    holder.artistName.setText("<" + context.getResources().getString(R.string.unknown) + ">");
                else
                    holder.artistName.setText(item.artistName);

            } else {
                holder.artistName.setText("");
            }


            if(item.duration != null && !item.duration.isEmpty()){
                Log.d("debug","DURATION: " + item.duration);
                // A non-empty duration must be an integer string; it is parsed and formatted by
                // Util.getTotleDuration. Null or empty shows the localized unknown text.
                holder.duration.setText(Util.getTotleDuration(Integer.parseInt(item.duration)));
            }
            else{
                holder.duration.setText(context.getResources().getString(R.string.unknown));
            }



            // getSize must not return null, as the comparison below unboxes it; zero or negative
            // sizes show "----".
            Double file_size = item.getSize();

            if (file_size > 0) {

                holder.fileSize.setText(convertSize(file_size));
            } else {
                holder.fileSize.setText("----");
            }






        return view;
    }


    /**
     * Removes every occurrence, not only a trailing one, and only these exact cases: "a.mp3.b.mp3"
     * becomes "a.b", while "song.Mp3" is left unchanged.
     */
    private String replaceExtension(String name) {
        String x = name.replace(".mp3", "");
        x = x.replace(".MP3", "");
        x = x.replace(".m4a", "");
        x = x.replace(".M4A", "");
        return x;
    }


    /**
     * Size is taken as bytes. Thresholds step by 1000 while the shown value divides by 1024:
     * 5,000,000 gives scaled 5000, over 1000, so 5,000,000/1024/1024 = 4.77 MB; 500,000 gives
     * scaled 500 and 488.28 kB; GB starts above 1,024,000,000. String.format uses the default
     * locale, so the decimal mark may be a comma.
     */
    private String convertSize(double size) {
        double scaled = size / 1000;
        if ((scaled / 1000) > 1024) {
            size = size / 1024;
            size = size / 1024;
            size = size / 1024;
            return String.format("%.2f", size) + " GB";
        } else if (scaled > 1000) {
            size = size / 1024;
            size = size / 1024;
            return String.format("%.2f", size) + " MB";
        } else {
            size = size / 1024;
            return String.format("%.2f", size) + " kB";
        }
    }

    /**
     * Caches a row's four labels so getView avoids findViewById on recycled rows.
     */
    private class ViewHolder {
        TextView title;
        TextView duration;
        TextView artistName;
        TextView fileSize;
    }

}
