package com.fenleria.agent;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/** The accessibility service whose being enabled turns on remote control and input. */
public final class ControlService extends AccessibilityService {
    /** True only while this service is listed in the enabled accessibility services. */
    static boolean enabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName self = new ComponentName(context, ControlService.class);
        if (services != null) for (String entry : services.split(":")) if (self.equals(ComponentName.unflattenFromString(entry))) return true;
        return false;
    }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
