/*
 * Every lookup goes through getBundle, which builds a bundle by reflection from its class and runs
 * loadBundle. It keeps the bundle in a static map keyed by class, container and id only when
 * mError ends false; failed loads are not cached and are retried on the next call. getBundles and
 * getSingletonBundle walk ids in sorted folder-name order through getBundle. All cache access is
 * in synchronized static methods, so loads run one at a time.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import trikita.log.Log;

import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Finds and loads bundles from <root>/<container>/<bundleId>/<language>/metadata.json. A bundle's
 * type is the prefix of its id (for example "place" matches "place-12" and "placemarker-3").
 * Loaded bundles are cached until clearCache, which must follow any change of content, language
 * or content theme.
 */
public class LanbeTroBundleManager {

    private static final String TAG = "LanbeTroBundleManager";

    private static final String PREFS = "LanbeTroBundleManager";
    private static final String PREF_SELECTED_CONTENT_THEME = "SelectedContentTheme";

    private static final Map<String, LanbeTroBundle> sCache = new HashMap<>();

    public static String rootBundlesPath(Context context) {
        // Null when there is no context or the storage manager gives no folder; callers then find
        // no bundles.
        File dir = context != null ? StorageManager.INSTANCE.getDir(context) : null;
        return dir != null ? dir.getAbsolutePath() : null;
    }

    public static synchronized void clearCache() {
        sCache.clear();
    }

    /**
     * Null when there is no such bundle, its id is not of the given type, or it fails to load.
     */
    public static synchronized <T extends LanbeTroBundle> T getBundle(Context context, String bundleId,
                                                                      String container, String type,
                                                                      Class<T> cls) {
        String root = rootBundlesPath(context);
        if (bundleId == null || root == null || (type != null && !bundleId.startsWith(type))) {
            return null;
        }

        // The class name is part of the key, so the same folder loaded as two bundle classes gives
        // two separate cache entries.
        String key = cls.getName() + "/" + container + "/" + bundleId;
        LanbeTroBundle bundle = sCache.get(key);
        if (bundle == null) {
            // A folder must exist under the container; loadBundle then picks the language folder
            // inside it.
            if (!new File(new File(root, container), bundleId).isDirectory()) {
                return null;
            }
            bundle = newBundle(context, bundleId, container, cls);
            bundle.loadBundle();
            // Bundles start with mError true, so a subclass that never clears it is always
            // rejected here.
            if (bundle.mError) {
                Log.e(TAG, "Could not load " + container + "/" + bundleId);
                return null;
            }
            sCache.put(key, bundle);
        }
        return cls.cast(bundle);
    }

    /**
     * Every loadable bundle of the type in the container, by order and then by id. Bundles tied
     * to content themes are left out unless they belong to the selected one.
     */
    public static synchronized <T extends LanbeTroBundle> ArrayList<T> getBundles(Context context, String container,
                                                                                   String type, Class<T> cls) {
        ArrayList<T> bundles = new ArrayList<>();
        String selectedThemeId = getSelectedContentThemeId(context);
        for (String bundleId : bundleIds(context, container)) {
            T bundle = getBundle(context, bundleId, container, type, cls);
            if (bundle == null) {
                continue;
            }
            List<String> themeIds = bundle.getApplicableContentThemeIds();
            // A bundle with no theme ids is kept, and so is any bundle when no theme is chosen; a
            // bundle with themes ["a", "b"] is skipped when "c" is selected.
            if (selectedThemeId != null && themeIds != null && !themeIds.isEmpty()
                    && !themeIds.contains(selectedThemeId)) {
                continue;
            }
            bundles.add(bundle);
        }
        // Collections.sort is stable and the ids arrive sorted, which keeps bundles of equal order
        // in id order.
        Collections.sort(bundles, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                return Integer.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
        return bundles;
    }

    /**
     * The one bundle of a container. With none on disk, an empty bundle is returned instead.
     */
    public static synchronized <T extends LanbeTroBundle> T getSingletonBundle(Context context, String container,
                                                                               Class<T> cls) {
        for (String bundleId : bundleIds(context, container)) {
            T bundle = getBundle(context, bundleId, container, null, cls);
            if (bundle != null) {
                return bundle;
            }
        }
        // The empty bundle's id is the container name, and it is neither loaded nor cached, so
        // each call with no bundle on disk builds a new one.
        T empty = newBundle(context, container, container, cls);
        empty.setupWithoutLoadingBundle();
        return empty;
    }

    public static String getSelectedContentThemeId(Context context) {
        if (context == null) {
            return null;
        }
        // Null when nothing was chosen or there is no context, which turns theme filtering off in
        // getBundles.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_SELECTED_CONTENT_THEME, null);
    }

    public static void setSelectedContentTheme(Context context, ContentThemeBundle theme) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_SELECTED_CONTENT_THEME, theme.getBundleId())
                .apply();
    }

    private static List<String> bundleIds(Context context, String container) {
        String root = rootBundlesPath(context);
        String[] ids = root != null ? new File(root, container).list() : null;
        if (ids == null) {
            return new ArrayList<>();
        }
        // Sorting makes the scan order, and so getSingletonBundle's choice, independent of the
        // file system's listing order.
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }

    private static <T extends LanbeTroBundle> T newBundle(Context context, String bundleId, String container,
                                                          Class<T> cls) {
        try {
            // getConstructor finds only public constructors; a class without one of this signature
            // raises an IllegalArgumentException that getBundle does not catch.
            return cls.getConstructor(Context.class, String.class, String.class)
                    .newInstance(context, bundleId, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Bundle class without (Context, String, String) constructor: " + cls, e);
        }
    }
}
