/*
 * Window-insets listener for a ViewPager. The pager applies the incoming insets itself first. Each
 * child is then offered the same insets. The listener returns, for each side, the minimum of the
 * pager's result and every child's result.
 */
package pager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

// Passes the insets on to every child and reports the smallest inset any child took on each side.
public class ChildInsetsListener implements OnApplyWindowInsetsListener {

    public final ViewPager host;
    /**
     * Scratch rectangle reused across calls; between calls it keeps the values from the last pass.
     */
    public final Rect insets;

    public ChildInsetsListener(final ViewPager host) {
        this.host = host;
        this.insets = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
        final WindowInsetsCompat root = ViewCompat.onApplyWindowInsets(v, insets);
        // When isConsumed() holds, the root result is returned as is and no child is visited.
        if (root.isConsumed()) return root;

        // Seeded with the pager's own result, so a pager with no children returns those insets
        // unchanged.
        this.insets.left = root.getSystemWindowInsetLeft();
        this.insets.top = root.getSystemWindowInsetTop();
        this.insets.right = root.getSystemWindowInsetRight();
        this.insets.bottom = root.getSystemWindowInsetBottom();

        final int count = this.host.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = this.host.getChildAt(i);
            // Every child receives the same root insets, not what the previous child returned, so
            // siblings cannot consume insets from each other.
            final WindowInsetsCompat result = ViewCompat.dispatchApplyWindowInsets(child, root);
            // Per-side minimum: if root left is 48, child A returns 48 and child B returns 0, the
            // left value ends at 0.
            this.insets.left = Math.min(result.getSystemWindowInsetLeft(), this.insets.left);
            this.insets.top = Math.min(result.getSystemWindowInsetTop(), this.insets.top);
            this.insets.right = Math.min(result.getSystemWindowInsetRight(), this.insets.right);
            this.insets.bottom = Math.min(result.getSystemWindowInsetBottom(), this.insets.bottom);
        }
        return root.replaceSystemWindowInsets(
                this.insets.left,
                this.insets.top,
                this.insets.right,
                this.insets.bottom
        );
    }
}
