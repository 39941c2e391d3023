// Stand-in for Amplify's Consumer callback.
package com.amplifyframework.core;

public interface Consumer<T> {
    void accept(T value);
}
