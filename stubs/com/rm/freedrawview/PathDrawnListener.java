// Stand-in for the FreeDrawView drawing library (com.rm.freedrawview), which no reachable registry
// serves: told when a stroke starts and when it is finished.
package com.rm.freedrawview;

public interface PathDrawnListener {

    void onNewPathDrawn();

    void onPathStart();
}
