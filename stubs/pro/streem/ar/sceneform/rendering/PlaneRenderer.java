// Stand-in for Sceneform's PlaneRenderer (Sceneform renders AR through the camera and OpenGL on a
// device): whether detected planes would be drawn.
package pro.streem.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean visible = true;

    public PlaneRenderer() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
