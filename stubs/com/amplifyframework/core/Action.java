// Stand-in for Amplify's Action callback.
package com.amplifyframework.core;

public interface Action {
    void call();
}
