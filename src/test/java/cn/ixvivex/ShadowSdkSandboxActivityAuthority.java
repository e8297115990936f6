/*
 * Registered as a Robolectric shadow, it replaces the static isSdkSandboxActivityIntent so that
 * every intent is reported as no SDK-sandbox activity intent, and child-activity launches never
 * reach the package manager.
 */
package cn.ixvivex;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host fix: LocalActivityManager (Game7's tabs) launches through ActivityThread, which
 * asks this class about SDK-sandbox intents, and Robolectric's package manager can't answer. No
 * intent of this app is one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
