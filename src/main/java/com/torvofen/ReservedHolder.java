/*
 * Empty final class with no members or constructors declared.
 */
package com.torvofen;

public final class ReservedHolder {
}
