package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.payload.Payload;

/**
 * Resolves payloads to their content. Its results and errors reach the main thread through ResolverNotify, which
 * tells the resolver first and then each ResolverListener.
 */
public abstract class PayloadResolver {

    public enum ResolverError {
        None,
        Error_Not_Started,
        Error_Default_Credentials,
        Error_Invalid_Credentials,
        Error_Network,
        Error_Invalid_Response,
        Error_Service_Not_Available
    }

    public interface ResolverListener {
        void onPayloadResolved(ApiResponse response);
        void onError(Payload payload, ResolverError error);
    }

    public abstract void onPayloadResolved(ApiResponse response);

    public abstract void onError(Payload payload, ResolverError error);
}
