/*
 * Carries HTML markup together with the base URL and character encoding it should be loaded with,
 * and reports itself as the HTML payoff type. The CREATOR rebuilds an instance from a parcel
 * through the empty constructor, filling the fields directly.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.enums.PayoffType;

public class HtmlPayoff extends PayoffBase {

	public String html;
	private String baseUrl;
	private String encoding;

	public HtmlPayoff(){

	}

	public HtmlPayoff(String html, String baseUrl, String encoding) {
		this.html = html;
		this.baseUrl = baseUrl;
		this.encoding = encoding;
	}

	@Override
	public PayoffType getPayoffType() {
		return PayoffType.HTML;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getEncoding() {
		return encoding;
	}

	public static final Parcelable.Creator<HtmlPayoff> CREATOR = new Parcelable.Creator<HtmlPayoff>() {

		@Override
		public HtmlPayoff createFromParcel( Parcel parcel ) {
            return parseFromParcel(parcel);
        }

		protected HtmlPayoff parseFromParcel(Parcel parcel) {
			HtmlPayoff payoff = new HtmlPayoff();

            // Values are read in the order base URL, encoding, then HTML, so whatever writes an
            // HtmlPayoff into a parcel has to write them in that same order.
            payoff.baseUrl  = (String)parcel.readValue( String.class.getClassLoader() );
            payoff.encoding = (String)parcel.readValue( String.class.getClassLoader() );
            payoff.html = (String)parcel.readValue(String.class.getClassLoader());

            return payoff;
        }

		@Override
		public HtmlPayoff[] newArray( int i ) {
			return new HtmlPayoff[i];
		}
	};

}
