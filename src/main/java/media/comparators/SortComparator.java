package media.comparators;

import java.util.Comparator;

import app.offline.LibraryListItem;

/**
 * One comparator class that switches on kind. Instances hold no other state and are shared through
 * the constants below. Because it is raw, nothing checks argument types: objects of the wrong
 * class for the kind throw ClassCastException.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    public SortComparator(int kind) {
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            // Every kind lands here and expects two LibraryListItem arguments. That
            // includes 16, used by librarySizeOrder, and negative values. Swapping the receiver
            // and argument reverses the natural order of sizeBytes.
            default: {
                LibraryListItem first = (LibraryListItem) a;
                LibraryListItem second = (LibraryListItem) b;
                // Descending order.
                return second.sizeBytes.compareTo(first.sizeBytes);
            }
        }
    }

    /**
     * Each constant is bound to its case by number. Renumbering or reordering a case in compare
     * means changing the matching number here. The kind is only read during compare, so a bad
     * pairing does not fail at construction.
     */
    public static final SortComparator
            librarySizeOrder = new SortComparator(16)
    ;
}
