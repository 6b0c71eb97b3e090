// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.List;

public class BuildLogger {
    private final List<String> buildLog = new ArrayList<>();

    public void addBuildLogEntry(String entry) {
        buildLog.add(entry);
    }

    public List<String> getBuildLog() {
        return buildLog;
    }
}
