package com.nordanix.plugins.gluanalytics.util;

/**
 * A two-parameter action (function object).
 *
 * @param <T1>
 *            The first action argument type
 * @param <T2>
 *            The second action argument type
 */
public interface IAction2<T1, T2> {
    /**
     * Performs an arbitrary action with two parameters.
     *
     * @param value1
     *            The first parameter
     * @param value2
     *            The second parameter
     */
    void apply(T1 value1, T2 value2);
}
