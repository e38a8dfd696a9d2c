package com.hp.linkreadersdk.resolver.gson;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Converts QRCodeResolverDomains to and from JSON, mapping the field resolverDomains to the key
 * "resolver_domains" and keeping every other name. getGson registers this adapter on a fresh Gson
 * so callers get that mapping whenever the type is parsed.
 */
public class WhitelistResultAdapter extends TypeAdapter<QRCodeResolverDomains> {
    private final Gson gson;

    public WhitelistResultAdapter() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingStrategy(new FieldNamingStrategy() {
            // Example: {"resolver_domains": [...]} fills resolverDomains; without this rename Gson
            // would look for a "resolverDomains" key and leave the field unset.
            @Override
            public String translateName(Field field) {
                if (field.getName().equals("resolverDomains")) {
                    return "resolver_domains";
                } else {
                    return field.getName();
                }
            }
        });
        gson = gsonBuilder.create();
    }

    @Override
    public void write(JsonWriter out, QRCodeResolverDomains result)
            throws IOException {
        gson.toJson(result, QRCodeResolverDomains.class, out);
    }

    @Override
    public QRCodeResolverDomains read(JsonReader in) throws IOException {
        // The inner Gson has no adapter registered for this class, so it uses reflection rather
        // than calling back into this adapter.
        QRCodeResolverDomains result = gson.fromJson(in, QRCodeResolverDomains.class);
        return result;
    }

    /**
     * Builds a new Gson on every call, and each registered adapter creates its own inner Gson as
     * well.
     */
    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(QRCodeResolverDomains.class, new WhitelistResultAdapter());
        return gsonBuilder.create();
    }
}
