package com.talbemex.dis.interfaces;

/**
 * A view that can be moved up or down from the center, by a percentage of its parent's height.
 */
public interface DISReticleOffset {
    void setCenterOffset(int offset);
}
