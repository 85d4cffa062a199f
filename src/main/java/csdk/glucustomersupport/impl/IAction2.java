/*
 * Callback taking two typed arguments and returning nothing.
 */
package csdk.glucustomersupport.impl;

public interface IAction2<T1, T2> {
    void apply(T1 arg1, T2 arg2);
}
