package com.rentatix.rentatix;

/**
 * The AR view's buttons that a host app may give a drawable of its own (DataManager.getButtonDrawable).
 */
public enum RentatixButtonType {
    ButtonRentatixMenu,
    ButtonTooltips,
    ButtonShareAura,
    ButtonScreenshot,
    ButtonLike,
    ButtonFlash
}
