/*
 * Wraps the task ids whose state is asked for; the list is not copied, so changing it before the
 * request is sent changes the body.
 */
package io.dcloud.uniplugin.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable request body of the task-status query. Keeps the caller's list itself.
 */
public class TaskParams implements Serializable {

    private List<String> taskIds;

    public TaskParams(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public String toString() {
        return "TaskParams{" +
                "taskIds=" + taskIds +
                '}';
    }
}
