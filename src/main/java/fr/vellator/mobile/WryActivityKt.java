/*
 * Declares the empty final class WryActivityKt, which has no members.
 */
package fr.vellator.mobile;

public final class WryActivityKt {
}
