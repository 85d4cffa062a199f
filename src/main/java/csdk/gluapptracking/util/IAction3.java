/*
 * Callback taking three arguments and returning nothing.
 */
package csdk.gluapptracking.util;

public interface IAction3<T1, T2, T3> {
    void apply(T1 arg1, T2 arg2, T3 arg3);
}
