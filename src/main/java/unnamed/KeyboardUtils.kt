/*
 * Shows and hides the soft keyboard for a view, through the InputMethodManager of the view's
 * context.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    fun hideKeyboard(view: View) {
        manager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Focuses the view and shows the keyboard for it; forced shows it even without a hard request. */
    fun showKeyboard(view: View, forced: Boolean) {
        // The view needs focus first, or showSoftInput has no target to serve.
        view.requestFocus()
        manager(view).showSoftInput(view, if (forced) InputMethodManager.SHOW_FORCED else InputMethodManager.SHOW_IMPLICIT)
    }

    private fun manager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
