/*
 * Tab that supplies ExploreActivity to BaseTab through getActivityClass.
 */
package com.rentatix.rentatix2.organizer;

public class AurasTab extends BaseTab {
    @Override // com.rentatix.rentatix2.organizer.BaseTab
    protected final Class<?> getActivityClass() {
        return ExploreActivity.class;
    }
}
