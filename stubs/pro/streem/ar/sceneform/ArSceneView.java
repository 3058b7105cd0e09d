// Stand-in for Sceneform's ArSceneView (Sceneform renders AR through the camera and OpenGL on a
// device): a plain view in place of the camera picture, holding the scene and the plane renderer.
package pro.streem.ar.sceneform;

import android.content.Context;
import android.widget.FrameLayout;

import pro.streem.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends FrameLayout {
    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }
}
