package com.hp.linkreadersdk.resolver.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.hp.linkreadersdk.coins.icon.Icon;

import java.io.IOException;

/**
 * Reads an Icon from JSON that may be either a full object or a bare URL string, and writes it
 * back with a plain Gson instance.
 */
public class IconAdapter extends TypeAdapter<Icon> {

    private final Gson gson;

    public IconAdapter() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
    }

    @Override
    public void write(JsonWriter out, Icon value) throws IOException {
        gson.toJson(value, Icon.class, out);
    }

    @Override
    public Icon read(JsonReader in) throws IOException {
        // The default result: any token other than an object or a string (null, a number, an
        // array) is skipped and gives an empty Icon, never null.
        Icon icon = new Icon();

        JsonToken tok = in.peek();
        if (JsonToken.BEGIN_OBJECT.equals(tok)) {
            icon = gson.fromJson(in, Icon.class);
        } else if (JsonToken.STRING.equals(tok)) {
            // A bare string value is taken as the icon's URL; every other Icon field keeps its
            // default.
            String url = in.nextString();
            icon.setUrl(url);
        } else {
            in.skipValue();
        }

        return icon;
    }
}
