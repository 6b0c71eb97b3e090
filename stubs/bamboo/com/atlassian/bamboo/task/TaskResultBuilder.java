// Stand-in for Bamboo's API (Bamboo supplies the real class at run time): only the members this plug-in calls.
package com.atlassian.bamboo.task;

public class TaskResultBuilder {
    private TaskState taskState;

    /**
     * Ignores the context, unlike Bamboo, whose builder keeps it for the result.
     */
    public static TaskResultBuilder newBuilder(TaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success() {
        taskState = TaskState.SUCCESS;
        return this;
    }

    public TaskResultBuilder failed() {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResult build() {
        return new TaskResult(taskState);
    }
}
