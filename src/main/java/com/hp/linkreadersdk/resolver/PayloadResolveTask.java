/*
 * Resolves a trigger id by sending an HTTPS GET to the resolver URL taken from preferences, then
 * reports the outcome to a ResolverResponseHandler. doInBackground runs off the main thread and
 * records its outcome in the fields wasSuccessful, responseCode, exception and payoffResponse.
 * onPostExecute then reads those fields on the main thread and calls exactly one handler method. A
 * caught exception goes to onNetworkError, a non-200 status goes to onError, and a 200 response
 * with a parsed body goes to onSuccess.
 */
package com.hp.linkreadersdk.resolver;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;

import com.hp.linkreadersdk.api.LPPType;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.resolving.NetworkError;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.models.responses.PayoffResponse;
import com.hp.linkreadersdk.models.translators.PayoffResponseTranslator;
import com.hp.linkreadersdk.payoff.ResolveError;
import com.hp.linkreadersdk.utils.Utils;

import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class PayloadResolveTask extends AsyncTask<String, Void, String> {

  private final RichPayoffValidator richPayoffValidator;
  private final String payloadDataAsString;

  private ResolverResponseHandler handler;
  private String clientID;
  private String appID;
  private boolean wasSuccessful = true; // Marks the response status of the resolveService
  private PayoffResponse payoffResponse;
  /**
   * Stays -1 if no status was read, but onError reads it only when no exception was caught, and by
   * then a status has been read.
   */
  private int responseCode = -1;
  private Exception exception;
  private IconRepositoryService iconRepositoryService;
  private Context context;

  /**
   * This Async task resolves the LPP payload when we have network connection.
   */
  public PayloadResolveTask(String clientID, String appID, ResolverResponseHandler handler,
      String payloadDataAsString, RichPayoffValidator richPayoffValidator,
      IconRepositoryService iconRepositoryService, Context context) {
    this.clientID = clientID;
    this.appID = appID;
    this.handler = handler;
    this.payloadDataAsString = payloadDataAsString;
    this.richPayoffValidator = richPayoffValidator;
    this.iconRepositoryService = iconRepositoryService;
    this.context = context;
  }

  @Override
  protected String doInBackground(String... params) {

    HttpsURLConnection myConnection = null;
    try {
      // params[0] becomes the triggerid query value. If the resolver URL were not https, the cast
      // on the next line would throw, and the catch would report that as a network error.
      URL url = new URL(LPPType.fromPreferences(context).getResolverUrl() + "/resolver/resolve?triggerid=" + params[0]);
      myConnection = (HttpsURLConnection) url.openConnection();

      // Passing a null location and false here means X-user-info carries no location and no
      // Authorization header is sent.
      setHeaders(clientID, appID, myConnection, null, Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID), "GET", false, "");
      // Cleared before connecting so that any outcome other than a 200 ends as a failure. Only the
      // 200 case sets it back.
      wasSuccessful = false;
      myConnection.connect();
      responseCode = myConnection.getResponseCode();

      switch (responseCode) {
        case 200:
          wasSuccessful = true;
          // If reading or translating the body throws, the catch clears wasSuccessful and records
          // the exception. A 200 response then reaches the handler as a network error.
          payoffResponse = PayoffResponseTranslator
              .getPayoffResponse(Utils.inputStreamToString(myConnection.getInputStream(), null));
          break;
        // A status such as 404 leaves wasSuccessful false and exception null, so onPostExecute
        // maps 404 through ResolveError.
        default:
          break;
      }
    } catch (Exception e) {
      wasSuccessful = false;
      exception = e;
      e.printStackTrace();
    } finally {
      if (myConnection != null) {
        myConnection.disconnect();
      }
    }
    // The task result is unused; all outcomes travel through the fields read in onPostExecute.
    return null;
  }

  @Override
  protected void onPostExecute(String s) {

    // Status codes are mapped only when no exception was caught; a caught exception, such as an
    // UnknownHostException, becomes a network error.
    if(!wasSuccessful) {
      if(exception != null){
        if(exception instanceof UnknownHostException) {
          NetworkError networkError = new NetworkError(exception, false);
          handler.onNetworkError(networkError);
        } else {
          handler.onNetworkError(new NetworkError(exception, false));
        }
      } else {
        ResolveError errorFromStatusCode = ResolveError.getErrorFromStatusCode(responseCode);
        handler.onError(errorFromStatusCode);
      }
    }else {
      handler.onSuccess(payoffResponse);
    }
    super.onPostExecute(s);
  }

  /**
   * With no location, the header reads "app=C,appID=A,device_id=D,version=3.4.0". A location adds
   * "location=lat:lng" before the version.
   */
  private void setHeaders(String clientID, String appID,
      HttpsURLConnection myConnection, Location lastKnownLocation, String deviceId,
      String methodType, boolean isGhostShopperLoggedin, String accessToken)
      throws ProtocolException {
    // setRequestMethod throws ProtocolException for a method the connection rejects, hence the
    // throws clause. All headers must be set before connect() is called.
    myConnection.setRequestMethod(methodType);
    myConnection.setRequestProperty("Accept-Encoding", "identity");
    myConnection.setRequestProperty("Accept", "application/json");
    myConnection.setRequestProperty("Content-Type", "application/json");

    if(null != lastKnownLocation) {
      myConnection.setRequestProperty("X-user-info",
          String.format("app=%s,appID=%s,device_id=%s,location=%s:%s,version=%s", clientID, appID,
              deviceId, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
              "3.4.0"));
    } else {
      myConnection.setRequestProperty("X-user-info",
          String.format("app=%s,appID=%s,device_id=%s,version=%s", clientID, appID, deviceId,
              "3.4.0"));
    }
    if (isGhostShopperLoggedin) {
      myConnection.setRequestProperty("Authorization",
          "Bearer " + accessToken);
    }
  }
}
