/*
 * Contract for types that can produce a new instance of themselves.
 */
package com.dd.template.android.libs.shared;

public interface DDCloneable<T> {
    T clone();
}
