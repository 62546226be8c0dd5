/*
 * Stores native push state in the private "native_push" preferences: an enabled flag, the current
 * token, the bound registration and an epoch counter. Each write that changes the flag, the
 * binding or the token's value adds one to the epoch. Work that captured epoch 4 therefore fails
 * the RegistrationGuard check once the epoch reaches 5.
 */
package app.norvitix.android;

import android.content.Context;
import android.content.SharedPreferences;

final class PushState {
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("native_push", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    /**
     * Disabling uses commit, which writes to disk before returning; enabling uses the asynchronous
     * apply.
     */
    static synchronized void setEnabled(Context c, boolean enabled) {
        SharedPreferences.Editor editor = prefs(c).edit()
            .putBoolean("enabled", enabled)
            .putLong("epoch", epoch(c) + 1);
        if (enabled) editor.apply();
        else editor.commit();
    }

    static String token(Context c) {
        return prefs(c).getString("token", null);
    }

    /**
     * The token must be non-null, since equals is called on it. Storing the same token again keeps
     * the binding and the epoch. A new value drops the binding and bumps the epoch.
     */
    static synchronized void setToken(Context c, String token) {
        SharedPreferences.Editor editor = prefs(c).edit().putString("token", token);
        if (!token.equals(token(c))) {
            editor.remove("binding").putLong("epoch", epoch(c) + 1);
        }
        editor.apply();
    }

    static String binding(Context c) {
        return prefs(c).getString("binding", null);
    }

    static synchronized void bind(Context c, String binding) {
        SharedPreferences.Editor editor = prefs(c).edit()
            .putString("binding", binding)
            .putLong("epoch", epoch(c) + 1);
        if (binding == null) editor.commit();
        else editor.apply();
    }

    static synchronized void clear(Context c) {
        prefs(c).edit().putBoolean("enabled", false).remove("binding").remove("token")
            .putLong("epoch", epoch(c) + 1).commit();
    }

    static boolean accepts(Context c, String registrationId) {
        return enabled(c) && registrationId != null && registrationId.equals(binding(c));
    }

    static long epoch(Context c) {
        return prefs(c).getLong("epoch", 0L);
    }

    static synchronized boolean bindIfCurrent(Context c, String token, long epoch, String binding) {
        if (!RegistrationGuard.canBind(enabled(c), token(c), epoch(c), token, epoch)) return false;
        bind(c, binding);
        return true;
    }

    /**
     * This passes true for enabled, so unlike bindIfCurrent it succeeds while push is off. It then
     * turns push on, stores the binding and bumps the epoch in one edit.
     */
    static synchronized boolean activateIfCurrent(Context c, String token, long epoch, String binding) {
        if (!RegistrationGuard.canBind(true, token(c), epoch(c), token, epoch)) return false;
        prefs(c).edit().putBoolean("enabled", true).putString("binding", binding)
            .putLong("epoch", epoch(c) + 1).apply();
        return true;
    }
}
