/*
 * Names the four request methods GET, POST, PUT and DELETE.
 */
package com.samsung.samsungupick.enums;

public enum Request {
    GET, POST, PUT, DELETE
}
