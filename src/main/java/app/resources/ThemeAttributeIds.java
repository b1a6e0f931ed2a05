package app.resources;

/**
 * The attribute ids of recyclerview's RecyclerView styleable.
 * Attribute IDs in a fixed order; reordering shifts the index of every entry.
 */
public final class ThemeAttributeIds {
  public static final int[] RecyclerView = {
    16842948,
    16842987,
    16842993,
    2130968964,
    2130968965,
    2130968966,
    2130968967,
    2130968968,
    2130969097,
    2130969371,
    2130969433,
    2130969444,
  };
}
