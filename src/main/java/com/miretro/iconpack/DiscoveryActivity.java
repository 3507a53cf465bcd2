/*
 * Collection screen with no behavior beyond what it inherits.
 */
package com.miretro.iconpack;

public final class DiscoveryActivity extends CollectionActivity {
}
