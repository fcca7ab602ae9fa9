package com.sdk.base.framework.task;

/**
 * A task with the values it hands to the main thread.
 */
class TaskResult {
    final BackgroundTask task;
    final Object[] data;

    TaskResult(BackgroundTask task, Object... data) {
        this.task = task;
        this.data = data;
    }
}
