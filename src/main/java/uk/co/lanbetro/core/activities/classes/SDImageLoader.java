package uk.co.lanbetro.core.activities.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows an image file from storage in an ImageView, or the placeholder drawable (when not 0) if
 * the file cannot be decoded.
 */
public class SDImageLoader {

    public void load(String path, ImageView view, int placeholderRes) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
    }
}
