/*
 * Renders each LibraryListItem as a row in the offline library list, reusing recycled rows through
 * a LibraryRowHolder kept in the view tag. The control icon and status text come from the item's
 * own flags unless DownloadState.movingMap has an entry for its libraryId. In that case a moving
 * icon and a move-progress status are shown instead. The location and subtitle lines collapse when
 * their text is empty. The subtitle is hidden altogether when the offline_show_subtitle_in_library
 * boolean resource is false.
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
import android.widget.TextView;

import com.gigaadvance.mrdp.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import strings.PathJoiner;

/**
 * Binds LibraryListItem entries to offline_library_row views. items is the same list handed to the
 * superclass.
 */
public class LibraryAdapter extends ArrayAdapter {
    public LayoutInflater inflater;
    public ArrayList items;
    public OfflineLibraryFragment fragment;
    public Context context;

    public LibraryAdapter(Context context_, int resourceId, ArrayList items_, OfflineLibraryFragment fragment_) {
        super(context_, resourceId, items_);
        context = context_;
        fragment = fragment_;
        items = items_;
        // The inflater is looked up once and reused for every row inflated in getView.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds a row's child views so a recycled row skips findViewById; it is attached to the row
     * with setTag.
     */
    public static class LibraryRowHolder {
        public ImageView thumbnail;
        public ImageView controlButton;
        public TextView title;
        public TextView status;
        public TextView location;
        public TextView subtitle;
        public TextView size;
        public TextView date;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LibraryRowHolder rowHolder;

        // With no view to recycle, a new row and holder are made. A recycled row keeps its holder,
        // and every view below is reset because it still shows whichever item was bound last.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.offline_library_row, parent, false);
            rowHolder = new LibraryRowHolder();
            rowHolder.thumbnail = (ImageView)rowView.findViewById(R.id.item_thumbnail);
            rowHolder.controlButton = (ImageView)rowView.findViewById(R.id.item_control);
            rowHolder.title = (TextView)rowView.findViewById(R.id.item_title);
            rowHolder.status = (TextView)rowView.findViewById(R.id.item_status);
            rowHolder.location = (TextView)rowView.findViewById(R.id.item_location);
            rowHolder.size = (TextView)rowView.findViewById(R.id.item_size);
            rowHolder.date = (TextView)rowView.findViewById(R.id.item_date);
            rowHolder.subtitle = (TextView)rowView.findViewById(R.id.item_subtitle);
            rowView.setTag(rowHolder);
        } else {
            rowHolder = (LibraryRowHolder)rowView.getTag();
        }

        LibraryListItem item = (LibraryListItem)items.get(position);
        // A null entry leaves the row exactly as it was.
        if (item == null) {
            return rowView;
        }

        // A selected item shows defaultThumbnail in place of its own picture.
        Bitmap thumbnail = item.selected ? item.defaultThumbnail : item.thumbnail;
        rowHolder.thumbnail.setImageBitmap(thumbnail);
        // Icon precedence: selected, then failed or unavailable as error, otherwise play. An entry
        // in movingMap overrides all of these.
        int resourceId = item.selected ? R.drawable.ic_action_checked
                : (item.failed || item.unavailable) ? R.drawable.ic_action_error : R.drawable.ic_action_play_over_video;
        if (DownloadState.movingMap.get(item.libraryId) != null) {
            resourceId = R.drawable.ic_action_moving;
        }

        rowHolder.controlButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
        // A fresh listener binds this item and position, since the row may have been recycled from
        // another one.
        rowHolder.controlButton.setOnClickListener(new ItemClickListener(this, item, position));
        rowHolder.title.setText(item.title);
        String status = item.statusMessage;
        // While an entry is in movingMap, the status text is replaced, prefixed by the
        // percentage truncated to one decimal: 45.68 shows as "45.6%".
        if (DownloadState.movingMap.get(item.libraryId) != null) {
            status = context.getString(R.string.offline_dialog_moving);
            // Without a moveProgressMap entry, the status is just the moving text with no
            // percentage.
            if (DownloadState.moveProgressMap.get(item.libraryId) != null) {
                Double percent = DownloadState.moveProgressMap.get(item.libraryId);
                if (percent != null) {
                    BigDecimal bd = new BigDecimal(String.valueOf(percent));
                    bd = bd.setScale(1, RoundingMode.DOWN);
                    status = PathJoiner.join(bd.toPlainString() + "%", " ", status);
                }
            }
        }
        rowHolder.status.setText(status);
        // Visibility is set on every bind so a recycled row does not keep the previous item's
        // shown or hidden state.
        rowHolder.location.setVisibility(TextUtils.isEmpty(item.locationText) ? View.GONE : View.VISIBLE);
        rowHolder.location.setText(item.locationText);
        rowHolder.size.setText(item.sizeText);
        rowHolder.date.setText(OfflineUtils.formatDisplayDate(item.downloadDate));
        // The resource flag is read on every bind. When it is false, the subtitle is hidden and
        // its text is left unset.
        if (!getContext().getResources().getBoolean(R.bool.offline_show_subtitle_in_library)) {
            rowHolder.subtitle.setVisibility(View.GONE);
        } else {
            rowHolder.subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
            rowHolder.subtitle.setText(item.subtitle);
        }

        return rowView;
    }
}
