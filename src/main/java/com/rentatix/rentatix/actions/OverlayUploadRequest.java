package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.Upload;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONObject;

/**
 * Makes an overlay of the user's picture or video under the name: uploads it to the server and reads back
 * the overlay the server made of it, through the session. The overlay shows the upload's thumbnail.
 */
public class OverlayUploadRequest extends DataManagerAction<Overlay> implements RequestCallback<JSONObject> {

    private final String name;
    protected Upload media;
    private DataManager dataManager;
    private boolean uploaded;

    public OverlayUploadRequest(String name, Upload media, ResultListener<Overlay> listener) {
        super(listener);
        this.name = name;
        this.media = media;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        this.dataManager = dataManager;
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/add");
        request.addParam("name", name);
        request.addPart("augData", media.getSourceFile());
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    /**
     * First the upload's answer, with the new overlay's id; then the overlay's document.
     */
    @Override
    public void onResult(JSONObject result) {
        try {
            if (!uploaded) {
                uploaded = true;
                HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/get");
                request.addParam("id", result.getString("_id"));
                request.setResponseHandler(this);
                dataManager.getSessionManager().addRequest(nextRequestId(), request);
                return;
            }
            Overlay overlay = ActionLoadDeviceOverlays.read(dataManager, result);
            overlay.setImage(media.getThumbnail());
            finish(overlay, null);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    @Override
    public void onError(Exception error) {
        finish(null, error);
    }
}
