/*
 * Backs a list of download rows in which each Song's integer status decides both where it sits and
 * how its row looks. Callers push status, progress and speed updates by database id. The update
 * methods find the song with a linear scan, mutate it and, for status changes, remove and reinsert
 * it, either at the top or before the first row whose status is above 1. getView binds a recycled
 * row through a ViewHolder, picks the icon, progress wheel, colour and messages from the status,
 * and wires the cancel and re-download buttons to the two listener interfaces that the hosting
 * Context must implement.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;

// Adapter for the download list.
public class DownloadListAdapter extends ArrayAdapter<Song> {
    /**
     * Both callbacks are the Context passed to the constructor, cast to each interface, so they
     * stay non-null for the adapter's whole life.
     */
    OnDeleteRowListener mCallback;
    OnRedownloadListener rDownloadCallback;
    static final int ANIMATION_DURATION = 200;
    private final LayoutInflater mInflater;
    /**
     * Layout inflated for every new row; it must contain every view id looked up in getView, or
     * the later calls on the holder fail with a NullPointerException.
     */
    private final int mResourceId;
    private Context context;

    /**
     * Caches a row's child views on the row's tag, so recycled rows skip the findViewById lookups
     * done on first inflation.
     */
    private class ViewHolder {
        TextView title;
        ImageView status;
        TextView download_msg;
        RelativeLayout song_download_info;
        ImageButton cancelButton;
        ProgressWheel progressWheel;
        TextView currentSpeed;
        TextView downloadSize;
        TextView downloadTime;
        ImageButton redownloadButton;
        TextView downloadMsgDetails;
        View viewStatus;
        ProgressBar progressSpinner;
        ImageView time_icon;
        ImageView circle_icon1;
        ImageView circle_icon2;
        ImageView dl_icon;
    }

    /**
     * Called when a row's cancel button removes or cancels a download, with the bound song's
     * database id and status.
     */
    public interface OnDeleteRowListener {
        void OnDeleteRow(long id, int status);
    }
    /**
     * Called from the re-download button with the song's database id, raw id and title.
     */
    public interface OnRedownloadListener {
        void onReDownload(long id, String songRawId, String songTitle);
    }

    /**
     * Fails fast with a ClassCastException naming the context when it does not implement both
     * listener interfaces, so the adapter can only be built from a component that does.
     */
    public DownloadListAdapter(Context context, int mResourceId) {
        super(context, mResourceId);
        try {
            mCallback = (OnDeleteRowListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDeleteRowListener");
        }
        try {
            rDownloadCallback = (OnRedownloadListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRedownloadListener");
        }
        this.context = context;
        this.mResourceId = mResourceId;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Inserts before the first song whose status is above 1, so songs with status 0 or 1 stay
     * ahead of the rest. For example, statuses [1, 0, 2, 5] put the new song at index 2, and when
     * no status is above 1 it goes at index getCount(), the end.
     */
    public void addSong(Song song) {
        int i = 0;
        for (; i < getCount(); i++) {
            // insert before the first song with status > 1, otherwise at the end.
            if (getItem(i).getStatus()>1) {
                break;
            }
        }
        if (i!=getCount()){
            insert(song,i);
        }else{
            insert(song,i);
        }
}

    /**
     * Only mutates the song object and triggers no list notification, so the row changes on screen
     * at the next redraw or notifyDataSetChanged; unknown ids are ignored.
     */
    public void updateStatus(long id, int status) {
        Song s = getItemById(id);

        if (s != null) {
            s.setStatus(status);
        }
    }

    /**
     * Moves the song to index 0 whatever its new status, instead of using addSong's ordering;
     * remove and insert notify the list themselves while notifyOnChange keeps its default of true.
     */
    public void updateDownload(long id, int status) {
        Song s = getItemById(id);
        if (s != null) {
            remove(s); // this song is processed, lets reorder it
            s.setStatus(status);
            insert(s,0);
        }
    }

    /**
     * Linear scan that returns the first song with the given database id, or null when none
     * matches; every id-based update goes through here.
     */
    public Song getItemById(long id) {
        for (int i = 0; i < getCount(); i++) {
            Song item = getItem(i);

            if (item.getDbId() == id) {
                return item;
            }
        }

        return null;
    }
    /**
     * Position-based removal; getItem throws IndexOutOfBoundsException for a row past the end.
     */
    public void removeRow(int row){
        remove(getItem(row));
    }


    /**
     * Removes the song, resets its size, speed and time labels and its progress to their starting
     * values, and reinserts it through addSong so its place follows the status rule. The new link
     * is stored only when it is non-null and the status is 2.
     */
    public void updateReDownload(long id, int status,String newDownloadLink) {
        Song s = getItemById(id);

        if (s != null) {
            remove(s); // this song is processed, lets reorder it
            s.setStatus(status);
            if ((newDownloadLink!=null) && (status==2)){
                s.setDownloadLink(newDownloadLink);
            }
            s.setSizeLabel("0.0 kB / ");
            s.setSpeedLabel("0.0 kB/s");
            s.setTimeLabel(" ");
            s.setProgress(0);
            addSong(s);
        }
    }

    /**
     * Same remove, update and reinsert as updateReDownload, but keeps the existing labels and
     * progress and calls notifyDataSetChanged explicitly.
     */
    public void updateDownload(long id, int status,String newDownloadLink) {
        Song s = getItemById(id);
        if (s != null) {
            remove(s); // this song is processed, lets reorder it
            s.setStatus(status);
            if ((newDownloadLink!=null) && (status==2)){
                s.setDownloadLink(newDownloadLink);
            }
            addSong(s);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends in array order, bypassing addSong's status-based placement.
     */
    public void fillData(Song[] songs) {
        for (Song song : songs) {
            add(song);
        }

        notifyDataSetChanged();
    }

    /**
     * Removes every song with status 2 or higher, which includes 10, 12, 99 and 100, and returns
     * how many went. For example, statuses [1, 2, 5, 0] leave [1, 0] and return 2.
     */
    public int clearFinished() {
        int total = 0;

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getStatus() >=2) {
                remove(getItem(i));
                total++;
                i--; // the next item has moved to this index
            }
        }

        // An empty list, or one with nothing to remove, returns 0 without a notify.
        if (total > 0) {
            notifyDataSetChanged();
        }

        return total;
    }

    /**
     * Returns the row index for the caller to refresh. getPosition uses the list's indexOf, so an
     * unknown id gives -1. Progress is treated as a percentage, since getView scales it by 3.6 and
     * appends a percent sign.
     */
    public int updateProgress(long id, int progress) {
        Song s = getItemById(id);

        if (s != null) {
            s.setProgress(progress);
        }

        return getPosition(s);
    }

    /**
     * A null or empty string leaves the previous label in place, so a caller can update a single
     * label. Returns the row index, or -1 for an unknown id.
     */
    public int updateDownloadSpeed(long id, String downloadSpeed, String downloadSize, String downloadTime) {
        Song s = getItemById(id);

        if (s != null) {
            // label (speed)
            if (downloadSpeed != null && !downloadSpeed.equals("")) {
                s.setSpeedLabel(downloadSpeed);
            }
            // label (size)
            if (downloadSize != null && !downloadSize.equals("")){
                s.setSizeLabel(downloadSize);
            }
            // label (time)
            if (downloadTime != null && !downloadTime.equals("")){
                s.setTimeLabel(downloadTime);
            }

        }

        return getPosition(s);
    }

    /**
     * Runs on every bind and only ever hides views, never shows them again. It relies on one
     * density for every row, and densities not listed keep the layout's default visibility.
     */
    public void setLayout(ViewHolder holder){
        // Hide some of the download details on certain screen densities.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics!=null){
            switch (metrics.densityDpi){
                case 508:
                case DisplayMetrics.DENSITY_MEDIUM:
                    // 160 dpi and 508 dpi
                    holder.time_icon.setVisibility(View.GONE);
                    holder.downloadTime.setVisibility(View.GONE);
                    holder.circle_icon1.setVisibility(View.GONE);
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    // 120 dpi
                    holder.time_icon.setVisibility(View.GONE);
                    holder.downloadTime.setVisibility(View.GONE);
                    holder.circle_icon1.setVisibility(View.GONE);
                    holder.circle_icon2.setVisibility(View.GONE);
                    holder.dl_icon.setVisibility(View.GONE);
                    holder.currentSpeed.setVisibility(View.GONE);
                    break;
            }
        }

    }



    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent) {

        final ViewHolder holder;
        // The song is fetched once per bind and captured by both click listeners below.
        View v; final Song item = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with attachToRoot false because the list view adds the row itself.
            v = mInflater.inflate(this.mResourceId, parent, false);
            holder.title = (TextView) v.findViewById(R.id.song_title);
            holder.status = (ImageView) v.findViewById(R.id.download_status_icon);
            holder.download_msg = (TextView) v.findViewById(R.id.download_msg);
            holder.song_download_info = (RelativeLayout) v.findViewById(R.id.song_download_info);
            holder.viewStatus= (View) v.findViewById(R.id.view_status_color);
            holder.cancelButton = (ImageButton) v.findViewById(R.id.cancel_icon);
            holder.progressWheel = (ProgressWheel) v.findViewById(R.id.pw_spinner);
            holder.currentSpeed = (TextView) v.findViewById(R.id.current_speed);
            holder.downloadSize = (TextView) v.findViewById(R.id.size_label);
            holder.downloadTime = (TextView) v.findViewById(R.id.download_time);
            holder.redownloadButton = (ImageButton) v.findViewById(R.id.redownload_button);
            holder.downloadMsgDetails = (TextView) v.findViewById(R.id.download_msg_details);
            holder.progressSpinner = (ProgressBar) v.findViewById(R.id.progressSpinner);
            holder.time_icon = (ImageView) v.findViewById(R.id.time_icon);
            holder.circle_icon1 = (ImageView) v.findViewById(R.id.circle_icon1);
            holder.circle_icon2 = (ImageView) v.findViewById(R.id.circle_icon2);
            holder.dl_icon = (ImageView) v.findViewById(R.id.dl_icon);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        // The status switch below never changes the visibility of the views hidden here, so the
        // density tweaks hold for every status.
        setLayout(holder);
        // Setting title
        holder.title.setText(item.title);

        if (item.status == 0 || item.status>1) { /* waiting, complete and
            failed modes show a status icon; conversion uses the progressSpinner below.*/
            int icon = getStatusIcon(item.status);
            holder.status.setVisibility(View.VISIBLE);
            Glide.with(context).load(icon).into(holder.status);
            holder.progressWheel.setVisibility(View.GONE);
        } else if (item.status == 1) {

            // For status 1 the wheel replaces the status icon; the icon is made INVISIBLE rather
            // than GONE, so it keeps its space in the layout.
            holder.progressWheel.setVisibility(View.VISIBLE);

            // Scales the percentage to 0..360: 50 becomes 180 and 100 becomes 360, while the
            // wheel's text shows the raw percent.
            holder.progressWheel.setProgress((int) (3.6*item.getProgress()));
            holder.progressWheel.setText(item.getProgress() + "%");

            holder.currentSpeed.setText(item.getSpeedLabel());
            holder.downloadSize.setText(item.getSizeLabel());
            holder.downloadTime.setText(item.getTimeLabel());

            holder.status.setVisibility(View.INVISIBLE);

        }

        // status color and messages
        switch (item.status){
            // Each case sets the visibility of the info block, message, details, re-download
            // button and spinner, so no state leaks in from a recycled row. Statuses 3, 4, 5, 6,
            // 7, 8 and 15 use the fail colour and show the re-download button, and they differ
            // only in message and detail text.
            case 2 :
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_ok));
                holder.download_msg.setText(context.getResources().getString(R.string.download_complete));
                holder.redownloadButton.setVisibility(View.GONE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            case 1 :
                holder.song_download_info.setVisibility(View.VISIBLE);
                holder.download_msg.setVisibility(View.GONE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_downloading));
                holder.redownloadButton.setVisibility(View.GONE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            case 4 :
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_canceled));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            case 5 :
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_failed));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.downloadMsgDetails.setText("");
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                holder.progressSpinner.setVisibility(View.GONE);
                break;
               case 3 :
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_failed));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.download_no_left_space));
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            case 15:
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_failed_permission));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.downloadMsgDetails.setText("");
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                holder.progressSpinner.setVisibility(View.GONE);
                break;
            case 6:
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_failed));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.external_starage_not_available));
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            case 7:
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_failed));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.external_starage_not_available_internal_not_free_space));
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            case 8:
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_fail));
                holder.download_msg.setText(context.getResources().getString(R.string.download_failed));
                holder.redownloadButton.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.long_audio_not_allowed));
                holder.progressSpinner.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);
                break;
            // Statuses 0 and 100 render identically, with the waiting text in bold on the neutral
            // colour.
            case 0 :
                holder.song_download_info.setVisibility(View.GONE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_neutral));
                holder.download_msg.setTypeface(Typeface.DEFAULT_BOLD);
                holder.download_msg.setText(context.getResources().getString(R.string.download_waiting));
                holder.redownloadButton.setVisibility(View.GONE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.GONE);
                break;
            // Statuses 12, 99 and 10 show the spinner with a message and a detail line; 10 uses
            // the downloading colour and the other two use the neutral one.
            case 12 :
                holder.song_download_info.setVisibility(View.GONE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_neutral));
                holder.redownloadButton.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.preparing_download));
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.download_msg.setText(context.getResources().getString(R.string.preparing_download_details));
                holder.download_msg.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 99 :
                holder.song_download_info.setVisibility(View.GONE);
                holder.download_msg.setVisibility(View.GONE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_neutral));
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.download_msg.setText(context.getResources().getString(R.string.converting_process));
                holder.download_msg.setTypeface(Typeface.DEFAULT_BOLD);
                holder.progressSpinner.setVisibility(View.VISIBLE);
                holder.redownloadButton.setVisibility(View.GONE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.converting_details));
                break;
            case 100 :
                holder.song_download_info.setVisibility(View.GONE);
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_neutral));
                holder.download_msg.setTypeface(Typeface.DEFAULT_BOLD);
                holder.download_msg.setText(context.getResources().getString(R.string.download_waiting));
                holder.redownloadButton.setVisibility(View.GONE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.GONE);
                break;
            case 10 :
                holder.song_download_info.setVisibility(View.GONE);
                holder.viewStatus.setBackgroundColor(context.getResources().getColor(R.color.msg_downloading));
                holder.redownloadButton.setVisibility(View.GONE);
                holder.progressSpinner.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setVisibility(View.VISIBLE);
                holder.downloadMsgDetails.setText(context.getResources().getString(R.string.converting_details));
                holder.download_msg.setVisibility(View.VISIBLE);
                holder.download_msg.setText(context.getResources().getString(R.string.downloading_process));
                holder.download_msg.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            // Any unlisted status hides the message and info block and leaves the colour bar
            // unchanged.
            default:
                holder.progressSpinner.setVisibility(View.GONE);
                holder.song_download_info.setVisibility(View.INVISIBLE);
                holder.download_msg.setVisibility(View.INVISIBLE);
                holder.redownloadButton.setVisibility(View.GONE);
                holder.downloadMsgDetails.setVisibility(View.GONE);
                holder.download_msg.setTypeface(Typeface.DEFAULT);

        }

        // cancel button on click
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is replaced on every bind and reads the row at the position
                // captured then; if the list has shrunk since, getItem throws and the click is
                // ignored.
                int position1 = position;
                Song item1 = null;
                try {
                    item1 = getItem(position1);
                }catch (IndexOutOfBoundsException ex){
                    // the row is no longer in the list
                }

                if (item1!=null){

                    // Statuses 1, 99 and 100 ask for confirmation first; every other status
                    // removes the row locally and reports it at once.
                    final int currentStatus = item1.getStatus();

                    if ( (currentStatus == 1) || (currentStatus == 99) || (currentStatus == 100) ) { // ask just to make sure they want to do this
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage( context.getResources().getString(R.string.delete_message));
                        builder.setPositiveButton( context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The status is read again when Yes is tapped, so a download that
                                // moved on while the dialog was open is not reported. For status
                                // 100 Yes does nothing, and this branch never removes the row
                                // itself.
                                if (item.getStatus()==1 || item.getStatus()==99){
                                    mCallback.OnDeleteRow(item.getDbId(),item.getStatus());
                                }
                            }
                        });
                        builder.setNegativeButton( context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // The row leaves the adapter before the callback, which receives the bound
                        // song's id and status.
                        remove(item);
                        mCallback.OnDeleteRow(item.getDbId(),item.getStatus());
                    }
                }

            }
        });

        holder.redownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // As with the cancel button, the click is dropped when the captured position is
                // past the end of the list; otherwise the bound song's ids and title go to the
                // re-download listener.
                Song item1 = null;
                try {
                     item1 = getItem(position);
                }catch (IndexOutOfBoundsException ex){
                    // the row is no longer in the list
                }
                if (item1!=null){
                    rDownloadCallback.onReDownload(item.getDbId(),item.getRawId(),item.getTitle());
                }
            };
        });

        return v;

    }

    /**
     * Maps a status to a drawable: 2 and 0 have their own icons, and 3, 4, 5, 6, 7, 8 and 15 share
     * dl_status5. Any other status returns 0.
     */
    private int getStatusIcon(int status) {
        int icon = 0;
        switch (status) {
            case 2:
                icon = R.drawable.dl_status2;
                break;
            case 5:
                icon = R.drawable.dl_status5;
                break;
            case 4:
                icon = R.drawable.dl_status5;
                break;
            case 3:
                icon = R.drawable.dl_status5;
                break;
            case 0:
                icon = R.drawable.dl_status0;
                break;
            case 15:
                icon = R.drawable.dl_status5;
                break;
            case 6:
                icon = R.drawable.dl_status5;
                break;
            case 7:
                icon = R.drawable.dl_status5;
                break;
            case 8:
                icon = R.drawable.dl_status5;
                break;
        }
        return icon;
    }
}
