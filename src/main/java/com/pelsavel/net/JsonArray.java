package com.pelsavel.net;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;

/** A JSON array of strings; text that is no JSON array throws ChannelRuntimeException. */
class JsonArray {
    private final JSONArray array;

    JsonArray(String json) {
        try {
            array = new JSONArray(json);
        } catch (JSONException | NullPointerException e) {
            throw new ChannelRuntimeException(e);
        }
    }

    JsonArray(Collection values) {
        array = new JSONArray(values);
    }

    int length(Object[] args) {
        return array.length();
    }

    String getString(Object[] args) {
        try {
            return array.getString((Integer) args[0]);
        } catch (JSONException e) {
            throw new ChannelRuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
