// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.task;

import java.util.Map;

public class TaskDefinition {
    private final Map<String, String> configuration;

    public TaskDefinition(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
