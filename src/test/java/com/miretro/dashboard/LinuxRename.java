package com.miretro.dashboard;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The device's part that Robolectric leaves out: android.system.Os.rename, which the app's cache
 * publication uses, does nothing under Robolectric. This does the rename, as the device would.
 * Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
