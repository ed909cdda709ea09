/*
 * Plain mutable record of a key, a value and a waitLong flag, all unset by default.
 */
package com.torvofen;

final public class KeyValueHolder {
    String key = null;
    String value = null;
    boolean waitLong = false;
}
