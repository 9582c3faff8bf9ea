/*
 * Loads the custom events saved for one session and index from
 * custom_events/<index>/custom_events.txt in the session folder, and parses the JSON list with
 * Gson.
 */
package com.cyvazo.sdk.smartlook.analytics.custom;

import com.cyvazo.sdk.smartlook.analytics.custom.model.CustomEvent;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class CustomEventStore {

    private CustomEventStore() {
    }

    /**
     * The session's stored custom events, a JSON list in the session's folder; empty when none is
     * stored.
     */
    public static ArrayList<CustomEvent> getEvents(String sessionName, int sessionIndex) {
        // getSessionDir creates the folder when it is missing, so even a read leaves the directory
        // in place.
        String data = FileUtils.readFile(
                FileUtils.getSessionDir("/custom_events/" + sessionIndex + "/", sessionName) + "custom_events.txt");
        ArrayList<CustomEvent> events = null;

        if (data != null) {
            events = new Gson().fromJson(data, new TypeToken<ArrayList<CustomEvent>>() {}.getType());
        }

        // events stays null when the file is missing or unreadable, or when Gson reads empty text,
        // and each of these gives an empty list. Malformed JSON throws JsonSyntaxException out of
        // this method.
        return events != null ? events : new ArrayList<CustomEvent>();
    }
}
