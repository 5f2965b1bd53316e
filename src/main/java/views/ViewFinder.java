package views;

import android.view.View;

/** Finds a view below the given root, or null. */
public final class ViewFinder {

    private ViewFinder() {
    }

    public static View findById(View root, int id) {
        // The root itself matches too, not only views below it.
        return root.findViewById(id);
    }
}
