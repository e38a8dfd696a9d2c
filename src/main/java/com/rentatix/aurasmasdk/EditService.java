/*
 * Sends edits for existing auras, channels and the current user's email to the PHONE server and
 * reports outcomes through a ResultHandler. One EditService is kept per RentatixContext in a
 * static map. Each edit method throws if the callback is null; it reports bad input or the wrong
 * auth state through the callback and returns without sending anything. Valid input goes out as a
 * form POST whose response arrives through withRentatixThreadCallback. There, aura and channel
 * edits delete the edited entity from the context's database before reporting the server's id or
 * an error, and request failures are passed to the callback unchanged.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.PostFormJsonRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.rentatix.aurasmasdk.util.ValidateHelpers;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class EditService
{
    /**
     * Used only to log failures to delete cached entities; those failures never reach the
     * callback.
     */
    private final static ALog LOG = new ALog(EditService.class.getSimpleName());
    /**
     * Keyed by context, so repeated getService calls with an equal context return the same
     * EditService; entries are never removed here.
     */
    private static Map<RentatixContext, EditService> contextToServiceMap = new HashMap<RentatixContext, EditService>();
    /**
     * Supplies the HTTP client, the database and the AuthService lookup for every request.
     */
    private final RentatixContext rentatixContext;

    private EditService(RentatixContext context)
    {
        this.rentatixContext = context;
    }

    /**
     *  If an instance of the EditService for the given RentatixContext exists,
     *  the existing instance is returned. A new EditService instance is
     *  created otherwise.
     *
     * @param rentatixContext
     * @return EditService instance
     * @throws RentatixException If rentatixContext is null.
     */
    @KeepFullSDK
    public static EditService getService(RentatixContext rentatixContext) throws RentatixException
    {
        // Unlike creation, no licence check is made; only a null context is rejected, with
        // RENTATIX_CONTEXT_IS_NULL.
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        // A stored instance is reused; otherwise the new one is put in the map so later calls with
        // this context get it.
        EditService currentService = contextToServiceMap.get(rentatixContext);
        if (currentService != null) {
            return currentService;
        }
        else {
            EditService service = new EditService(rentatixContext);
            contextToServiceMap.put(rentatixContext, service);
            return service;
        }
    }

    /**
     * Move an aura to a different channel
     *
     * @param aura The aura to move
     * @param newChannelId The new channel it should live in
     * @param callback To receive result
     */
    @KeepFullSDK
    public void editAura(final Aura aura, final String newChannelId, final ResultHandler<String> callback) throws RentatixException
    {
        // A null callback is thrown as CALLBACK_IS_NULL because there is no handler to report it
        // to; every later input error goes to the callback instead.
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (aura == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The aura parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // Both id and rev are sent to the server, so an aura lacking either is rejected as
        // PARAMETER_INVALID before any request is built.
        if (aura.getId() == null || aura.getRev() == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The aura is invalid."), RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        if (newChannelId == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The newChannelId parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        PostFormJsonRequest<BasicCouchObject> request = new PostFormJsonRequest<BasicCouchObject>(TypeFactory.defaultInstance().uncheckedSimpleType(BasicCouchObject.class));
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/aura/move");
        // The aura's id and rev are sent as form fields, with the target channel id in the "to"
        // field.
        request.addParam("id", aura.getId());
        request.addParam("rev", aura.getRev());
        request.addParam("to", newChannelId);

        // Submitting returns at once; the outcome is delivered later to the handler registered on
        // the returned task.
        RequestFutureTask future = rentatixContext.getClient().submit(request);
        future.withRentatixThreadCallback(new HttpHandler<BasicCouchObject>() {
            @Override
            public void onResult(BasicCouchObject response)
            {
                try {
                    // The cached aura is deleted before the response is checked, so it is dropped
                    // even when the server returns no id; an SQLException is only logged and the
                    // callback still runs.
                    rentatixContext.getDatabase().deleteById(Aura.class, aura.getId());
                }
                catch (SQLException e) {
                    LOG.error("Error deleting aura from cache: ", e);
                }

                // Success needs a non-null response carrying an id; that id from the server, not
                // the input aura's, is passed on, otherwise RESULT_IS_NULL is reported.
                if (response != null && response.getId() != null) {
                    callback.handleResult(response.getId(), null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Moving aura failed on the Rentatix Cloud", null, RentatixErrorType.RESULT_IS_NULL));
                }
            }

            @Override
            public void handleException(Throwable exception)
            {
                // Request failures are forwarded as they are, so the throwable need not be a
                // RentatixException.
                callback.handleResult(null, exception);
            }
        });
    }

    /**
     * Changes the privacy status of the channel
     *
     * @param channel The channel to modify.
     * @param privacy The new privacy status of the channel.
     * @param callback To receive result.
     */
    public void editChannel(final Channel channel, final ChannelPrivacy privacy, final ResultHandler<String> callback) throws RentatixException
    {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Auth state is checked before any parameter, so a caller who is not a registered user
        // gets INVALID_AUTH_STATE even when channel or privacy is null.
        AuthService authService = AuthService.getService(rentatixContext);
        if (authService.getState() != AuthState.User) {
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("Only a registered user can change their channel privacy."), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        }

        if (channel == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The channel parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (channel.getId() == null || channel.getRev() == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The channel is invalid."), RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        if (privacy == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The channel parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // Unknown is rejected, so only a concrete privacy's server string is sent in the "privacy"
        // field.
        if (ChannelPrivacy.Unknown.equals(privacy)) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The channel parameter should be public or private."), RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        PostFormJsonRequest<BasicCouchObject> request = new PostFormJsonRequest<BasicCouchObject>(TypeFactory.defaultInstance().uncheckedSimpleType(BasicCouchObject.class));
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/channels/changePrivacy");
        request.addParam("channelId", channel.getId());
        request.addParam("channelRev", channel.getRev());
        request.addParam("privacy", privacy.getServerString());

        RequestFutureTask future = rentatixContext.getClient().submit(request);
        future.withRentatixThreadCallback(new HttpHandler<BasicCouchObject>() {
            @Override
            public void onResult(BasicCouchObject response)
            {
                try {
                    // As with auras, the cached channel is deleted whatever the server returns,
                    // and a database error is only logged.
                    rentatixContext.getDatabase().deleteById(Channel.class, channel.getId());
                }
                catch (SQLException e) {
                    LOG.error("Error deleting channel from cache: ", e);
                }
                if (response != null && response.getId() != null) {
                    callback.handleResult(response.getId(), null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Channel privacy change failed on the Rentatix Cloud", null, RentatixErrorType.RESULT_IS_NULL));
                }
            }

            @Override
            public void handleException(Throwable exception)
            {
                callback.handleResult(null, exception);
            }
        });
    }

    /**
     * Changes the email of the currently logged in user.
     *
     * @param newEmail The new email of the user.
     */
    @KeepFullSDK
    public void editCurrentUser(String newEmail, final ResultHandler<Void> callback) throws RentatixException
    {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Only a registered user may change the email; every other auth state is reported as
        // INVALID_AUTH_STATE before the email is examined.
        AuthService authService = AuthService.getService(rentatixContext);
        if (authService.getState() != AuthState.User) {
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("Only a registered user can change their email."), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        }

        // Null is reported as PARAMETER_IS_NULL before the format check runs, so isValidEmail
        // never receives null.
        if (newEmail == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The email parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // ValidateHelpers decides what counts as a valid address; a rejected one is reported as
        // PARAMETER_INVALID and no request is sent.
        if (!ValidateHelpers.isValidEmail(newEmail)) {
            callback.handleResult(null, new RentatixException(null, new InvalidParameterException("email is not a valid email"), RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        // The response is read into OkObject because only its status matters; the callback's
        // result value is always null.
        PostFormJsonRequest<OkObject> request = new PostFormJsonRequest<OkObject>(TypeFactory.defaultInstance().uncheckedSimpleType(OkObject.class));
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/user/edit");
        request.addParam("email", newEmail);

        RequestFutureTask future = rentatixContext.getClient().submit(request);
        future.withRentatixThreadCallback(new HttpHandler<OkObject>() {
            @Override
            public void onResult(OkObject response)
            {
                // A missing ok field counts as success: {} or {"ok":true} calls back with (null,
                // null), while {"ok":false} or a null response reports SERVER_ERROR.
                if (response != null && (response.ok == null || response.ok)) {
                    callback.handleResult(null, null);
                } else {
                    callback.handleResult(null, new RentatixException("Changing email failed", null, RentatixErrorType.SERVER_ERROR));
                }
            }

            @Override
            public void handleException(Throwable exception)
            {
                callback.handleResult(null, exception);
            }
        });
    }

    static class OkObject extends JacksonConstructable
    {
        /**
         * Boxed so that an absent field stays null and can be told apart from an explicit false.
         */
        public Boolean ok;
    }
}
