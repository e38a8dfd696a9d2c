package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The auras the user may see (in public channels, and in the channels they own or follow) that stand in an
 * area of the map: its centre and its spans in degrees (/aura/searchArea).
 */
public class LocationSearchRequest extends SessionJsonAction<List<Aura>> {

    private final LatLong center;
    private final double latitudeSpan;
    private final double longitudeSpan;

    public LocationSearchRequest(LatLong center, double latitudeSpan, double longitudeSpan, ResultListener<List<Aura>> listener) {
        super(listener);
        this.center = center;
        this.latitudeSpan = latitudeSpan;
        this.longitudeSpan = longitudeSpan;
    }

    @Override
    final HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/searchArea");
        request.addParam("latitude", center.getLatitude());
        request.addParam("longitude", center.getLongitude());
        request.addParam("latitudeSpan", latitudeSpan);
        request.addParam("longitudeSpan", longitudeSpan);
        request.addParam("includeDocs", true);
        request.addParam("limit", 100);
        return request;
    }

    @Override
    final List<Aura> result(JSONObject answer) throws Exception {
        List<Aura> auras = new ArrayList<Aura>();
        for (com.rentatix.aurasmasdk.Aura aura : docs(answer.getJSONArray("results"), com.rentatix.aurasmasdk.Aura.class)) {
            auras.add(new Aura(aura));
        }
        return auras;
    }
}
