/*
 * Represents a rich layout payoff whose content is stored as Base64-encoded JSON inside
 * LayoutPrivateData. getPayoffData decodes that JSON on first use and caches the resulting
 * PayoffData. Every content accessor goes through it, guarded by hasContent or the actions null
 * checks, so missing parts yield "", false, 0 or an empty list. Instances come from fromLppPayoff
 * (which also resolves action icons through an IconRepositoryService), from fromLayoutPayoff2, or
 * from a parcel. Parcelling writes the id and both JSON forms as a three-string array, which the
 * Parcel constructor reads back in the same order.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.hp.linkreadersdk.coins.icon.Icon;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.ContentType;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.PayoffData;
import com.hp.linkreadersdk.coins.payoff.PayoffDataContent;
import com.hp.linkreadersdk.coins.payoff.UnsupportedContentTypeException;
import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.RichPayoff;
import com.hp.linkreadersdk.resolver.gson.IconAdapter;

import ezvcard.util.org.apache.commons.codec.binary.StringUtils;

import java.util.Collections;
import java.util.List;

public class LayoutPayoff extends ParcelablePayoff implements RichPayoff, com.hp.linkreadersdk.coins.payoff.Payoff.RichPayoff {

	private String decodedJson;
	/**
	 * Holds the encoded layout. It must be set before any accessor runs, since they all read
	 * privateData.getData() or decode from it.
	 */
	public LayoutPrivateData privateData;
	/**
	 * Cache of the decoded layout: null until getPayoffData first runs, or already set when
	 * restored from a parcel.
	 */
	private PayoffData payoffData;
	public String payoffId;

	public LayoutPayoff(){

	}

	/**
	 * Reads the array written by writeToParcel: index 0 is the id, 1 the private data JSON and 2
	 * the already decoded PayoffData JSON, so no Base64 decoding is needed afterwards. This plain
	 * Gson has no IconAdapter registered, unlike the one in getPayoffData.
	 */
	public LayoutPayoff(Parcel parcel){
		super();

		String[] payoffDataArr= new String[3];
		parcel.readStringArray(payoffDataArr);

		Gson gson = new Gson();

		payoffId  = payoffDataArr[0];
		privateData = gson.fromJson(payoffDataArr[1], LayoutPrivateData.class);
		payoffData = gson.fromJson(payoffDataArr[2], PayoffData.class);
	}

	public void setPrivateData(LayoutPrivateData privateData) {
		this.privateData = privateData;
	}

	public void setPayoffId(String payoffId) {
		this.payoffId = payoffId;
	}

	/**
	 * Decodes once: Base64 text to UTF-8 JSON, then into PayoffData with IconAdapter handling Icon
	 * fields. Later calls return the cached object, so changing privateData afterwards does not
	 * refresh it.
	 */
	public PayoffData getPayoffData() {

		if (payoffData == null){
			decodedJson = StringUtils.newStringUtf8(Base64.decode(privateData.getData(), Base64.DEFAULT));
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Icon.class, new IconAdapter());

			Gson gson = gsonBuilder.create();
			payoffData = gson.fromJson(decodedJson, PayoffData.class);
		}

		return payoffData;

	}

	public int getLayoutVersion() {
		// -1 signals that no layout could be decoded.
		return getPayoffData()==null?-1:getPayoffData().getVersion();
	}

	public String getLabel() {
		return hasContent() ? getPayoffData().getData().getContent().getLabel() : "";
	}

	public String getImageUrl() {
		return hasContent() ? getPayoffData().getData().getContent().getData().getImageURL() : "";
	}

	public Optional<PayoffDataContent.ContentData.ContentDataPayoff> getContentPayoff() {
		return hasContent() ? Optional.of(getPayoffData().getData().getContent().getData().getPayoff())
		                    : Optional.<PayoffDataContent.ContentData.ContentDataPayoff>absent();
	}

	public String getUrl() {
		return hasContent() ? getPayoffData().getData().getContent().getData().getURL() : "";
	}

	public boolean isContentAutoplay() {
		return hasContent() ? getPayoffData().getData().getContent().getData().isAutoplay() : false;
	}

	public boolean isContentFullscreen() {
		return hasContent() ? getPayoffData().getData().getContent().getData().isFullscreen() : false;
	}

	/**
	 * Checks the raw encoded data before calling getPayoffData, so no decoding is tried when there
	 * is nothing to decode. A missing level at any depth gives 0.
	 */
	public int getActionsCount() {
		return (privateData.getData() != null
				&& getPayoffData() != null
				&& getPayoffData().getData() != null
				&& getPayoffData().getData().getActions() != null) ? getPayoffData().getData().getActions().size() : 0;
	}

	public List<PayoffAction> getActions() {
		return getActionsCount() > 0 ? getPayoffData().getData().getActions() : Collections.<PayoffAction> emptyList();
	}

	public String getAnalyticId() {
		return payoffId;
	}

	public PayoffData getDeserializedData() {
		return getPayoffData();
	}

	/**
	 * Mutates the cached PayoffData, so the removal also shows up in writeToParcel and in
	 * equality. It needs a decoded layout with data present.
	 */
	public void removePayoffAction(PayoffAction payoffAction) {
		getPayoffData().getData().removeAction(payoffAction);
	}

	/**
	 * A YouTube URL overrides whatever content type label the layout declares. Otherwise the label
	 * is mapped by ContentType.fromLabel, which is declared to throw
	 * UnsupportedContentTypeException.
	 */
	public ContentType getContentType() throws UnsupportedContentTypeException {
		return isYouTube() ? ContentType.YOUTUBE : ContentType.fromLabel(getPayoffData().getData().getContent().getType());
	}

	private boolean isYouTube() {
		String url = getUrl();
		// The whole URL must match, so any text containing one of the listed YouTube path forms
		// counts. Examples are "youtu.be/abc" and "youtube.com/watch?v=abc".
		return TextUtils.isEmpty(url) ? false : url.matches("^.*(youtu.be\\/|youtube.com\\/v\\/|youtube.com\\/.*u\\/\\w\\/|youtube.com\\/embed\\/|youtube.com\\/watch\\?v=|ytscreeningroom\\?v=|\\&v=)([^#\\&\\?]*).*");
	}

	/**
	 * All five levels must be present. The first check avoids decoding when the private data holds
	 * nothing.
	 */
	private boolean hasContent() {
		return privateData.getData() != null
				&& getPayoffData() != null
				&& getPayoffData().getData() != null
				&& getPayoffData().getData().getContent() != null
				&& getPayoffData().getData().getContent().getData() != null;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( !(o instanceof LayoutPayoff) ) return false;

		LayoutPayoff that = (LayoutPayoff) o;
		// Compares the fields directly rather than through getPayoffData. An instance whose layout
		// has not yet been decoded therefore differs from an otherwise equal one that has been,
		// and hashCode behaves the same way.
		if ( payoffData != null ? !payoffData.equals(that.payoffData) : that.payoffData != null ) return false;
		if ( privateData != null ? !privateData.equals( that.privateData ) : that.privateData != null ) return false;
		return payoffId != null ? payoffId.equals( that.payoffId ) : that.payoffId == null;

	}

	@Override
	public int hashCode() {
		int result = payoffId != null ? payoffId.hashCode() : 0;
		result = 31 * result + (privateData != null ? privateData.hashCode() : 0);
		result = 31 * result + (payoffData != null ? payoffData.hashCode() : 0);
		return result;
	}

	public static final Parcelable.Creator<LayoutPayoff> CREATOR = new Parcelable.Creator<LayoutPayoff>() {

		@Override
		public LayoutPayoff createFromParcel( Parcel parcel ) {
            return parseFromParcel(parcel);
        }

		protected LayoutPayoff parseFromParcel(Parcel parcel) {

            return new LayoutPayoff(parcel);
        }

		@Override
		public LayoutPayoff[] newArray( int i ) {
			return new LayoutPayoff[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		Gson gson = new Gson();

		String privateDataJson  = gson.toJson(privateData, LayoutPrivateData.class);
		String payoffDataJson = gson.toJson(getPayoffData(), PayoffData.class);

		// getPayoffData forces decoding before writing, so the receiving side gets the decoded
		// JSON in slot 2 alongside the original private data.
		dest.writeStringArray(new String[]{ payoffId, privateDataJson, payoffDataJson});
	}

	public static LayoutPayoff fromLppPayoff(LppRichPayoff lpp, IconRepositoryService iconRepositoryService) {
		LayoutPayoff layoutPayoff = new LayoutPayoff();

		LayoutPrivateData privateData = new LayoutPrivateData();
		// The LPP private data map must carry String values under "content-type" and "data"; a
		// missing key leaves that field null.
		privateData.setContentType( (String)lpp.getPrivateDataData().get("content-type") );
		privateData.setData( (String)lpp.getPrivateDataData().get("data") );

		layoutPayoff.setPrivateData( privateData );
		// The id taken from the LPP version is what getAnalyticId later returns.
		layoutPayoff.setPayoffId(lpp.getVersion());
		// Decodes eagerly, so the layout is parsed and cached here before icons are resolved on
		// its actions.
		layoutPayoff.getPayoffData();


		resolveIcons(layoutPayoff, iconRepositoryService);

		return layoutPayoff;
	}

	/**
	 * The rich payoff that the payoff factory made a LayoutPayoff2 of, as the payoff screen shows
	 * it: its layout, icons resolved, goes back into the private data as the resolver sends it.
	 */
	public static LayoutPayoff fromLayoutPayoff2(LayoutPayoff2 layoutPayoff2) {
		JsonObject layout = new JsonObject();
		layout.add("data", new Gson().toJsonTree(layoutPayoff2.getData()));
		LayoutPrivateData privateData = new LayoutPrivateData();
		// Only the "data" key is set, so contentType stays null, and the payoff data is left
		// undecoded until first access. NO_WRAP keeps the Base64 on one line, and the DEFAULT
		// decoding in getPayoffData reads it back.
		privateData.setData(Base64.encodeToString(StringUtils.getBytesUtf8(layout.toString()), Base64.NO_WRAP));

		LayoutPayoff layoutPayoff = new LayoutPayoff();
		layoutPayoff.setPrivateData(privateData);
		layoutPayoff.setPayoffId(layoutPayoff2.getAnalyticID());
		return layoutPayoff;
	}

	/**
	 * Replaces the icon of each action that has an icon id with the repository's version. When the
	 * lookup throws IllegalStateException, that action gets an empty Icon instead, so one failed
	 * lookup does not stop the rest. Actions without an icon or id are left alone.
	 */
	private static void resolveIcons( LayoutPayoff layoutPayoff, IconRepositoryService iconRepositoryService ) {
		for(PayoffAction payoffAction: layoutPayoff.getActions()){
			if(payoffAction.getIcon() != null && payoffAction.getIcon().getId()!= null) {
				Icon resolved;
				try {
					resolved = resolveIcon( payoffAction, iconRepositoryService );
					payoffAction.setIcon(resolved);
				} catch (IllegalStateException e) {
					payoffAction.setIcon(new Icon());
				}
			}
		}
	}

	private static Icon resolveIcon( PayoffAction payoffAction, IconRepositoryService iconRepositoryService ) {
		return iconRepositoryService.getIconById(payoffAction.getIcon().getId());
	}

	public PayoffType getPayoffType(){
		return PayoffType.LAYOUT;
	}



	/**
	 * Pairs the encoded layout with its content type. equals and hashCode use both fields, so two
	 * instances match only when the content type and the Base64 text are both the same.
	 */
	public static class LayoutPrivateData {

		public String contentType;
		String data;

		public String getData() {
			return data;
		}

		public void setContentType( String contentType ) {
			this.contentType = contentType;
		}

		public void setData( String data ) {
			this.data = data;
		}

		@Override
		public boolean equals( Object o ) {
			if ( this == o ) return true;
			if ( o == null || getClass() != o.getClass() ) return false;

			LayoutPrivateData that = (LayoutPrivateData) o;
			if ( contentType != null ? !contentType.equals( that.contentType ) : that.contentType != null ) return false;
			return data != null ? data.equals( that.data ) : that.data == null;

		}

		@Override
		public int hashCode() {
			int result = data != null ? data.hashCode() : 0;
			result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Always reports QR code as the source, whichever trigger produced the payoff.
	 */
	public TriggerType getSource() {
		return TriggerType.QRCODE;
	}
}
