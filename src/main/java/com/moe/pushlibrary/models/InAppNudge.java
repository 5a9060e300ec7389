/*
 * Plain holder for a nudge's close option, colors, message text and target Intent.
 */
package com.moe.pushlibrary.models;

import android.content.Intent;

public class InAppNudge {
    public boolean hasClosedOption;
    public int closeButtonColor;
    public int bodyColor;
    public int messageTextColor;
    public Intent targetIntent;
    public String showOnlyIn;
    public String message;
}
