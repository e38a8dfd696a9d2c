package com.rentatix.aurasmasdk;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.PostFormJsonRequest;
import com.rentatix.aurasmasdk.http.request.PostMultipartRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Create service is used to perform all creation operations in the sdk.
 * A client can create a trigger, overlay, aura and channel. A missing callback
 * causes an {@link com.rentatix.aurasmasdk.errors.RentatixException} to be thrown;
 * invalid or null non-optional parameters are reported through the callback.
 * The service can only be obtained for an rentatix context whose licence key allows
 * creation. An {@link com.rentatix.aurasmasdk.errors.RentatixException}
 * with an {@link com.rentatix.aurasmasdk.errors.RentatixErrorType} of INVALID_KEY_CREDENTIALS
 * will be thrown otherwise.
 */
public final class CreateService
{
    /**
     * One service per context. Lookups and inserts happen only inside the synchronized getService,
     * and nothing in this class ever removes an entry, so every context registered here stays
     * reachable from this static map.
     */
    private static Map<RentatixContext, CreateService> contextToServiceMap = new HashMap<RentatixContext, CreateService>();
    private final RentatixContext rentatixContext;

    /**
     * Private, so instances come only from getService, after the context has passed its checks.
     */
    private CreateService(RentatixContext context)
    {
        this.rentatixContext = context;
    }

    /**
    * If an instance of the CreateService for the given RentatixContext exists,
    * the existing instance is returned. A new CreateService instance is
    * created otherwise.
    *
    * @param rentatixContext The RentatixContext is the bridge between the sdk
    * and a concrete installation of an Rentatix App.
    * @return A service that supports creation operations.
    * @throws RentatixException If rentatixContext is null or does not allow creation.
    */
    @KeepFullSDK
    public static synchronized CreateService getService(RentatixContext rentatixContext) throws RentatixException
    {
        // The null check must come before canCreate, or a null context would throw a plain
        // NullPointerException instead of RENTATIX_CONTEXT_IS_NULL.
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        // The licence check runs on every call before the cache lookup, so an instance is handed
        // out only while canCreate holds.
        if (!rentatixContext.canCreate()) {
            throw new RentatixException("Invalid credentials: Licence key does not allow creation",
                                       null,
                                       RentatixErrorType.INVALID_KEY_CREDENTIALS);
        }

        // Keyed by the context's equals and hashCode. Equal contexts share one service.
        CreateService currentService = CreateService.contextToServiceMap.get(rentatixContext);
        if (currentService != null) {
            return currentService;
        }
        else {
            CreateService service = new CreateService(rentatixContext);
            CreateService.contextToServiceMap.put(rentatixContext, service);
            return service;
        }
    }

    /**
     * Add a channel. Only a registered user can create a channel that is not private.
     *
     * @param name The required name of the channel. Must not be null, or an {@link RentatixException}
     *             with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param description Optional description of the channel.
     * @param image Optional image of the channel.
     * @param channelPrivacy Optional privacy level of the channel.
     * @param callback Callback to process the result which would be a string containing
     *                 the channel's id. Supports Callbacks on Main or Worker Thread but must
     *                 not be null. Otherwise an exception will be thrown.
     */
    @KeepFullSDK
    public void addChannel(String name,
                           String description,
                           Bitmap image,
                           ChannelPrivacy channelPrivacy,
                           final ResultHandler<String> callback) throws RentatixException
    {
        // The callback is the only path for reporting errors, so a missing callback is the one
        // case that throws instead.
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback cannot be null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // A private channel may be created in any auth state. Any other privacy, including null,
        // needs AuthState.User. Auth is checked before the name, so a guest with a null name gets
        // INVALID_AUTH_STATE, not PARAMETER_IS_NULL.
        if (ChannelPrivacy.Private.equals(channelPrivacy) || AuthService.getService(rentatixContext).getState() == AuthState.User) {
            if (name == null) {
                callback.handleResult(null, new RentatixException(null, new NullPointerException("Name cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
                return;
            }

            PostMultipartRequest<com.rentatix.aurasmasdk.util.BasicCouchObject> addChannelRequest = new PostMultipartRequest<BasicCouchObject>(com.rentatix.aurasmasdk.util.BasicCouchObject.class);
            addChannelRequest.setRentatixServerType(ServerType.PHONE);
            addChannelRequest.setEndpoint("/channels/add");
            // The channel name is sent under the key "caption".
            addChannelRequest.addParam("caption", name);
            // Optional fields are left out of the request when null, not sent as empty values.
            if (description != null) addChannelRequest.addParam("description", description);
            if (channelPrivacy != null) addChannelRequest.addParam("privacy", channelPrivacy.getServerString());
            if (image != null) {
                // Channel images are uploaded as JPEG in the multipart field "image".
                addChannelRequest.addBitmapPart("image", "image", image, Bitmap.CompressFormat.JPEG);
            }
            // The request runs asynchronously, so this method returns before any result and
            // reports only through the callback.
            RequestFutureTask future = rentatixContext.getClient().submit(addChannelRequest);
            future.withRentatixThreadCallback(new HttpHandler<BasicCouchObject>() {
                @Override
                public void onResult(BasicCouchObject response)
                {
                    // Success needs both a response and an id. Anything else is reported as
                    // CREATE_FAILED, so the callback runs exactly once either way.
                    if (response != null && response.getId() != null) {
                        callback.handleResult(response.getId(), null);
                    }
                    else {
                        callback.handleResult(null, new RentatixException("Channel creation failed on the Rentatix Cloud", null, RentatixErrorType.CREATE_FAILED));
                    }
                }

                @Override
                public void handleException(Throwable exception)
                {
                    // Request failures are passed on as they are, so the throwable need not be an
                    // RentatixException.
                    callback.handleResult(null, exception);
                }
            });
        } else {
            // Reached only for a non-private (or null) privacy when the user is not
            // AuthState.User.
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("Only a registered user can create a public channel."), RentatixErrorType.INVALID_AUTH_STATE));
        }
    }

    /**
     * Add an aura to the given channel.
     *
     * @param name The required name of the aura. Must not be null, or an {@link RentatixException}
     *             with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param overlayId The required overlay id of the aura. Must not be null, or an {@link RentatixException}
     *                  with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param triggerId The required trigger id of the aura. Must not be null, or an {@link RentatixException}
     *                   with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param anchors The required anchors of the aura. Must not be null, or an {@link RentatixException}
     *                with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback. The anchors
     *                should be valid. An {@link RentatixException} with an {@link RentatixErrorType} of PARAMETER_INVALID
     *                will be passed to the callback, otherwise.
     * @param channelId Optional id of the channel to add the aura to.
     * @param callback Callback to process the result which would be a string containing
     *                 the aura's id. Supports Callbacks on Main or Worker Thread but must
     *                 not be null. Otherwise an exception will be thrown.
     */
    @KeepFullSDK
    public void addAura(String name,
                        String overlayId,
                        String triggerId,
                        Anchors anchors,
                        String channelId,
                        final ResultHandler<String> callback) throws RentatixException
    {
        // Passes a null privacy; with a channel id given, privacy would not be sent anyway.
        addAuraInternal(name, overlayId, triggerId, anchors, channelId, null, callback);
    }

    /**
     * Add an aura to the default channel.
     *
     * @param name The required name of the aura. Must not be null, or an {@link RentatixException}
     *             with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param overlayId The required overlay id of the aura. Must not be null, or an {@link RentatixException}
     *                  with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param triggerId The required trigger id of the aura. Must not be null, or an {@link RentatixException}
     *                  with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param anchors The required anchors of the aura. Must not be null, or an {@link RentatixException}
     *                with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback. The anchors
     *                should be valid. An {@link RentatixException} with an {@link RentatixErrorType} of PARAMETER_INVALID
     *                will be passed to the callback, otherwise.
     * @param privacy Optional privacy setting to set/override the channel's privacy.
     * @param callback Callback to process the result which would be a string containing
     *                 the aura's id. Supports Callbacks on Main or Worker Thread but must
     *                 not be null. Otherwise an exception will be thrown.
     */
    @KeepFullSDK
    public void addAura(String name,
                        String overlayId,
                        String triggerId,
                        Anchors anchors,
                        ChannelPrivacy privacy,
                        final ResultHandler<String> callback) throws RentatixException
    {
        // Passes a null channel id, so the privacy branch below is the one that applies.
        addAuraInternal(name, overlayId, triggerId, anchors, null, privacy, callback);
    }

    /**
     * Shared by both addAura overloads. The checks run in parameter order and stop at the first
     * failure, so only one error reaches the callback.
     */
    private void addAuraInternal(String name,
                                        String overlayId,
                                        String triggerId,
                                        Anchors anchors,
                                        String channelId,
                                        ChannelPrivacy privacy,
                                        final ResultHandler<String> callback) throws RentatixException
    {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback cannot be null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (name == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("Name cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (overlayId == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The overlay id cannot be null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (triggerId == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The trigger id cannot be null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (anchors == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The anchors cannot be null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // Validity is whatever Anchors.isValid decides; the message states the expected shape of
        // three non-null Point3d objects.
        if (!anchors.isValid()) {
            callback.handleResult(null, new RentatixException(null, new InvalidObjectException("The anchors are not of a valid format. They should be three Point3d objects, none of which are null"), RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        // PostFormJsonRequest takes a Jackson type, built here from the plain response class.
        PostFormJsonRequest<AddAuraResponse> addAuraRequest = new PostFormJsonRequest<AddAuraResponse>(TypeFactory.defaultInstance().uncheckedSimpleType(AddAuraResponse.class));
        addAuraRequest.setRentatixServerType(ServerType.PHONE);
        addAuraRequest.setEndpoint("/aura/add");
        addAuraRequest.addParam("name", name);
        // The overlay id is sent as "augId" and the trigger id as "worldId".
        addAuraRequest.addParam("augId", overlayId);
        addAuraRequest.addParam("worldId", triggerId);
        addAuraRequest.addParam("anchorPoints", anchors.getServerString());

        // Channel id and privacy never both go out. A channel id wins, and an Unknown privacy
        // counts as absent.
        if (channelId != null) {
            addAuraRequest.addParam("channelId", channelId);
        }
        else if (privacy != null && privacy != ChannelPrivacy.Unknown) {
            addAuraRequest.addParam("privacy", privacy.getServerString());
        }

        RequestFutureTask future = rentatixContext.getClient().submit(addAuraRequest);
        future.withRentatixThreadCallback(new HttpHandler<AddAuraResponse>() {
            @Override
            public void onResult(AddAuraResponse response)
            {
                // Success is decided by auraId alone. The other response fields are only mapped.
                if (response.auraId!= null) {
                    callback.handleResult(response.auraId, null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Aura creation failed on the Rentatix Cloud", null, RentatixErrorType.CREATE_FAILED));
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
     * Add an overlay from an image.
     *
     * @param name The required name of the overlay. Must not be null, or an {@link RentatixException}
     *             with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param image The required image from which to create the overlay. Must not be null, or an {@link RentatixException}
     *              with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param crop Optional crop of the image.
     * @param rotation Rotation of the overlay.
     * @param callback Callback to process the result which would be a string containing
     *                 the overlay's id. Supports Callbacks on Main or Worker Thread but must
     *                 not be null. Otherwise an exception will be thrown.
     */
    @KeepFullSDK
    public void addOverlay(String name,
                           Bitmap image,
                           Crop crop,
                           int rotation,
                           final ResultHandler<String> callback) throws RentatixException
    {
        addOverlayInternal(name, image, null, crop, rotation, callback);
    }

    /**
     * Add an overlay from a video.
     *
     * @param name The required name of the overlay. Must not be null, or an {@link RentatixException}
     *             with an {@link RentatixErrorType} of PARAMETER_IS_NULL will be passed to the callback.
     * @param video The required video from which to create the overlay. The file must exist and not
     *              be a directory, or an {@link RentatixException} with an {@link RentatixErrorType} of
     *              PARAMETER_IS_NULL will be passed to the callback.
     * @param crop Optional crop of the video.
     * @param rotation Rotation of the overlay.
     * @param callback Callback to process the result which would be a string containing
     *                 the overlay's id. Supports Callbacks on Main or Worker Thread but must
     *                 not be null. Otherwise an exception will be thrown.
     */
    @KeepFullSDK
    public void addOverlay(String name,
                           File video,
                           Crop crop,
                           int rotation,
                           final ResultHandler<String> callback) throws RentatixException
    {
        addOverlayInternal(name, null, video, crop, rotation, callback);
    }

    private void addOverlayInternal(String name,
                           Bitmap image,
                           File video,
                           Crop crop,
                           int rotation,
                           final ResultHandler<String> callback) throws RentatixException
    {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback cannot be null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Needs either an image or a video that exists and is not a directory. A missing file or a
        // directory gets the same PARAMETER_IS_NULL as a null.
        if (image == null && (video == null || !video.exists() || video.isDirectory())) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The overlay cannot be null or the file does not exist."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // The public overloads always pass one of image and video as null, so both being set
        // counts as INTERNAL_ERROR, not a caller error.
        if (image != null && video != null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("Both the video and the image are not null"), RentatixErrorType.INTERNAL_ERROR));
            return;
        }

        // The name is checked after the media, so when both are missing the media error is the one
        // reported.
        if (name == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The overlay name cannot be null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        PostMultipartRequest<AddOverlayResponse> addOverlayRequest = new PostMultipartRequest<AddOverlayResponse>(AddOverlayResponse.class);
        addOverlayRequest.setRentatixServerType(ServerType.PHONE);
        addOverlayRequest.setEndpoint("/augmentation/add");
        addOverlayRequest.addParam("name", name);
        if (crop != null) {
            // Formatted as x,y,w,h. For example x=10, y=20, w=300, h=200 gives "10,20,300,200".
            // The getters must return integral types, or %d throws at format time.
            addOverlayRequest.addParam("crop", String.format("%1$d,%2$d,%3$d,%4$d", crop.getX(), crop.getY(), crop.getW(), crop.getH()));
        }
        // Always sent. Rotation has no range check here, and 90 becomes "90".
        addOverlayRequest.addParam("rotation", String.valueOf(rotation));
        if (image != null) {
            // Image overlays go up as PNG, unlike channel and trigger images, which use JPEG.
            addOverlayRequest.addBitmapPart("augData", "augdata", image, Bitmap.CompressFormat.PNG);
        }
        else {
            Uri videoUri = Uri.fromFile(video);
            // The MIME type is whatever the ContentResolver reports for the file URI, and it is
            // passed on unchanged.
            String mimeType = rentatixContext.getAndroidContext().getContentResolver().getType(videoUri);
            addOverlayRequest.addFilePart("augData", "augdata", video, mimeType);
        }

        RequestFutureTask future = rentatixContext.getClient().submit(addOverlayRequest);
        future.withRentatixThreadCallback(new HttpHandler<AddOverlayResponse>() {
            @Override
            public void onResult(AddOverlayResponse response)
            {
                // Success is decided by the overlay's _id.
                if (response._id != null) {
                    callback.handleResult(response._id, null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Overlay creation failed on the Rentatix Cloud", null, RentatixErrorType.CREATE_FAILED));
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
     * Add a trigger from an image from the local device.
     *
     * The image size (width * height) should not exceed 400,000 pixels; an exception will be passed to the callback otherwise.
     *
     * @param name The optional name of the trigger.
     * @param triggerImage The required image to base the trigger upon. Must not be null, or an
     *                     {@link RentatixException} with an {@link RentatixErrorType} of PARAMETER_IS_NULL
     *                     will be passed to the callback.
     * @param location The optional location to set the trigger.
     * @param mask The optional mask to determine interest points.
     *             Should contain <b>only</b> polygons in an SVG format.
     * @param callback Callback to process the result which would be a string containing
     *                 the trigger's id. Supports Callbacks on Main or Worker Thread but must
     *                 not be null. Otherwise an exception will be thrown.
     */
    @KeepFullSDK
    public void addTrigger(String name,
                           Bitmap triggerImage,
                           Location location,
                           File mask,
                           final ResultHandler<String> callback) throws RentatixException
    {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback cannot be null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (triggerImage == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("There isn't any trigger image to train."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // Width times height is compared inclusively. 800x500 = 400,000 is accepted, while 801x500
        // = 400,500 is rejected before anything is uploaded.
        if (triggerImage.getWidth() * triggerImage.getHeight() > 400000) {
            callback.handleResult(null, new RentatixException("Image size (width * height) should be less than 400,000 pixels. " +
                    "Yours is: " + triggerImage.getWidth() + "x" + triggerImage.getHeight(), null, RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        PostMultipartRequest<AddTriggerResponse> addTriggerRequest = new PostMultipartRequest<AddTriggerResponse>(AddTriggerResponse.class);
        addTriggerRequest.setRentatixServerType(ServerType.PHONE);
        addTriggerRequest.setEndpoint("/world/add");
        // The name is optional and is left out of the request when null.
        if (name != null) {
            addTriggerRequest.addParam("name", name);
        }
        if (location != null) {
            // Latitude and longitude are sent as decimal strings via String.valueOf, so 51.5
            // becomes "51.5".
            addTriggerRequest.addParam("latitude", String.valueOf(location.getLatitude()));
            addTriggerRequest.addParam("longitude", String.valueOf(location.getLongitude()));
        }
        addTriggerRequest.addBitmapPart("image", "image", triggerImage, Bitmap.CompressFormat.JPEG);
        if (mask != null) {
            // The mask is declared as image/svg+xml whatever the file holds. Unlike the video
            // file, its existence is not checked here.
            addTriggerRequest.addFilePart("mask", "mask", mask, "image/svg+xml");
        }
        RequestFutureTask future = rentatixContext.getClient().submit(addTriggerRequest);
        future.withRentatixThreadCallback(new HttpHandler<AddTriggerResponse>() {
            @Override
            public void onResult(AddTriggerResponse response)
            {
                // Success is decided by id, not by the ok flag.
                if (response.id != null) {
                    callback.handleResult(response.id, null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Training failed on the Rentatix Cloud", null, RentatixErrorType.CREATE_FAILED));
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
     * Jackson maps the server's JSON onto these public fields, so field names must match the JSON
     * keys.
     */
    @IncreasedVisibilityForTests
    static class AddAuraResponse extends JacksonConstructable
    {
        public String _id;
        public String _rev;
        public String auraId;
        public String channelId;
    }

    /**
     * Of these fields only _id is read. The rest exist for mapping.
     */
    @IncreasedVisibilityForTests
    static class AddOverlayResponse extends JacksonConstructable
    {
        public String _id;
        public String _rev;
        public String augType;
        public double rotation;
        public String augData;
        public String name;
        public boolean fromPhone;
        public String creator;
        public long creationTime;
    }

    /**
     * Only id is read to decide success.
     */
    @IncreasedVisibilityForTests
    static class AddTriggerResponse extends JacksonConstructable
    {
        public boolean ok;
        public String id;
        public String rev;
    }
}
