// Stand-in for the Facebook SDK (not served here): the outcome of a Facebook operation such as sign-in.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
