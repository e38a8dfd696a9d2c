package com.hp.linkreadersdk;

import android.content.Context;

import dagger.ObjectGraph;

/**
 * Holds the library's one object graph, built on LibModule.
 */
public class Injector {
    private static ObjectGraph objectGraph;

    public static ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    public static ObjectGraph createObjectGraph(Context context) {
        objectGraph = ObjectGraph.create(new LibModule(context));
        return objectGraph;
    }
}
