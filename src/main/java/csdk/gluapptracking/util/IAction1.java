/*
 * Callback taking one argument and returning nothing.
 */
package csdk.gluapptracking.util;

public interface IAction1<T1> {
    void apply(T1 arg);
}
