/*
 * Immutable payoff carrying a latitude, longitude and altitude, together with the trigger type
 * passed to the base class; its payoff type is always LOCATION. The class is package-private, so
 * it can only be built from within this package.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Location;

class LocationPayoff extends PayoffBase implements Location
{
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public LocationPayoff(final double latitude, final double longitude, final double altitude, final TriggerType triggerType)
    {
        super(triggerType);
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public double getAltitude()
    {
        return altitude;
    }

    @Override
    public PayoffType getPayoffType()
    {
        return PayoffType.LOCATION;
    }

}
