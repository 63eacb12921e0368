/*
 * Callback pair reporting a string on success or an exception on failure.
 */
package com.calvaza.location.epathmap;

public interface GetCallBack {
    //成功
    void onSuccess(String msg);

    //错误
    void onError(Exception e);
}
