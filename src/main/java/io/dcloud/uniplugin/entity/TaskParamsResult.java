/*
 * Read-only answer to a task-status query: one TaskResult per task id, each with its status code.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * The state of each queried task; taskStatus 7 is installed and 8 failed.
 */
public class TaskParamsResult {

    private List<TaskResult> data;

    public List<TaskResult> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TaskParamsResult{" +
                "data=" + data +
                '}';
    }

    public static class TaskResult {
        private String taskId;
        /**
         * Boxed, so a task with no status yet is null; compare it with a constant via equals, or
         * null-check before unboxing.
         */
        private Integer taskStatus;

        public String getTaskId() {
            return taskId;
        }

        public Integer getTaskStatus() {
            return taskStatus;
        }

        @Override
        public String toString() {
            return "TaskResult{" +
                    "taskId='" + taskId + '\'' +
                    ", taskStatus=" + taskStatus +
                    '}';
        }
    }
}
