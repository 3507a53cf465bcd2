/*
 * Declares a FileProvider subclass with no members of its own.
 */
package com.miretro.iconpack;

import androidx.core.content.FileProvider;

public final class RequestFileProvider extends FileProvider {
}
