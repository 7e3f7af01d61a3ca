package com.peldenex.wifox.wifox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import devserver.ApiServer;

/** Reads an entry of the server stand-in's lists by id; null when it is not there. */
final class ApiServerLists {
    static JsonObject entry(ApiServer server, String list, String id) {
        for (JsonElement e : server.list(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }
}
