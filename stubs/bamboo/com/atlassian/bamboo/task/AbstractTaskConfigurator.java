// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTaskConfigurator {

    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<>();
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }

    public void populateContextForCreate(Map<String, Object> context) {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition) {
    }
}
