/*
 * Holds a screen appearance time, which SessionEvents shifts to be relative to the session start.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

public class ScreenAppearEvent {

    public long time;
}
