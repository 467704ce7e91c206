/*
 * Carries the per-pad TaskInfo list, reusing DeviceParamResult's type; with no getter, the list is
 * seen only through toString.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * Result of a single-device command (reboot, reset): one task per pad; only logged by callers.
 */
public class CommandResult {

    private List<DeviceParamResult.TaskInfo> data;

    @Override
    public String toString() {
        return "CommandResult{" +
                "data=" + data +
                '}';
    }
}
