/*
 * Static helpers that combine field hashes with the multiplier 31 and build strings of the form
 * Type[name=value, ...].
 */
package com.calroro.logomaker;

import java.util.Objects;

/**
 * Hash and string helpers in the shape of record hashCode and toString.
 */
final class RecordSupport {
    private RecordSupport() {}

    static int hash(int seed, float urgency, Object categories, Object explicitText) {
        // Folds the values from left to right, multiplying by 31 before each addition. A null
        // field adds 0 through Objects.hashCode.
        return ((31 * (31 * seed + Float.hashCode(urgency)) + Objects.hashCode(categories))
                * 31) + Objects.hashCode(explicitText);
    }

    static int hash(int seed, Object settings) {
        return 31 * seed + Objects.hashCode(settings);
    }

    static int hash(
            int seed,
            Object height,
            Object dpi,
            Object stripHeader,
            Object padding,
            Object separator) {
        // Applies the same fold to six values: at each step the running total is multiplied by 31
        // and the next field's hash is added.
        return (((((31 * ((31 * ((31 * seed) + Objects.hashCode(height))) + Objects.hashCode(dpi)))
                        + Objects.hashCode(stripHeader)) * 31) + Objects.hashCode(padding)) * 31)
                + Objects.hashCode(separator);
    }

    static String describe(Object[] values, Class<?> type, String components) {
        // components is a semicolon-separated list of names, so "x;y" with values {1, 2} gives
        // Name[x=1, y=2], and an empty string gives Name[]. values needs at least as many entries
        // as there are names, and any extra values are ignored.
        String[] names = components.isEmpty() ? new String[0] : components.split(";");
        StringBuilder result = new StringBuilder();
        result.append(type.getSimpleName()).append("[");
        for (int i = 0; i < names.length; ++i) {
            result.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }
}
