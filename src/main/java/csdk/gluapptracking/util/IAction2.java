/*
 * Callback taking two arguments and returning nothing, used for lifecycle events.
 */
package csdk.gluapptracking.util;

public interface IAction2<T1, T2> {
    void apply(T1 arg1, T2 arg2);
}
