/*
 * Plays the sound that an integer id selects.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

public interface IPlaySound {
    void playSound(int soundId);
}
