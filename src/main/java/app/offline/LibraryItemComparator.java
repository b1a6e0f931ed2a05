package app.offline;

import java.util.Comparator;

/**
 * Orders LibraryListItem entries for the library list. Mode 0 sorts by download date, newest first;
 * any other mode sorts by title, then by subtitle.
 */
public final class LibraryItemComparator implements Comparator {
  public final int mode;
  public final OfflineLibraryFragment fragment;

  public LibraryItemComparator(OfflineLibraryFragment fragment, int mode) {
    this.mode = mode;
    this.fragment = fragment;
  }

  @Override
  public int compare(Object o1, Object o2) {
    switch (mode) {
      case 0: {
        LibraryListItem item1 = (LibraryListItem) o1;
        LibraryListItem item2 = (LibraryListItem) o2;
        // Negating compareNullable puts the latest date first and items with no date last. Dates
        // are compared as strings, so the order is lexicographic.
        return -fragment.compareNullable(item1.downloadDate, item2.downloadDate);
      }
      default: {
        LibraryListItem item1 = (LibraryListItem) o1;
        LibraryListItem item2 = (LibraryListItem) o2;
        int result = fragment.compareNullable(item1.title, item2.title);
        if (result == 0) {        // tie breaker
          result = fragment.compareNullable(item1.subtitle, item2.subtitle);
        }
        return result;
      }
    }
  }
}
