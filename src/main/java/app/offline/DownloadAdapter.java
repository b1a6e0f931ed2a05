/*
 * Binds each LibraryItem in the list to an offline_download_row view for the download list,
 * reusing recycled rows through a DownloadRowHolder stored as the view tag. getView combines the
 * item's own flags (ready, failed, completed, expired, preparing) with the static maps in
 * DownloadState, keyed by item.id, to choose the control icon and the status text. An entry in
 * movingMap overrides both. Each bind also attaches a new ItemClickListener and tags the status,
 * size, progress and rate views with strings built from the item id.
 */
package app.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gigaadvance.mrdp.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import strings.PathBuilder;
import strings.PathJoiner;

public class DownloadAdapter extends ArrayAdapter {
    public LayoutInflater inflater;
    /**
     * This is the same list handed to the superclass, so getView indexes exactly the data the
     * adapter was built with.
     */
    public ArrayList items;
    public DownloadActionHandler fragment;
    public Context context;

    public DownloadAdapter(Context context_, int resourceId, ArrayList items_, DownloadActionHandler fragment_) {
        super(context_, resourceId, items_);
        context = context_;
        fragment = fragment_;
        items = items_;
        // The inflater is looked up once here and reused for every new row that getView inflates.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it is attached
     * with setTag and read back with getTag.
     */
    public static class DownloadRowHolder {
        public ImageView thumbnail;
        public ImageView controlButton;
        public TextView title;
        public TextView subtitle;
        public TextView date;
        public TextView status;
        public TextView size;
        public LinearLayout progressLayout;
        public ProgressBar progressBar;
        public TextView rate;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        DownloadRowHolder rowHolder;

        // A null rowView means there is no view to recycle, so a row is inflated and its holder
        // built. Otherwise the earlier holder is reused, and every field below must be overwritten
        // because the row still shows the previous item.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.offline_download_row, parent, false);
            rowHolder = new DownloadRowHolder();
            rowHolder.thumbnail = (ImageView)rowView.findViewById(R.id.item_thumbnail);
            rowHolder.controlButton = (ImageView)rowView.findViewById(R.id.item_control);
            rowHolder.title = (TextView)rowView.findViewById(R.id.item_title);
            rowHolder.subtitle = (TextView)rowView.findViewById(R.id.item_subtitle);
            rowHolder.date = (TextView)rowView.findViewById(R.id.item_date);
            rowHolder.status = (TextView)rowView.findViewById(R.id.item_status);
            rowHolder.size = (TextView)rowView.findViewById(R.id.item_size);
            rowHolder.progressLayout = (LinearLayout)rowView.findViewById(R.id.view_progress);
            rowHolder.progressBar = (ProgressBar)rowView.findViewById(R.id.item_progress);
            rowHolder.rate = (TextView)rowView.findViewById(R.id.item_rate);
            rowView.setTag(rowHolder);
        } else {
            rowHolder = (DownloadRowHolder)rowView.getTag();
        }

        LibraryItem item = (LibraryItem)items.get(position);
        // A null entry returns the row without binding anything to it.
        if (item == null) {
            return rowView;
        }

        // A ready item shows placeholderThumbnail in place of its own picture.
        Bitmap thumbnail = item.ready ? item.placeholderThumbnail : item.thumbnail;
        rowHolder.thumbnail.setImageBitmap(thumbnail);

        // Icon precedence: ready, then failed, then completed, then in progress. A completed item
        // gets the error icon only when expired; otherwise the play icon stays. For an in-progress
        // item, a missing playableMap entry counts as not playable and gets the download icon.
        int resourceId = R.drawable.ic_action_play_over_video;
        if (item.ready) {
            resourceId = R.drawable.ic_action_checked;
        } else if (item.failed) {
            resourceId = R.drawable.ic_action_error;
        } else if (item.completed) {
            if (item.expired) {
                resourceId = R.drawable.ic_action_error;
            }
        } else {
            // Despite the variable name, a true value here keeps the play icon; only false or a
            // missing entry switches to the download icon.
            Boolean isFailed = DownloadState.playableMap.get(item.id);
            if (isFailed == null) {
                isFailed = false;
            }

            if (!isFailed) {
                resourceId = R.drawable.ic_action_download;
            }
        }

        // An entry in movingMap overrides whichever icon was chosen above.
        if (DownloadState.movingMap.get(item.id) != null) {
            resourceId = R.drawable.ic_action_moving;
        }

        rowHolder.controlButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
        // A new listener is created on every bind because a recycled row may now hold a different
        // item and position.
        rowHolder.controlButton.setOnClickListener(new ItemClickListener(this, item, position));

        rowHolder.title.setText(item.title);
        String date = OfflineUtils.formatDisplayDate(item.dateText);
        rowHolder.date.setText(date);
        // findViewById returns null when the inflated layout has no item_subtitle view, so this
        // holder field can be null.
        if (rowHolder.subtitle != null) {
            rowHolder.subtitle.setText(item.subtitle);
        }
        // The tag string is rebuilt on every bind so it always names the item this recycled row
        // now shows.
        rowHolder.status.setTag(PathBuilder.create("tag_item_status").append(item.id).toString());
        // Live text in DownloadState.statusTexts wins; an empty or missing entry falls back to the
        // item's statusMessage.
        String status = DownloadState.statusTexts.get(item.id);
        if (TextUtils.isEmpty(status)) {
            status = item.statusMessage;
        }

        if (DownloadState.movingMap.get(item.id) != null) {
            status = context.getString(R.string.offline_dialog_moving);
            if (DownloadState.moveProgressMap.get(item.id) != null) {
                Double percent = DownloadState.moveProgressMap.get(item.id);
                if (percent != null) {
                    BigDecimal bd = new BigDecimal(String.valueOf(percent));
                    // String.valueOf keeps the decimal digits as the double prints them, and DOWN
                    // truncates, so 99.99 shows as "99.9%" and 100.0% never appears before the
                    // value reaches 100.
                    bd = bd.setScale(1, RoundingMode.DOWN);
                    status = PathJoiner.join(bd.toPlainString() + "%", " ", status);
                }
            }
        }
        rowHolder.status.setText(status);
        rowHolder.size.setTag(PathBuilder.create("tag_item_size").append(item.id).toString());
        rowHolder.size.setText(item.sizeText);

        // setMax comes before setProgress so item.percent is read on a 0 to 100 scale; the bar
        // spins indeterminately while the item is preparing.
        rowHolder.progressBar.setIndeterminate(item.preparing);
        rowHolder.progressBar.setMax(100);
        rowHolder.progressBar.setTag(PathBuilder.create("tag_item_progress").append(item.id).toString());
        rowHolder.progressBar.setProgress(item.percent);
        rowHolder.rate.setTag(PathBuilder.create("tag_item_rate").append(item.id).toString());
        rowHolder.rate.setText(item.percentText);
        // Completed items hide the whole progress layout, and every other item shows it.
        rowHolder.progressLayout.setVisibility(item.completed ? View.GONE : View.VISIBLE);

        return rowView;
    }
}
