package com.cylara.utils;

/**
 * The name the player service reads the application Context through; the same holder as AppInitializer.
 */
public class ContextHolder extends AppInitializer {
}
