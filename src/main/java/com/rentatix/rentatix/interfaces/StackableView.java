package com.rentatix.rentatix.interfaces;

import android.view.View;

/**
 * A view of a ViewStackController's stack that is told when the stack shows or hides it; the defaults
 * suit a view that needs no telling.
 */
public interface StackableView {

    /**
     * The layer of the stack it lies in, 0 being the bottom.
     */
    default int getLayer() {
        return 0;
    }

    /**
     * Called as the stack makes it visible.
     */
    default void show() {
    }

    /**
     * Called as the stack hides it.
     */
    default void hide() {
    }

    /**
     * Called once the stack has made it visible.
     */
    default void onShow() {
    }

    /**
     * Called once the stack has hidden it.
     */
    default void onHide() {
    }

    /**
     * The visibility it takes while hidden.
     */
    default int getHiddenVisibility() {
        return View.INVISIBLE;
    }
}
