/*
 * Reads latitude, longitude and an optional altitude from a geo string and builds a
 * LocationPayoff. createPayoff first calls parseCoordinates on the shared GeoPointReader, which
 * stores the regex groups, and only then reads them through the getters. The reader keeps that
 * state between calls, so each parse replaces the previous result. Altitude defaults to 0 when it
 * is absent or empty.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

public class GeoPayoffParser implements PayoffHandler {


    GeoPointReader reader = new GeoPointReader();

    @Override
    public boolean canHandle( Object payoffData ) {
        if(payoffData instanceof String)
            return QRCodeKnownTypes.GEO.uriHasType((String)payoffData,null);
        return false;
    }

    @Override
    public Payoff createPayoff( Object payoffData, TriggerType triggerType ) throws PayoffParseException {

        LocationPayoff payoff = null;

        if(payoffData instanceof String) {

            reader.parseCoordinates((String) payoffData);

            String lat = reader.getLatitude();
            String lng = reader.getLongitude();
            String alt = reader.getAltitude();
            // Non-numeric latitude or longitude text makes parseDouble throw
            // NumberFormatException, which is not turned into PayoffParseException.
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lng);

            double altitude = (alt!=null && !alt.isEmpty())?Double.parseDouble(alt):0;
            payoff = new LocationPayoff(latitude, longitude, altitude, triggerType);
        }

        return payoff;
    }


    private class GeoPointReader {

        RegexHelper matcher = new RegexHelper();
        private String[] parts;

	    public void parseCoordinates( String payoffData ) throws PayoffParseException {
            // Example: "geo:1.5,2.5,30" yields the groups "1.5", "2.5" and "30". Without the third
            // part, getAltitude treats a missing or null third entry as no altitude.
            String[] result = matcher.matchGroups(GeoPattern.GEO_PATTERN.pattern,payoffData.trim(),3);
		    //at least we need lat,lng
		    if(result.length>=2){
			    parts = result;
		    }else{
			    throw new PayoffParseException();
		    }
        }

        public String getLatitude(){
            return parts[0];
        }

        public String getLongitude(){
            return parts[1];
        }

	    public String getAltitude() {

		    String altitude;
		    if(parts.length > 2 && parts[2]!=null) {
			    altitude = parts[2];
		    }else{
			    altitude = null;
		    }
		    return altitude;
	    }
    }

    enum GeoPattern {
        /**
         * Latitude and longitude each stop at the first comma, semicolon or backslash. The
         * optional altitude, after a further comma, stops only at a semicolon or backslash. (?i)
         * lets "GEO:" match too.
         */
        GEO_PATTERN("(?i).*geo:([^\\\\;,]*),([^\\\\;,]*)(?:,([^\\\\;]*)?)?");

        public final String pattern;
        GeoPattern(String pattern){
            this.pattern = pattern;
        }
    }



}
