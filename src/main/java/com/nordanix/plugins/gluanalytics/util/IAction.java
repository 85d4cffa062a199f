package com.nordanix.plugins.gluanalytics.util;

/**
 * An action (function object) taking no arguments.
 */
public interface IAction {
    /**
     * Performs an arbitrary action.
     */
    void apply();
}
