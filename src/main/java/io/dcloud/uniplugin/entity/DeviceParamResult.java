/*
 * Maps each pad a command went to onto the id of the task that tracks it, as a list of padCode and
 * taskId pairs.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * One task per pad that a command was sent to.
 */
public class DeviceParamResult {

    /**
     * Null unless the parsed response carries data; callers must check before iterating.
     */
    private List<TaskInfo> data;

    public List<TaskInfo> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DeviceParamResult{" +
                "data=" + data +
                '}';
    }

    public static class TaskInfo {
        private String padCode;
        private String taskId;

        public String getPadCode() {
            return padCode;
        }

        public String getTaskId() {
            return taskId;
        }

        @Override
        public String toString() {
            return "TaskInfo{" +
                    "padCode='" + padCode + '\'' +
                    ", taskId='" + taskId + '\'' +
                    '}';
        }
    }
}
