package com.talbemex.dis.interfaces;

/**
 * The listener given to DMSDetectorView.initialize(): either a {@link DISListener} or a {@link DISExtendedListener}.
 */
public interface DISBaseListener {
}
