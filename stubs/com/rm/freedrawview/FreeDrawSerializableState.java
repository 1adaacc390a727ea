// Stand-in for the FreeDrawView drawing library (com.rm.freedrawview), which no reachable registry
// serves: the strokes of a drawing, each as x,y pairs, in a form that can be written to a file.
package com.rm.freedrawview;

import java.io.Serializable;
import java.util.ArrayList;

public class FreeDrawSerializableState implements Serializable {

    private static final long serialVersionUID = 1L;

    final ArrayList<float[]> paths;

    FreeDrawSerializableState(ArrayList<float[]> paths) {
        this.paths = paths;
    }
}
