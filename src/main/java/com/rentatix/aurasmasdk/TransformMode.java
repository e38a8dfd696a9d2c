/*
 * Lists three transform modes: translate with scale, rotate, or none.
 */
package com.rentatix.aurasmasdk;

public enum TransformMode {

    TranslateAndScale,
    Rotate,
    None
}
