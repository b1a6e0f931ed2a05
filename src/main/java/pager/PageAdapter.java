/*
 * Abstract page source: subclasses give a page count, create and remove page objects in a
 * container, and handle the start and end of an update, while change observers attach through
 * observable.
 */
package pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

public abstract class PageAdapter {
    public final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object createItem(ViewGroup container, int position);

    public abstract void removeItem(ViewGroup container, int position, Object object);

    public abstract void endUpdate(ViewGroup container);

    public abstract void beginUpdate(ViewGroup container);
}
