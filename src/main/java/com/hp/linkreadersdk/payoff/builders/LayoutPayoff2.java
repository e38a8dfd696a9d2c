/*
 * Holds a layout-type payoff whose label, actions, analytic id, content type and data are filled
 * in through setters after construction, as RichPayoffHandler does when it converts a rich payoff.
 * It can be passed between Android components as a Parcelable: writeToParcel writes five fields,
 * and the CREATOR reads them back in the same order into an instance made by the no-argument
 * constructor. getContent reads through the stored data object, so data must be set before it is
 * called.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.PayoffData;
import com.hp.linkreadersdk.coins.payoff.PayoffDataContent;
import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Layout;

import java.io.Serializable;
import java.util.List;

public class LayoutPayoff2 extends ParcelablePayoff implements Layout, Serializable
{
    private String contentType;
    private String label;
    private List<PayoffAction> actions;
    private String analyticId;
    /**
     * Source of getContent; it stays null until setData is called.
     */
    private PayoffData.Data data;
    private Number version;

    LayoutPayoff2(final TriggerType triggerType)
    {
        super(triggerType);
    }

    LayoutPayoff2()
    {
    }

    @Override
    public Number getVersion()
    {
        return version;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    public void setLabel(final String label)
    {
        this.label = label;
    }

    @Override
    public List<PayoffAction> getActions()
    {
        return actions;
    }

    @Override
    public PayoffDataContent getContent()
    {
        // Delegates to the stored data, so calling this while data is null throws
        // NullPointerException.
        return data.getContent();
    }

    public PayoffData.Data getData()
    {
        return data;
    }

    public void setData(final PayoffData.Data data)
    {
        this.data = data;
    }

    public void setActions(final List<PayoffAction> actions)
    {
        this.actions = actions;
    }

    public void setAnalyticId(final String analyticId)
    {
        this.analyticId = analyticId;
    }

    @Override
    public String getAnalyticID()
    {
        return analyticId;
    }

    @Override
    public PayoffType getPayoffType()
    {
        return PayoffType.LAYOUT;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The order contentType, label, actions, analyticId, data must match readPayoff exactly,
        // because a Parcel is read back sequentially; writeValue also records nulls, so unset
        // fields come back as null.
        dest.writeValue(this.contentType);
        dest.writeValue(this.label);
        dest.writeValue(this.actions);
        dest.writeValue(this.analyticId);
        dest.writeValue(this.data);
    }

    public void setContentType(final String contentType)
    {
        this.contentType = contentType;
    }

    public static final Parcelable.Creator<LayoutPayoff2> CREATOR = new Parcelable.Creator<LayoutPayoff2>()
    {

        @Override
        public LayoutPayoff2 createFromParcel(final Parcel source)
        {
            return readPayoff(source);
        }

        @Override
        public LayoutPayoff2[] newArray(final int size)
        {
            return newPayoffArray(size);
        }

        // Each readValue consumes the next value written by writeToParcel; the class loader lets
        // the Parcel rebuild custom types such as PayoffAction and PayoffData.Data.
        public LayoutPayoff2 readPayoff(final Parcel source)
        {

            LayoutPayoff2 payoff = new LayoutPayoff2();
            payoff.contentType = (String) source.readValue(String.class.getClassLoader());
            payoff.label = (String) source.readValue(String.class.getClassLoader());
            // The cast to a generic List is unchecked, so a wrong element type would only fail
            // later, when an element is used.
            payoff.actions = (List<PayoffAction>) source.readValue(PayoffAction.class.getClassLoader());
            payoff.analyticId = (String) source.readValue(String.class.getClassLoader());
            payoff.data = (PayoffData.Data) source.readValue(PayoffData.Data.class.getClassLoader());
            return payoff;
        }

        public LayoutPayoff2[] newPayoffArray(int size)
        {
            return new LayoutPayoff2[size];
        }

    };

}
