package com.rentatix.rentatix2.views;

/**
 * An item of a CollectionViewRow that shows an aura.
 */
public interface AuraGridItemView {

    /**
     * Shows the aura's current state again.
     */
    void refresh();
}
