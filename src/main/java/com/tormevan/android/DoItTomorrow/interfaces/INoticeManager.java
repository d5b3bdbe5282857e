/*
 * Single entry point that starts pulling notices.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

public interface INoticeManager {
    void pullNotices();
}
