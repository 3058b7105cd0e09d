// Stand-in for Sceneform's AnchorNode (Sceneform renders AR through the camera and OpenGL on a
// device): a node placed directly in the scene (no ARCore anchor is tracked here).
package pro.streem.ar.sceneform;

public class AnchorNode extends Node {
    public AnchorNode() {
    }
}
