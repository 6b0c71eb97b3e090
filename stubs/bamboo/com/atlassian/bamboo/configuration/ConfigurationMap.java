// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationMap extends HashMap<String, String> {
    public ConfigurationMap(Map<String, String> configuration) {
        super(configuration);
    }
}
