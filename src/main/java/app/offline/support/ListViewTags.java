/*
 * Finds a list row view by a tag made of a prefix plus the item id.
 */
package app.offline.support;

import android.view.View;
import android.widget.ListView;

public final class ListViewTags {

    public static View findTaggedView(String prefix, int id, ListView listView) {
        return listView.findViewWithTag(prefix + id);
    }

}
