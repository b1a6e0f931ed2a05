package app.ui;

/**
 * Callback handed to TabPagerController; the controller does not call it.
 */
public interface TabPagerCallback {
}
