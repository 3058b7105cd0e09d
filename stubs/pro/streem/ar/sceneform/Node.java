// Stand-in for Sceneform's Node (Sceneform renders AR through the camera and OpenGL on a device): an
// object in the AR scene with a renderable, a position and rotation relative to its parent, child
// nodes and a tap listener. Nothing is drawn; the tree and its geometry are kept.
// Test hook: performTap() does what a tap on the node would.
package pro.streem.ar.sceneform;

import android.view.MotionEvent;

import pro.streem.ar.sceneform.math.Quaternion;
import pro.streem.ar.sceneform.math.Vector3;
import pro.streem.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    NodeParent parent;
    private Renderable renderable;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private OnTapListener onTapListener;

    public Node() {
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition.x, localPosition.y, localPosition.z);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position.x, position.y, position.z);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    /** The position in the scene: the parents' rotations and positions applied to the local position. */
    public Vector3 getWorldPosition() {
        if (!(parent instanceof Node)) {
            return getLocalPosition();
        }
        Node p = (Node) parent;
        return Vector3.add(p.getWorldPosition(), Quaternion.rotateVector(p.getWorldRotation(), localPosition));
    }

    public void setWorldPosition(Vector3 position) {
        if (!(parent instanceof Node)) {
            setLocalPosition(position);
            return;
        }
        Node p = (Node) parent;
        setLocalPosition(Quaternion.rotateVector(p.getWorldRotation().inverted(), Vector3.subtract(position, p.getWorldPosition())));
    }

    public Quaternion getWorldRotation() {
        if (!(parent instanceof Node)) {
            return getLocalRotation();
        }
        return Quaternion.multiply(((Node) parent).getWorldRotation(), localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        if (!(parent instanceof Node)) {
            setLocalRotation(rotation);
            return;
        }
        setLocalRotation(Quaternion.multiply(((Node) parent).getWorldRotation().inverted(), rotation));
    }

    public void setOnTapListener(OnTapListener listener) {
        onTapListener = listener;
    }

    /** A tap on this node, with no motion event; returns whether a listener took it. */
    public boolean performTap() {
        if (onTapListener == null) {
            return false;
        }
        onTapListener.onTap(new HitTestResult(this), null);
        return true;
    }
}
