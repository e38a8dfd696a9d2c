package com.rentatix.rentatix2.organizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix2.views.AurasMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * The auras on a map: a pin at the place of each aura that has one.
 */
public final class AuraMapOverlay extends Overlay {

    private final Drawable pin;
    private final List<Aura> auras = new ArrayList<Aura>();

    /**
     * @param pin the pin, with its bounds set: its bottom middle marks the place
     */
    public AuraMapOverlay(Drawable pin, Context context, AurasMapView map) {
        this.pin = pin;
    }

    public void setAuras(List<Aura> shown) {
        auras.clear();
        auras.addAll(shown);
    }

    public void clearAuras() {
        auras.clear();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Aura aura : auras) {
            if (aura.getLocation() != null) {
                Point pixel = mapView.getProjection().toPixels(new GeoPoint((int) (aura.getLocation().getLatitude() * 1E6),
                        (int) (aura.getLocation().getLongitude() * 1E6)), null);
                canvas.save();
                canvas.translate(pixel.x - pin.getBounds().width() / 2f, pixel.y - pin.getBounds().height());
                pin.draw(canvas);
                canvas.restore();
            }
        }
    }
}
