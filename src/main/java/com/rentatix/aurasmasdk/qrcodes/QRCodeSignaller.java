/*
 * Turns code events into a usage record and listener callbacks. Each event first posts a usage
 * event whose payload is JSON holding the result's text. A URI result is then offered to the
 * social helper as a subscribe link. Only when the helper does not claim the link are the
 * registered tracking handlers told that the code was found or dropped. Handlers are added and
 * removed through a set that both paths share.
 */
package com.rentatix.aurasmasdk.qrcodes;

import android.net.Uri;

import com.rentatix.aurasmasdk.TrackingControllerEventHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.usage.UsageManager;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.SocialHelper;
import com.google.zxing.client.result.URIParsedResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeSignaller implements QRCodeEventHandler {
	
	private static final ALog LOG = new ALog("QRCode Event Handler");
	
	private final UsageManager usageManager;
	private final SocialHelper socialHelper;
	/**
	 * A hash set, so a handler equal to one already present is stored once, and the order of
	 * callbacks is not defined.
	 */
	private final Set<TrackingControllerEventHandler> trackingControllerEventHandlerSet = new HashSet<TrackingControllerEventHandler>();
	
	
	public QRCodeSignaller(UsageManager usageManager, SocialHelper socialHelper){
		this.usageManager = usageManager;
		this.socialHelper = socialHelper;
	}
	
	public void addTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
		this.trackingControllerEventHandlerSet.add(trackingControllerEventHandler);
	}

	public void removeTrackingControllerEventHandler(TrackingControllerEventHandler trackingControllerEventHandler) {
		this.trackingControllerEventHandlerSet.remove(trackingControllerEventHandler);
	}
	
	@Override
	public void onQRCodeEvent(QRCodeEvent qrCodeEvent) {

		switch (qrCodeEvent.getQRCodeEventType()) {
			case QR_CODE_FOUND:
				JSONObject qrEventJSON = new JSONObject();
				try {
					qrEventJSON.put("data", qrCodeEvent.getResult().toString());
				} catch (JSONException e) {
					// If the put fails, the error is only logged and the usage event still posts,
					// carrying the empty object's text "{}".
					LOG.error("Error creating JSON object:", e);
				}
				usageManager.postUsageEvent(
					3005,
					qrEventJSON.toString(),
					false);
				if (qrCodeEvent.getResult() instanceof URIParsedResult) {
					URIParsedResult result = (URIParsedResult) qrCodeEvent.getResult();
					Uri uri = Uri.parse(result.getURI());
					try {
						// A true return means the helper took the URI as a subscribe link, and
						// break then leaves the switch so no foundCode callbacks are made. A
						// thrown exception is logged and falls through to the normal callbacks.
						if (socialHelper.handleSubscribeURL(uri, trackingControllerEventHandlerSet)) {
							break;
						}
					} catch (RentatixException e) {
						LOG.error("Error handling subscribe url", e);
					}
				}
				for (TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlerSet){
					trackingControllerEventHandler.foundCode(qrCodeEvent.getResult());
				}
				break;
			case QR_CODE_DROPPED:
				JSONObject qrEventJSON2 = new JSONObject();
				try {
					qrEventJSON2.put("data", qrCodeEvent.getResult().toString());
				} catch (JSONException e) {
					LOG.error("Error creating JSON object:", e);
				}
				usageManager.postUsageEvent(
					3006,
					qrEventJSON2.toString(),
					false);
				if (qrCodeEvent.getResult() instanceof URIParsedResult) {
					URIParsedResult result = (URIParsedResult) qrCodeEvent.getResult();
					Uri uri = Uri.parse(result.getURI());
					// Only this throwaway set is passed to the helper, and its single handler
					// accepts any channel, so the registered handlers are never asked to subscribe
					// when a code is dropped. A true result still suppresses droppedCode.
					HashSet<TrackingControllerEventHandler> dummyTrackingControllerEventHandlerSet = new HashSet<>();
					dummyTrackingControllerEventHandlerSet.add(new TrackingControllerEventHandler() {
						@Override
						public boolean handleSubscribe(String channelId) {
							return true;
						}
					});
					try {
						if (socialHelper.handleSubscribeURL(uri, dummyTrackingControllerEventHandlerSet)) {
							break;
						}
					} catch (RentatixException e) {
						LOG.error("Error handling subscribe url", e);
					}
				}
				for (TrackingControllerEventHandler trackingControllerEventHandler : trackingControllerEventHandlerSet){
					trackingControllerEventHandler.droppedCode(qrCodeEvent.getResult());
				}
				break;
			default:
				break;
		}
	}

}
