/*
 * Declares an empty final class with no fields or methods.
 */
package com.miretro.iconpack;

public final class UpdatesActivity$$ExternalSyntheticBackport0 {}
