// Stand-in for Sceneform's NodeParent (Sceneform renders AR through the camera and OpenGL on a
// device): something that holds child nodes, the scene or a node.
package pro.streem.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final List<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Moves child here from wherever it was. */
    public final void addChild(Node child) {
        if (child == this) {
            throw new IllegalArgumentException("a node cannot be its own child");
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(child);
        child.parent = this;
    }

    public final void removeChild(Node child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }
}
