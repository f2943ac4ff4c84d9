package com.devtodev.core.data.metrics.aggregated.events;

/**
 * Stand-in for DevToDev analytics' parameters of a custom event, which the game passes through.
 */
public class CustomEventParams {
}
