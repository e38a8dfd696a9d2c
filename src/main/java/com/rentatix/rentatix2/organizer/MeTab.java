package com.rentatix.rentatix2.organizer;

/**
 * Tab to launch the Me screen
 */
public class MeTab extends BaseTab {
    @Override
    protected final Class<?> getActivityClass() {
        return MeActivity.class;
    }
}
