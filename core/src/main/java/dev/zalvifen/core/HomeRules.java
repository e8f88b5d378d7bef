/*
 * Static checks for home names and for whether a player may save another home.
 */
package dev.zalvifen.core;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class HomeRules {
    private static final Pattern NAME = Pattern.compile("^[a-z0-9_-]{1,32}$");
    private HomeRules() {}

    /**
     * Lowercases, then requires 1 to 32 characters from a-z, 0-9, '_' or '-': "Home_1" gives
     * "home_1", while null or "my home" gives null.
     */
    public static String normalizeAndValidate(String value) {
        if (value == null) return null;
        String name = value.toLowerCase(Locale.ROOT);
        return NAME.matcher(name).matches() ? name : null;
    }

    /**
     * Overwriting an existing name always passes; with limit 3 and three homes, a new name needs
     * bypass.
     */
    public static boolean mayCreate(Map<String, HomeLocation> homes, String name, int limit, boolean bypass) {
        return homes.containsKey(name) || homes.size() < limit || bypass;
    }
}
