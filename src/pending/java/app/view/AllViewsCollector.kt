package app.view

import android.view.View
import android.view.ViewGroup

/**
 * Helper suspending function that collects all views within the root [view]'s view tree.
 */
internal suspend fun SequenceScope<View>.allViews(view: View) {
    yield(view)
    // A view that is not a ViewGroup has no children, so it yields only itself.
    if (view is ViewGroup) {
        yieldAll(view.childViews())
    }
}
