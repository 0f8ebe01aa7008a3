package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.accessibility.AccessibilityManager;

/**
 * Utility class that checks if accessibility services are enabled.
 */
public final class AccessibilityUtil {

    private AccessibilityUtil() {
        // Prevent instantiation
    }

    /**
     * Returns true if an accessibility service, such as TalkBack, is enabled. Returns false if
     * no accessibility service is enabled or the accessibility manager is unavailable.
     * @param context The context to use when checking for the accessibility service.
     * @return True if an accessibility service is enabled, false otherwise.
     */
    public static boolean isTalkBackEnabled(@NonNull Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // This is true for any enabled accessibility service, not only TalkBack. A missing manager
        // counts as disabled.
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }
}
