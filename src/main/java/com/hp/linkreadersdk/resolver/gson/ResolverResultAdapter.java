package com.hp.linkreadersdk.resolver.gson;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.hp.linkreadersdk.payoff.builders.PayoffException;
import com.hp.linkreadersdk.coins.icon.Icon;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.ResolverResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Deserializes a ResolverResult with a Gson whose field names map to the JSON keys "private" and
 * "content-type". For rich payoffs it then replaces each action's icon with one looked up by id
 * through the icon repository service. Writing uses the same name mapping and does no icon
 * handling.
 */
public class ResolverResultAdapter extends TypeAdapter<ResolverResult> {

    private final IconRepositoryService iconRepositoryService;

    private final Gson gson;

    public ResolverResultAdapter(IconRepositoryService iconRepositoryService) {
        this.iconRepositoryService = iconRepositoryService;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // A Java field cannot be named "private" (a keyword) or contain a hyphen, so privateData
        // and contentType are mapped to those keys; other fields keep their own names.
        gsonBuilder.setFieldNamingStrategy(new FieldNamingStrategy() {
            @Override
            public String translateName(Field field) {
                if (field.getName().equals("privateData")) {
                    return "private";
                } else if (field.getName().equals("contentType")) {
                    return "content-type";
                } else {
                    return field.getName();
                }
            }
        });
        gson = gsonBuilder.create();
    }

    @Override
    public void write(JsonWriter out, ResolverResult value) throws IOException {
        gson.toJson(value, ResolverResult.class, out);
    }

    @Override
    public ResolverResult read(JsonReader in) throws IOException {
        ResolverResult result = gson.fromJson(in, ResolverResult.class);
        try {
            // A PayoffException is only logged; the parsed result is still returned, with any
            // icons not yet replaced left as parsed.
            if (result.isRichPayoff()) {
                fetchIcons(result);
            }
        } catch (PayoffException e) {
            e.printStackTrace();
        }
        return result;
    }


    private void fetchIcons(ResolverResult resolverResult) {

        // Icons are replaced on the action objects themselves, so the ResolverResult returned by
        // read carries the fetched icons.
        List<PayoffAction> actions = resolverResult.getPayoff().getLrRichPayoff().getActions();

        for (PayoffAction action : actions) {
            // Only icons that carry an id are looked up; icons without one are kept exactly as
            // parsed.
            if (action.getIcon() != null && action.getIcon().getId() != null) {
                try {
                    action.setIcon(fetchIcon(action));
                } catch (IllegalStateException e) {
                    action.setIcon(new Icon());
                }
            }
        }
    }

    private Icon fetchIcon(PayoffAction payoffAction) {
        // Called once per qualifying action while read runs, so parsing cost grows with the number
        // of icons looked up.
        return iconRepositoryService.getIconById(payoffAction.getIcon().getId());
    }
}
