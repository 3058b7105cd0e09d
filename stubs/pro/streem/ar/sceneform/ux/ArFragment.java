// Stand-in for Sceneform's ArFragment (Sceneform renders AR through the camera and OpenGL on a
// device): an androidx Fragment whose view is a plain ArSceneView, so the AR scene keeps its nodes
// though nothing is drawn.
package pro.streem.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pro.streem.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment {
    private final PlaneDiscoveryController planeDiscoveryController = new PlaneDiscoveryController();
    private ArSceneView arSceneView;

    public ArFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(inflater.getContext());
        arSceneView.setBackgroundColor(0xFF202020);
        return arSceneView;
    }

    /** The scene view, or null before the fragment's view is created. */
    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }
}
