package com.rentatix.aurasmasdk.view;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.annotations.KeepPublicClassMembers;

/**
 * Orientation of the Rentatix view.
 */
@KeepPublicClassMembers
public enum RentatixViewOrientation {
    /**
     * value is the 0 to 3 index in declaration order, not degrees. getRotationInDegrees maps
     * LANDSCAPE_RIGHT to 270 and LANDSCAPE_LEFT to 90.
     */
    PORTRAIT(0), LANDSCAPE_RIGHT(1), REVERSE_PORTRAIT(2), LANDSCAPE_LEFT(3);

    private final int value;

    RentatixViewOrientation(int value){
        this.value = value;
    }

    //returns the numeric value of this orientation
    @KeepBasicSDK
    public int getValue(){
        return value;
    }

    /**
     * Return the rotation in degrees of this rentatixViewOrientation
     *
     * @return the rotation in degrees of this rentatixViewOrientation
     */
    @KeepBasicSDK
    public int getRotationInDegrees() {
        switch (this) {
            case LANDSCAPE_RIGHT:
                return 270;
            case LANDSCAPE_LEFT:
                return 90;
            case REVERSE_PORTRAIT:
                return 180;
            case PORTRAIT:
                return 0;
            default:
                return value;
        }
    }
}
