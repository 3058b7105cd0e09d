// Stand-in for Sceneform's PlaneDiscoveryController (Sceneform renders AR through the camera and
// OpenGL on a device): whether the "move your phone" hint is shown.
package pro.streem.ar.sceneform.ux;

public class PlaneDiscoveryController {
    private boolean showing = true;

    PlaneDiscoveryController() {
    }

    public void hide() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
