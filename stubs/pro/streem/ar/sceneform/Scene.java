// Stand-in for Sceneform's Scene (Sceneform renders AR through the camera and OpenGL on a device):
// the root of the AR scene, keeping the nodes added to it.
package pro.streem.ar.sceneform;

public class Scene extends NodeParent {
    Scene() {
    }
}
