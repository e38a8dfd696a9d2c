package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix2.addaura.AuraBeingCreated;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Makes the aura that the create screens put together: its overlay on its trigger at its position, under
 * its name, in its channel or else in the user's own channel with its privacy, through the session; the
 * answer is the new aura's id.
 */
public final class AuraRequest extends SessionJsonAction<String> {

    private final AuraBeingCreated aura;

    public AuraRequest(AuraBeingCreated aura, ResultListener<String> listener) {
        super(listener);
        this.aura = aura;
    }

    @Override
    HttpRequest request() {
        double[] position = aura.getPosition();
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/add");
        request.setRequestType(1);
        request.addParam("name", aura.getName());
        request.addParam("augId", aura.getOverlay().getIdentifier());
        request.addParam("worldId", aura.getContentUrl());
        // three points, "(x,y,z) (x,y,z) (x,y,z)", with '.' in every locale
        request.addParam("anchorPoints", String.format(Locale.ENGLISH, "(%f,%f,%f) (%f,%f,%f) (%f,%f,%f)",
                position[0], position[1], position[2], position[3], position[4], position[5],
                position[6], position[7], position[8]));
        if (aura.getChannelId() != null) {
            request.addParam("channelId", aura.getChannelId());
        } else {
            request.addParam("privacy", aura.getPrivacy().name().toLowerCase(Locale.ENGLISH));
        }
        return request;
    }

    @Override
    String result(JSONObject answer) {
        return answer.optString("auraId", null);
    }
}
