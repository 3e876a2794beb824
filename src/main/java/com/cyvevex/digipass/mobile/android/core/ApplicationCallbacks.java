package com.cyvevex.digipass.mobile.android.core;

/**
 * What the Android side takes from the shared controller: its click and cancel handling.
 */
public interface ApplicationCallbacks {
}
