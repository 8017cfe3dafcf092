/*
 * Declares an empty abstract base class with no members.
 */
package com.jaltalin.linkus.utils;

public abstract class UtilBase {
}
