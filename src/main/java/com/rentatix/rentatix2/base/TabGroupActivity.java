package com.rentatix.rentatix2.base;

import android.app.ActivityGroup;

/**
 * A tab of the organizer: an activity group whose current activity is the screen the tab shows.
 */
public abstract class TabGroupActivity extends ActivityGroup {
}
