// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.task;

public interface TaskType {
    TaskResult execute(TaskContext taskContext) throws TaskException;
}
