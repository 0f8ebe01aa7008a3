package com.brivitra.patientengagement.core.session;

import android.content.Context;

public interface IPETheme {

    /**
     * Checks if theme should be turned off for the Shared To Do component header.
     * @return boolean if Themed To Do should be turned off for the component.
     */
    boolean shouldTurnOffToDoTheme(Context context);

    /**
     * Gets the theme's tint color
     */
    int getTintColor();

    /**
     * Get the theme's background color
     */
    int getBackgroundColor();

    /**
     * Gets the theme's primary header text color
     */
    int getPrimaryHeaderTextColor();

    /**
     * Get the theme's secondary header text color
     */
    int getSecondaryHeaderTextColor();
}
