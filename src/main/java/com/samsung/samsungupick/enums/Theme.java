/*
 * Offer color theme; a LIGHT first highlight gives white rows.
 */
package com.samsung.samsungupick.enums;

public enum Theme {
    DARK, LIGHT
}
