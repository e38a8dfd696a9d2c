package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The LocalContentService is used to obtain Aura ids stored on the device.
 * <p/>
 * One instance is kept per RentatixContext.
 */
public final class LocalContentService {

    /**
     * One service per context, created on first request and kept in this static map; lookup
     * depends on RentatixContext's equals and hashCode.
     */
    private static Map<RentatixContext, LocalContentService> contextToServiceMap = new HashMap<RentatixContext, LocalContentService>();

    private final RentatixContext rentatixContext;

    private LocalContentService(RentatixContext context) {
        this.rentatixContext = context;
    }

    /**
     * Obtains an instance of LocalContentService.
     *
     * @param rentatixContext The context associated with a user
     * @return LocalContentService
     * @throws RentatixException if rentatixContext is null
     */
    public static LocalContentService getService(RentatixContext rentatixContext) throws RentatixException {
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        LocalContentService service = contextToServiceMap.get(rentatixContext);
        if (service != null) {
            return service;
        }

        service = new LocalContentService(rentatixContext);
        contextToServiceMap.put(rentatixContext, service);
        return service;
    }

    /**
     * Lists the ids of Auras stored on the device, paged by the given options.
     *
     * @param options  the listing options; defaults are used when null
     * @param callback The result callback for handling a list of Auras ids after they have been sourced from the device
     * @throws RentatixException if callback is null
     */
    public void listAuras(ListOptions options, ResultHandler<List<String>> callback) throws RentatixException {
        // The callback is called on the caller's thread before this method returns, always with
        // null as its second argument.
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback cannot be null"), RentatixErrorType.CALLBACK_IS_NULL);
        }
        ListOptions localListOptions;
        if (options == null) {
            // With no options, paging defaults to the first 10 ids.
            localListOptions = new ListOptions();
        } else {
            localListOptions = options;
        }

        List<String> allIds = rentatixContext.getAuraStore().getAllIds();
        // A skip at or past the end gives an empty list instead of a range error; for example,
        // skip 5 over 5 ids returns an empty list.
        if (localListOptions.getSkip() >= allIds.size()) {
            callback.handleResult(new ArrayList<String>(), null);
        } else {
            // End is clamped to the list size: with 25 ids, skip 20 and limit 10, end is min(30,
            // 25) = 25, giving ids 20 to 24. subList returns a view of allIds, not a copy.
            int end = Math.min(localListOptions.getSkip() + localListOptions.getLimit(), allIds.size());
            List<String> ret = allIds.subList(localListOptions.getSkip(), end);
            callback.handleResult(ret, null);
        }
    }

}
