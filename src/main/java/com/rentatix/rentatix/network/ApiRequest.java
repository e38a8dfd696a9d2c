package com.rentatix.rentatix.network;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.data.ServerResponse;

/**
 * A request whose answer the caller reads itself: its bytes as the server sent them (an image, a list, or
 * nothing).
 */
public class ApiRequest extends Request<byte[]> {

    public ApiRequest(ServerType serverType, String path) {
        super(serverType, path);
    }

    @Override
    protected byte[] readResponse(ServerResponse response) {
        return response.getBody();
    }
}
