package com.rentatix.rentatix2.organizer;

/**
 * A screen of an organizer tab that can be opened again as it stands: its TabFrom, the tab in the hundreds
 * and its filter in the lower digits, which the organizer hands back when it closes and takes when it opens.
 */
public interface ExpandableTab {

    int getTabId();
}
