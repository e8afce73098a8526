/*
 * Looks an address up case-insensitively by upper-casing it into a preference key. A known address
 * returns its stored number. A new address takes the shared next_counter value, and both keys are
 * written in one synchronous commit before the number is returned.
 */
package com.lanrevio.app;

import android.content.SharedPreferences;

import java.util.Locale;

/** Assigns each counter address a locally unique number from 1 to 255, kept in preferences. */
public final class CounterRegistry {
    public static synchronized int number(SharedPreferences preferences, String address) {
        String key = "counter_" + address.toUpperCase(Locale.ROOT);
        int existing = preferences.getInt(key, 0);
        if (existing != 0) return existing;
        int next = preferences.getInt("next_counter", 1);
        if (next > 255) throw new IllegalStateException("This installation has reached 255 registered counters.");
        if (!preferences.edit().putInt(key, next).putInt("next_counter", next + 1).commit()) {
            throw new IllegalStateException("Could not save counter number");
        }
        return next;
    }
}
