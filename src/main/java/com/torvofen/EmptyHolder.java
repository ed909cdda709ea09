/*
 * Declares a public final class with no fields or methods.
 */
package com.torvofen;

final public class EmptyHolder
{
}
