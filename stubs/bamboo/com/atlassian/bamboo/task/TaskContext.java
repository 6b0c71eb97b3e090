// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;

/**
 * Returns the four constructor values unchanged; Bamboo's real TaskContext is an interface that
 * Bamboo implements.
 */
public class TaskContext {
    private final ConfigurationMap configurationMap;
    private final BuildLogger buildLogger;
    private final BuildContext buildContext;
    private final File workingDirectory;

    public TaskContext(ConfigurationMap configurationMap, BuildLogger buildLogger, BuildContext buildContext,
            File workingDirectory) {
        this.configurationMap = configurationMap;
        this.buildLogger = buildLogger;
        this.buildContext = buildContext;
        this.workingDirectory = workingDirectory;
    }

    public ConfigurationMap getConfigurationMap() {
        return configurationMap;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }
}
