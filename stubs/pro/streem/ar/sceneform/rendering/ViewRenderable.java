// Stand-in for Sceneform's ViewRenderable (Sceneform renders AR through the camera and OpenGL on a
// device): an inflated Android view shown in the scene at the size its ViewSizer gives. build()
// inflates the layout at once and returns a completed future.
package pro.streem.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

import pro.streem.ar.sceneform.math.Vector3;

public class ViewRenderable extends Renderable {
    private final View view;
    private final ViewSizer sizer;

    private ViewRenderable(View view, ViewSizer sizer) {
        this.view = view;
        this.sizer = sizer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    /** The view's size in the scene, in metres. */
    public Vector3 getSize() {
        return sizer != null ? sizer.getSize(view) : null;
    }

    public static final class Builder {
        private Context context;
        private int layoutResId;
        private ViewSizer sizer;

        Builder() {
        }

        public Builder setView(Context context, int layoutResId) {
            this.context = context;
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setSizer(ViewSizer sizer) {
            this.sizer = sizer;
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            if (context == null) {
                CompletableFuture<ViewRenderable> failed = new CompletableFuture<>();
                failed.completeExceptionally(new IllegalStateException("ViewRenderable needs a view"));
                return failed;
            }
            View view = LayoutInflater.from(context).inflate(layoutResId, null, false);
            return CompletableFuture.completedFuture(new ViewRenderable(view, sizer));
        }
    }
}
