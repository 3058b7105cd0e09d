// Stand-in for Sceneform's HitTestResult (Sceneform renders AR through the camera and OpenGL on a
// device): the node a tap hit.
package pro.streem.ar.sceneform;

public class HitTestResult {
    private final Node node;

    public HitTestResult(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
