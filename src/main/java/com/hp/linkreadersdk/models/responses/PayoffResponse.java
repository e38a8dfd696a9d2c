package com.hp.linkreadersdk.models.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.payoffs.LppPayoff;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the class representing the LppPayoff response from network
 */
public class PayoffResponse implements Parcelable {

    private LppPayoff lppPayoff;
    /**
     * Starts empty rather than null, so setAdditionalProperty can put without a null check.
     */
    private Map<String, Object> additionalProperties = new HashMap();

    /**
     * Obtains lppPayoff
     *
     * @return lppPayoff, null if payoff not set
     */
    public LppPayoff getLppPayoff() {
        return lppPayoff;
    }

    /**
     * Object value of the lppPayoff
     *
     * @param lppPayoff that could be a valid lppPayoff or a error lppPayoff
     */
    public void setLppPayoff(LppPayoff lppPayoff) {
        this.lppPayoff = lppPayoff;
    }

    /**
     * Obtains all additional parameters added to the payoff
     *
     * @return Map with each of the extra values
     */
    public Map<String, Object> getAdditionalProperties() {
        // Returns the field itself, so changes made through this map show up in this object and in
        // what writeToParcel writes.
        return this.additionalProperties;
    }

    /**
     * Allows to set any value with a specific key to the payload of the payoff, this is for non used
     * values added by the server
     *
     * @param name  Identifier of the parameter
     * @param value Value of the parameter
     */
    public void setAdditionalProperty(String name, Object value) {
        // A repeated name replaces the earlier value.
        this.additionalProperties.put(name, value);
    }

    /**
     * Describes the different types of objects that may be contained in the parcel
     *
     * @return through a bit mask
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Necessary method to take an object and write it into a parcel, in order
     * to be able to send the object through an Intent
     *
     * @param dest  {@link Parcel} where the object is going to be written
     * @param flags no specific flags as the flags parameter in this method
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(lppPayoff);
        // writeValue only handles value types that Parcel knows, so a map entry of any other type
        // makes this throw at write time. The write order, payoff then map, must match the reads
        // in createFromParcel.
        dest.writeValue(additionalProperties);
    }

    /**
     * Creates a parcelable {@link Creator} to be able to recreate
     * this object when received through an {@link android.content.Intent}
     */
    public static final Creator<PayoffResponse> CREATOR = new Creator<PayoffResponse>() {

        /**
         * Recreates the previously parcelable {@link PayoffResponse} and returns it
         * @param in {@link Parcel} to be decompose into a {@link PayoffResponse}
         * @return decomposed {@link PayoffResponse} from parcel
         */
        @Override
        @SuppressWarnings("unchecked")
        public PayoffResponse createFromParcel(Parcel in) {
            PayoffResponse payoffResponse = new PayoffResponse();
            payoffResponse.lppPayoff = ((LppPayoff) in.readValue((LppPayoff.class.getClassLoader())));
            // Replaces the map created by the field initializer with the one read back from the
            // parcel.
            payoffResponse.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
            return payoffResponse;
        }

        @Override
        public PayoffResponse[] newArray(int size) {
            return new PayoffResponse[size];
        }

    };

}
