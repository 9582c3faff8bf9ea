package com.cyvazo.sdk.smartlook.analytics.custom.model;

/**
 * An event the host app records itself; SessionEvents only carries them.
 */
public class CustomEvent {
}
