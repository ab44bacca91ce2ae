/*
 * Image variants an offer can load; list rows request LIST.
 */
package com.samsung.samsungupick.enums;

public enum Image {
    LIST, DETAIL, WIDGET_LANDSCAPE, WIDGET_PORTRAIT
}
