// Stand-in for Sceneform's ViewSizer (Sceneform renders AR through the camera and OpenGL on a
// device): gives the size in metres that a view takes in the scene.
package pro.streem.ar.sceneform.rendering;

import android.view.View;

import pro.streem.ar.sceneform.math.Vector3;

public interface ViewSizer {
    Vector3 getSize(View view);
}
