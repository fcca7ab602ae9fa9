package com.cylara.utils;

/**
 * The name the player service runs background work through; the same pool as AsyncExecutor.
 */
public class TaskExecutor extends AsyncExecutor {
}
