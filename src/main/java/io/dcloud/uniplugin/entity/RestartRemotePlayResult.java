/*
 * Same shape as CommandResult: a per-pad TaskInfo list with no getter, readable only through
 * toString.
 */
package io.dcloud.uniplugin.entity;

import java.util.List;

/**
 * Result of restart-remote-play: one task per pad; only logged by its caller.
 */
public class RestartRemotePlayResult {

    private List<DeviceParamResult.TaskInfo> data;

    @Override
    public String toString() {
        return "RestartRemotePlayResult{" +
                "data=" + data +
                '}';
    }
}
