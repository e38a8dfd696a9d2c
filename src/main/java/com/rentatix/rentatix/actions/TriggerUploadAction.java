package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.data.CroppedPhotoUpload;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

/**
 * Makes a trigger of the picture under the name, at the place when one is given: uploads it to the server
 * through the session; the answer is the new trigger's id.
 */
public final class TriggerUploadAction extends SessionJsonAction<String> {

    private final String name;
    private final LatLong location;
    private final CroppedPhotoUpload picture;

    public TriggerUploadAction(String name, LatLong location, CroppedPhotoUpload picture, ResultListener<String> listener) {
        super(listener);
        this.name = name;
        this.location = location;
        this.picture = picture;
    }

    public CroppedPhotoUpload getPicture() {
        return picture;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/world/add");
        request.addParam("name", name);
        if (location != null) {
            request.addParam("latitude", location.getLatitude());
            request.addParam("longitude", location.getLongitude());
        }
        request.addPart("image", picture.getSourceFile());
        return request;
    }

    @Override
    String result(JSONObject answer) {
        return answer.optString("id", null);
    }
}
