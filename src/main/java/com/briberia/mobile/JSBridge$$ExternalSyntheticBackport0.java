/*
 * Declares an empty final class in this package that has no members.
 */
package com.briberia.mobile;

public final class JSBridge$$ExternalSyntheticBackport0 {}
