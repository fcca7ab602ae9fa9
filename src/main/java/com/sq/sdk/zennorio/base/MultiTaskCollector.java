package com.sq.sdk.zennorio.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The recents task opened for each cloud phone: user phone id to task id.
 */
public final class MultiTaskCollector {
    private static final MultiTaskCollector instance = new MultiTaskCollector();
    private final Map<String, String> tasks = new HashMap<>();

    public static MultiTaskCollector getInstance() {
        return instance;
    }

    /**
     * @return the task id, or null when the phone has no task
     */
    public synchronized String getTask(String userPhoneId) {
        return tasks.get(userPhoneId);
    }

    public synchronized void addNewTask(String userPhoneId, String taskId) {
        tasks.put(userPhoneId, taskId);
    }

    public synchronized void removeTask(String userPhoneId) {
        tasks.remove(userPhoneId);
    }
}
