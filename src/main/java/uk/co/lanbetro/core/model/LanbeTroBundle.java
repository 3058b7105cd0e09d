package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.lanbetro.core.localisation.Localiser;

/**
 * Base of every content bundle. A bundle lives on disk at
 * <root>/<container>/<bundleId>/<language>/, with its metadata.json there and its files under
 * contents/. Subclasses read the metadata in loadBundle, which the bundle manager calls after
 * construction, and clear mError when the load succeeds.
 */
public abstract class LanbeTroBundle {

    public static final String DEFAULT_LANGUAGE = "en";

    protected boolean mError = true;
    protected int mVersion;
    protected long mFileSize;

    private final Context mContext;
    private String mBundleId;
    private final String mContainer;

    private String mSection;
    private int mOrder;
    private BundleMetadata mMetadata;
    private List<String> mApplicableContentThemeIds = new ArrayList<>();

    public LanbeTroBundle(Context context, String bundleId, String container, Boolean showBadge) {
        mContext = context;
        mBundleId = bundleId;
        mContainer = container;
    }

    public abstract void loadBundle();

    /**
     * Prepares a bundle that has no files on disk, so its fields can be read safely.
     */
    public void setupWithoutLoadingBundle() {
        mError = false;
    }

    public Context getContext() {
        return mContext;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public void setBundleId(String bundleId) {
        mBundleId = bundleId;
    }

    /**
     * <root>/<container>/<bundleId>, holding one folder per language.
     */
    public File getPathToBundle() {
        return new File(new File(LanbeTroBundleManager.rootBundlesPath(mContext), mContainer), mBundleId);
    }

    /**
     * The folder of the current language. When the bundle was not written in that language, the
     * default language is used, then the first language folder found.
     */
    public String getLocalizedPathToBundle() {
        File base = getPathToBundle();
        File localized = new File(base, Localiser.INSTANCE.getCurrentLanguage());
        if (!localized.isDirectory()) {
            localized = new File(base, DEFAULT_LANGUAGE);
        }
        String[] languages = base.list();
        if (!localized.isDirectory() && languages != null && languages.length > 0) {
            Arrays.sort(languages);
            localized = new File(base, languages[0]);
        }
        return localized.getAbsolutePath();
    }

    public File getPathToBundleContent() {
        return new File(getLocalizedPathToBundle(), "contents");
    }

    public File getImagePath(String name) {
        return new File(new File(getPathToBundleContent(), "images"), name);
    }

    /**
     * The files in the bundle's images folder, by name.
     */
    public List<File> getImagePaths() {
        File[] files = new File(getPathToBundleContent(), "images").listFiles();
        List<File> images = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    images.add(file);
                }
            }
        }
        Collections.sort(images);
        return images;
    }

    /**
     * The badge icon written beside the metadata; the double-size file is preferred when present.
     */
    public File getBadgePath() {
        return iconFile("badge");
    }

    protected File iconFile(String name) {
        File large = new File(getLocalizedPathToBundle(), name + "@2x.png");
        return large.exists() ? large : new File(getLocalizedPathToBundle(), name + ".png");
    }

    public String getSection() {
        return mSection;
    }

    public void setSection(String section) {
        mSection = section;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public BundleMetadata getMetadata() {
        return mMetadata;
    }

    public void setMetadata(BundleMetadata metadata) {
        mMetadata = metadata;
    }

    public List<String> getApplicableContentThemeIds() {
        return mApplicableContentThemeIds;
    }

    public void setApplicableContentThemeIds(List<String> applicableContentThemeIds) {
        mApplicableContentThemeIds = applicableContentThemeIds;
    }

    public static String[] JSONArrayToStringArray(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
