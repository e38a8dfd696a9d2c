package com.rentatix.aurasmaplugin.util;

import com.rentatix.aurasmasdk.errors.RentatixServerException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.request.Request;
import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;

/**
 * An RentatixRequest that performs a HEAD request to an RentatixServer to retrieve the Location
 * header which should point to the help URL for the app
 */

public class HelpHeadRequest extends Request<String> {

	/**
	 * Redirects are not followed, so the 301/302 response stays visible and its Location header
	 * can be read.
	 */
	public HelpHeadRequest() {
		setRequestMethod("HEAD");
		setRentatixServerType(ServerType.PHONE);
		setEndpoint("phone/help");
		setFollowsRedirects(false);
	}

	@Override
	protected void writeOutputStream(HttpURLConnectionWrapper httpURLConnectionWrapper)
			throws Exception {
		//We have no output stream data to write for this request
	}

	@Override
	protected String readResponse(HttpResponse httpResponse) throws Exception {
		String locationHeader = null;
		// Only 301 and 302 are accepted. Any other status, or a redirect with no Location header,
		// throws with the status code.
		if (httpResponse.getStatusCode() == 301 || httpResponse.getStatusCode() == 302) {
			locationHeader = httpResponse.getResponseHeader("Location");
		}


		if (locationHeader == null) {
			throw new RentatixServerException("Unknown Error", "Unknown error",
					httpResponse.getStatusCode());
		}
		return locationHeader;
	}
}
