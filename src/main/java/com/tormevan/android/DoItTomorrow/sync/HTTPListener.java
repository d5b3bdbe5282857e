/*
 * HTTPLoader calls onSuccess for 2xx or onFailure otherwise, then onFinish.
 */
package com.tormevan.android.DoItTomorrow.sync;

public interface HTTPListener {
    public abstract void onSuccess(String response, int statusCode);

    public abstract void onFailure(int statusCode);

    public abstract void onFinish();
}
