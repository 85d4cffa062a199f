/*
 * A callback that takes two arguments and returns nothing.
 */
package csdk.glucustomersupport.util;

public interface IAction2<T1,T2> {
    void apply(T1 param1, T2 param2);
}
