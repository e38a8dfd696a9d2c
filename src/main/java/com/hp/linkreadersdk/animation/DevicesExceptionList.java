/*
 * Holds fixed manufacturer/model pairs for devices excluded from layout change animations. Callers
 * can test a device with EXCEPTIONS.contains(new DeviceName(...)), which relies on the value-based
 * equals below.
 */
package com.hp.linkreadersdk.animation;

import java.util.Arrays;
import java.util.List;

/**
 * This class defines exceptions list of devices that are disabled from using layout change animations.
 */
public class DevicesExceptionList {

    public static class DeviceName{
        String manufacturer;
        String model;

        public DeviceName(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }

        @Override
        public boolean equals(Object object) {
            if(object instanceof DeviceName){
                DeviceName name = (DeviceName) object;
                // Both strings must match exactly and case-sensitively; a null manufacturer or
                // model in the argument throws a NullPointerException.
                return name.manufacturer.equals(manufacturer) && name.model.equals(model);
            }
            // Any object that is not a DeviceName falls back to identity comparison.
            return super.equals(object);
        }
    }

    private static final DeviceName[] exceptionsArray = {
        new DeviceName("Hewlett-Packard", "HP Slate 10 HD"),
        new DeviceName("Hewlett-Packard", "HP Slate 7 HD")
    };

    /**
     * Arrays.asList gives a fixed-size list backed by exceptionsArray, so add and remove throw.
     */
    public static final List<DeviceName> EXCEPTIONS = Arrays.asList(exceptionsArray);
}
