// Stand-in for the in-app billing helper (IabHelper) that the Play billing sample shipped, which no
// reachable registry serves. Billing is not rebuilt: the app creates no helper today, so there is
// nothing to release and no purchase ever finishes.
package com.ralnotor.notes.util;

public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
    }

    public void dispose() {
    }
}
