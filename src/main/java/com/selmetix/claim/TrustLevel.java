/*
 * Ordered claim permission ladder; Claim.can compares ordinals, so declaration order is the rank
 * and reordering changes every trust check.
 */
package com.selmetix.claim;

/**
 * Trust levels in rising order; a level includes every level before it.
 */
public enum TrustLevel {
    NONE, ACCESS, CONTAINER, BUILD, MANAGE;

    /**
     * Case-insensitive; null, blank or unknown text gives NONE.
     */
    public static TrustLevel from(String s) {
        if (s == null) return NONE;
        try {
            return valueOf(s.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }
}
