/*
 * Kinds of offer list; OfferAdapter adds behavior for HIGHLIGHTS and FAVORITE.
 */
package com.samsung.samsungupick.enums;

public enum OfferType {
    UPICK, HIGHLIGHTS, FAVORITE, HISTORY
}
