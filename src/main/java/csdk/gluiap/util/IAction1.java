/*
 * A callback that takes one value and returns nothing.
 */
package csdk.gluiap.util;

public interface IAction1<T> {
    void apply(T t);
}
