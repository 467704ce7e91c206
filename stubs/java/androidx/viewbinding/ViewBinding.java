package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for AndroidX's view-binding runtime (not served here): the type that generated
 * bindings implement.
 */
public interface ViewBinding {
    View getRoot();
}
