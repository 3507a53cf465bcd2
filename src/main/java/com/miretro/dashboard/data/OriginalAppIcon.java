/*
 * Resolves a launcher activity's icon resource through PackageManager and draws it, centred, into
 * a square ARGB bitmap. load looks up the activity with its metadata and rejects a zero icon id.
 * On Android R and newer it reads the drawable through Api30, which layers the package's APK files
 * as resource providers onto a fresh Resources object; older releases read it from the
 * application's own Resources. Both paths end in render, which fits the drawable into the
 * requested square, and isLoadable runs a full load at 48 pixels and discards the result.
 */
package com.miretro.dashboard.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loads an activity's original launcher icon from its package as a bitmap. */
public final class OriginalAppIcon {
    private OriginalAppIcon() {}

    /**
     * Returns true only if a complete 48-pixel render finishes; any exception, including a missing
     * package, maps to false, and finally recycles the probe bitmap so a successful check keeps no
     * pixel memory.
     */
    public static boolean isLoadable(Context context, ComponentName component) {
        Bitmap bitmap = null;
        try {
            bitmap = load(context, component, 48);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    public static Bitmap load(Context context, ComponentName component, int dimension)
            throws IOException, PackageManager.NameNotFoundException {
        if (component == null) throw new IOException("Invalid launcher component.");
        PackageManager packages = context.getPackageManager();
        ActivityInfo activity = packages.getActivityInfo(component, PackageManager.GET_META_DATA);
        int icon = activity.getIconResource();
        // getIconResource falls back to the application icon when the activity has none, so zero
        // means neither declares one; this becomes an IOException instead of a default icon.
        if (icon == 0) throw new IOException("The app does not expose a launcher icon resource.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Api30.load(context, activity.applicationInfo, icon, dimension);
        }
        try {
            Resources resources = packages.getResourcesForApplication(activity.applicationInfo);
            return render(resources.getDrawable(icon), dimension);
        } catch (Resources.NotFoundException e) {
            throw new IOException("Cannot read the original launcher icon.", e);
        }
    }

    private static Bitmap render(Drawable drawable, int dimension) throws IOException {
        if (drawable == null) throw new IOException("The original launcher icon is unavailable.");
        // Non-positive dimensions are clamped to 1 so createBitmap never receives a zero size.
        int size = Math.max(1, dimension);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as colour fills, report -1; they are treated
        // as square and fill the whole bitmap.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            intrinsicWidth = size;
            intrinsicHeight = size;
        }
        // Uniform scale fitting the longer side: a 96x64 icon into 48 gives scale 0.5, a 48x32
        // image at left 0 and top 8, so it is letterboxed and centred.
        float scale = Math.min((float) size / intrinsicWidth, (float) size / intrinsicHeight);
        int width = Math.max(1, Math.round(intrinsicWidth * scale));
        int height = Math.max(1, Math.round(intrinsicHeight * scale));
        int left = (size - width) / 2;
        int top = (size - height) / 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static final class Api30 {
        /**
         * Reads the icon straight from the base APK plus any split APKs. The method is
         * synchronized, so one such load runs at a time across the process. Each opened descriptor
         * and provider is recorded so finally can close them even if a later split fails.
         */
        static synchronized Bitmap load(Context context, ApplicationInfo application, int icon, int dimension)
                throws IOException {
            ResourcesLoader loader = new ResourcesLoader();
            List<ResourcesProvider> providers = new ArrayList<>();
            List<ParcelFileDescriptor> descriptors = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            paths.add(application.sourceDir);
            if (application.splitSourceDirs != null) Collections.addAll(paths, application.splitSourceDirs);
            Resources resources = null;
            try {
                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    if (path == null || path.isEmpty()) continue;
                    try {
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                                new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                        descriptors.add(descriptor);
                        ResourcesProvider provider = ResourcesProvider.loadFromApk(descriptor);
                        providers.add(provider);
                        loader.addProvider(provider);
                    } catch (IOException e) {
                        // Only the base APK is mandatory; unreadable splits are skipped.
                        if (i == 0) throw e;
                    }
                }
                // The application's AssetManager supplies the base assets, and the caller's
                // display metrics and configuration make density-qualified icons resolve for this
                // device; the loader's APK providers are then layered on top.
                Resources base = context.getPackageManager().getResourcesForApplication(application);
                resources = new Resources(base.getAssets(), context.getResources().getDisplayMetrics(),
                        context.getResources().getConfiguration());
                resources.addLoaders(loader);
                return render(resources.getDrawable(icon, null), dimension);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                throw new IOException("Cannot read the original launcher icon from the APK.", e);
            } finally {
                // Teardown runs in reverse: detach the loader, clear and close providers, then
                // close descriptors last, each close failure ignored so the rest still run.
                if (resources != null) resources.removeLoaders(loader);
                loader.clearProviders();
                for (int i = providers.size() - 1; i >= 0; i--) {
                    try { providers.get(i).close(); } catch (Exception ignored) {}
                }
                for (int i = descriptors.size() - 1; i >= 0; i--) {
                    try { descriptors.get(i).close(); } catch (Exception ignored) {}
                }
            }
        }
    }
}
