// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.collections;

import java.util.Map;

public class ActionParametersMap {
    private final Map<String, String> parameters;

    public ActionParametersMap(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** The value the form sent for the field, or null for a field that was not sent. */
    public String getString(String key) {
        return parameters.get(key);
    }
}
