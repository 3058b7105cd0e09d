package uk.co.lanbetro.core.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import trikita.log.Log;
import uk.co.lanbetro.core.utils.AssetReader;

/**
 * The app's theme: colours, fonts, module settings and texts, read once from the asset
 * "app.json".
 *
 * Keys are dotted paths into the JSON, for example "modules.trails.use_cards", "general.…",
 * "colors.…", "sections.<sectionId>.…" and "tabs". A key may itself hold a dot (for example
 * "modules.map.offline_image_north.png"); the longest name present at each level wins.
 *
 * Absent keys read as false, 0, null or an empty list. Absent colours fall back to the four
 * base colours under "colors" (primary, primary_highlighted, background, text), chosen by the
 * key's name. A colour value may also name another colour key, such as "colors.primary".
 */
public class Theme {
    private static final String TAG = "Theme";
    private static final String THEME_FILE = "app.json";
    private static final String DEFAULT_BUTTON_PREFIX = "general.ui_button_primary_";
    private static final float DEFAULT_FONT_SIZE = 16f;
    private static final String[] FONT_EXTENSIONS = {"", ".ttf", ".otf"};

    private static Theme sInstance;

    private final String mJson;
    private final JSONObject mRoot;
    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    private Theme(String json) {
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "Theme file " + THEME_FILE + " is not valid JSON: " + e.getMessage());
            root = new JSONObject();
            json = "{}";
        }
        mJson = json;
        mRoot = root;
    }

    /**
     * The theme of the running app. It is read from the app's assets on first use; until an
     * application exists (plain JVM code) an empty theme is handed out and not kept.
     */
    public static synchronized Theme getInstance() {
        if (sInstance == null) {
            Context context = applicationContext();
            if (context == null) {
                return new Theme("{}");
            }
            String json;
            try {
                json = AssetReader.readFileAsString(context, THEME_FILE);
            } catch (Exception e) {
                Log.e(TAG, "No theme file " + THEME_FILE + ": " + e.getMessage());
                json = "{}";
            }
            sInstance = new Theme(json);
        }
        return sInstance;
    }

    private static Context applicationContext() {
        try {
            // ActivityThread is not in the public SDK, so it is reached by name.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Raw values

    /**
     * The value under a dotted key, or null when absent (a JSON null counts as absent).
     */
    private Object lookup(String key) {
        if (key == null) {
            return null;
        }
        Object value = find(mRoot, key);
        return value == JSONObject.NULL ? null : value;
    }

    private static Object find(JSONObject object, String path) {
        if (object.has(path)) {
            return object.opt(path);
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            Object child = object.opt(path.substring(0, dot));
            if (child instanceof JSONObject) {
                Object found = find((JSONObject) child, path.substring(dot + 1));
                if (found != null) {
                    return found;
                }
            }
            dot = path.indexOf('.', dot + 1);
        }
        return null;
    }

    /**
     * The whole theme JSON as text.
     */
    public String themeJson() {
        return mJson;
    }

    public boolean has(String key) {
        return lookup(key) != null;
    }

    public boolean getBoolean(String key) {
        Object value = lookup(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    public String getString(String key) {
        Object value = lookup(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        return (int) getDouble(key);
    }

    public float getFloat(String key) {
        return (float) getDouble(key);
    }

    public double getDouble(String key) {
        Object value = lookup(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Not a number at " + key + ": " + value);
            }
        }
        return 0;
    }

    /**
     * A date written as "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd" (UTC), or as seconds since 1970.
     */
    public Date getDate(String key) {
        Object value = lookup(key);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue() * 1000L);
        }
        if (!(value instanceof String)) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        Log.e(TAG, "Not a date at " + key + ": " + value);
        return null;
    }

    /**
     * The JSON array under the key with its items as the given type (String, Double, Float,
     * Integer, Long, Boolean or JSONObject); empty when the key is absent or not an array.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, Class<T> cls) {
        Object value = lookup(key);
        if (!(value instanceof JSONArray)) {
            return new ArrayList<>();
        }
        JSONArray array = (JSONArray) value;
        List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (cls == String.class) {
                list.add((T) String.valueOf(item));
            } else if (cls == Double.class) {
                list.add((T) Double.valueOf(toDouble(item)));
            } else if (cls == Float.class) {
                list.add((T) Float.valueOf((float) toDouble(item)));
            } else if (cls == Integer.class) {
                list.add((T) Integer.valueOf((int) toDouble(item)));
            } else if (cls == Long.class) {
                list.add((T) Long.valueOf((long) toDouble(item)));
            } else if (cls == Boolean.class) {
                list.add((T) Boolean.valueOf(String.valueOf(item)));
            } else {
                list.add(cls.cast(item));
            }
        }
        return list;
    }

    private static double toDouble(Object item) {
        if (item instanceof Number) {
            return ((Number) item).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(item));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The JSON object under the key as text keys and values; empty when absent.
     */
    public Map<String, String> getStringDictionary(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        Object value = lookup(key);
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                map.put(name, object.optString(name));
            }
        }
        return map;
    }

    /**
     * One value of the JSON object under dictKey, or null.
     */
    public String getValueForKey(String dictKey, String key) {
        Object value = lookup(dictKey);
        if (value instanceof JSONObject && key != null) {
            Object item = ((JSONObject) value).opt(key);
            return item == null || item == JSONObject.NULL ? null : item.toString();
        }
        return null;
    }

    /**
     * The raw value under the key (a JSONObject, JSONArray, String, Number or Boolean), or null.
     *
     * @param logIfMissing whether an absent key is logged as an error
     */
    public Object getData(String key, boolean logIfMissing) {
        Object value = lookup(key);
        if (value == null && logIfMissing) {
            Log.e(TAG, "No theme data at " + key);
        }
        return value;
    }

    // ---------------------------------------------------------------------------------------
    // Colours

    @ColorInt
    public int getColor(String key) {
        Integer color = colorFor(key, 0);
        return color != null ? color : defaultColor(key);
    }

    /**
     * The colour of the key, overridden by the section's own value of it when the theme has
     * "sections.<sectionId>.<last part of key>".
     */
    @ColorInt
    public int getColor(@Nullable String sectionId, String key) {
        if (sectionId != null) {
            String sectionKey = sectionKey(sectionId, key);
            if (has(sectionKey)) {
                return getColor(sectionKey);
            }
        }
        return getColor(key);
    }

    /**
     * The key (or, for buttons, the key prefix before "_normal_color" and the like) to read a
     * colour from: the section's own when present, else the base key. A button without either
     * falls back to the general primary button.
     */
    public String getColorKey(@Nullable String sectionId, String baseKey, boolean isButton) {
        String suffix = isButton ? "_normal_color" : "";
        if (sectionId != null) {
            String sectionKey = sectionKey(sectionId, baseKey);
            if (has(sectionKey + suffix)) {
                return sectionKey;
            }
        }
        if (has(baseKey + suffix)) {
            return baseKey;
        }
        return isButton ? "general.ui_button_primary" : null;
    }

    public ColorStateList generateColorStateList(String normalKey, String pressedKey) {
        int pressed = getColor(pressedKey);
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{pressed, pressed, getColor(normalKey)}
        );
    }

    private static String sectionKey(String sectionId, String key) {
        return "sections." + sectionId + "." + key.substring(key.lastIndexOf('.') + 1);
    }

    private Integer colorFor(String key, int depth) {
        String value = getString(key);
        if (value == null || depth > 4) {
            return null;
        }
        value = value.trim();
        if (value.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
            value = "#" + value;
        } else if (!value.startsWith("#") && has(value)) {
            // The value names another colour key.
            return colorFor(value, depth + 1);
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Not a colour at " + key + ": " + value);
            return null;
        }
    }

    private int defaultColor(String key) {
        String name = key == null ? "" : key.substring(key.lastIndexOf('.') + 1);
        String base;
        int builtIn;
        if (name.contains("background")) {
            base = "colors.background";
            builtIn = Color.WHITE;
        } else if (name.contains("selected") || name.contains("highlighted") || name.contains("pressed")) {
            base = "colors.primary_highlighted";
            builtIn = 0xFF0D47A1;
        } else if ((name.contains("button") || name.contains("tint") || name.contains("icon"))
                && name.contains("text")) {
            base = "colors.background";
            builtIn = Color.WHITE;
        } else if (name.contains("text") || name.contains("font") || name.contains("label")
                || name.contains("title") || name.contains("body") || name.contains("heading")) {
            base = "colors.text";
            builtIn = Color.BLACK;
        } else {
            base = "colors.primary";
            builtIn = 0xFF1565C0;
        }
        Integer color = base.equals(key) ? null : colorFor(base, 0);
        return color != null ? color : builtIn;
    }

    public void applyColorToView(String key, @Nullable View view) {
        if (view != null) {
            view.setBackgroundColor(getColor(key));
        }
    }

    public void applyColorToTextView(String key, @Nullable TextView textView) {
        if (textView != null) {
            textView.setTextColor(getColor(key));
        }
    }

    public void applyTintToImage(String key, @Nullable ImageView imageView) {
        if (imageView != null) {
            imageView.setColorFilter(getColor(key), PorterDuff.Mode.SRC_IN);
        }
    }

    public void applyTintToImageButton(String key, @Nullable ImageButton button) {
        applyTintToImageButton(getColor(key), button);
    }

    public void applyTintToImageButton(@ColorInt int color, @Nullable ImageButton button) {
        if (button != null) {
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colours a button from "<prefix>normal_color" (background), "<prefix>highlighted_color"
     * (background while pressed), "<prefix>text_color" and, when present, "<prefix>font". The
     * prefix defaults to "general.ui_button_primary_".
     */
    public void themeButton(@Nullable Button button, @Nullable String keyPrefix) {
        if (button == null) {
            return;
        }
        String prefix = keyPrefix != null ? keyPrefix : DEFAULT_BUTTON_PREFIX;
        button.setBackgroundTintList(generateColorStateList(prefix + "normal_color", prefix + "highlighted_color"));
        button.setTextColor(getColor(prefix + "text_color"));
        if (has(prefix + "font")) {
            setFont(prefix + "font", button);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Drawables

    @DrawableRes
    public int getDrawableResource(Context context, String key) {
        return getDrawableResourceFromFilename(context, getString(key));
    }

    /**
     * The drawable resource with the file's name (any extension dropped), or 0 when there is
     * none.
     */
    @DrawableRes
    public int getDrawableResourceFromFilename(@Nullable Context context, @Nullable String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        int dot = name.lastIndexOf('.');
        String resourceName = dot > 0 ? name.substring(0, dot) : name;
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    // ---------------------------------------------------------------------------------------
    // Fonts
    //
    // A font is written as {"name": "<family or asset font file>", "size": <sp>}, or as the
    // name alone. Font files are looked for in the assets folder "fonts/".

    @Nullable
    private String fontName(String key) {
        Object value = lookup(key);
        if (value instanceof JSONObject) {
            String name = ((JSONObject) value).optString("name", "");
            return name.isEmpty() ? null : name;
        }
        return value instanceof String ? (String) value : null;
    }

    private float fontSize(String key) {
        Object value = lookup(key);
        if (value instanceof JSONObject) {
            return (float) ((JSONObject) value).optDouble("size", Double.NaN);
        }
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    @Nullable
    private Typeface typeface(@Nullable Context context, @Nullable String name) {
        if (name == null) {
            return null;
        }
        if (mTypefaces.containsKey(name)) {
            return mTypefaces.get(name);
        }
        Typeface typeface = null;
        if (context != null) {
            for (String extension : FONT_EXTENSIONS) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + extension);
                    break;
                } catch (RuntimeException e) {
                    // not this file
                }
            }
        }
        if (typeface == null) {
            typeface = Typeface.create(name, Typeface.NORMAL);
        }
        mTypefaces.put(name, typeface);
        return typeface;
    }

    /**
     * The font family of the key for use in CSS, or null.
     */
    public String getFontName(Context context, String key) {
        return fontName(key);
    }

    /**
     * The font size of the key in sp (16 when the theme gives none).
     */
    public float getFontSize(String key) {
        float size = fontSize(key);
        return Float.isNaN(size) ? DEFAULT_FONT_SIZE : size;
    }

    public void setFont(String key, @Nullable TextView textView) {
        if (textView == null) {
            return;
        }
        Typeface typeface = typeface(textView.getContext(), fontName(key));
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        float size = fontSize(key);
        if (!Float.isNaN(size)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void setFontSizeSp(String key, @Nullable TextView textView) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(key));
        }
    }

    public void setFontStyle(FontStyle style, @Nullable TextView textView) {
        if (textView == null) {
            return;
        }
        String key = "general.font_" + style.name().toLowerCase(Locale.ROOT);
        if (has(key)) {
            setFont(key, textView);
        } else {
            textView.setTypeface(Typeface.create(textView.getTypeface(),
                    style == FontStyle.BOLD ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    public void applyToTextView(@Nullable TextView textView, String fontKey, String colorKey) {
        setFont(fontKey, textView);
        applyColorToTextView(colorKey, textView);
    }

    /**
     * The text in the key's font and size and, when colorKey is given, its colour.
     */
    public CharSequence getSpannable(@Nullable Context context, @Nullable String text, String fontKey, @Nullable String colorKey) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        int end = spannable.length();
        String name = fontName(fontKey);
        Typeface typeface = typeface(context, name);
        if (typeface != null) {
            TypefaceSpan span = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new TypefaceSpan(typeface) : new TypefaceSpan(name);
            spannable.setSpan(span, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        float size = fontSize(fontKey);
        if (!Float.isNaN(size)) {
            spannable.setSpan(new AbsoluteSizeSpan(Math.round(size), true), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (colorKey != null) {
            spannable.setSpan(new ForegroundColorSpan(getColor(colorKey)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    // ---------------------------------------------------------------------------------------
    // Sizes

    public int dpToPixels(@Nullable Context context, int dp) {
        return Math.round(dp * density(context));
    }

    public float dpToPixels(@Nullable Context context, double dp) {
        return (float) (dp * density(context));
    }

    private static float density(@Nullable Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }
}
