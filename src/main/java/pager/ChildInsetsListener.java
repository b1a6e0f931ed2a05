package pager;

import android.graphics.Rect;
import android.view.View;

import o0.k_2;
import o0.p_2;
import o0.x_2;

// Passes the insets on to every child and reports the smallest inset any child took on each side.
public class ChildInsetsListener implements k_2 {

    public final PagerHost host;
    /**
     * Reused on every call; all four sides are overwritten before any child is visited, so nothing
     * carries over.
     */
    public final Rect insets;

    public ChildInsetsListener(final PagerHost host) {
        this.host = host;
        this.insets = new Rect();
    }

    @Override
    public x_2 onApplyWindowInsets(final View v, final x_2 insets) {
        final x_2 root = p_2.o(v, insets);
        // When g() holds, the root result is returned as is and no child is visited.
        if (root.g()) return root;

        this.insets.left = root.c();
        this.insets.top = root.e();
        this.insets.right = root.d();
        this.insets.bottom = root.b();

        final int count = this.host.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = this.host.getChildAt(i);
            final x_2 result = p_2.e(child, root);
            // Minimum starts from the root value: root left 40, children 40 and 0, report left 0.
            this.insets.left = Math.min(result.c(), this.insets.left);
            this.insets.top = Math.min(result.e(), this.insets.top);
            this.insets.right = Math.min(result.d(), this.insets.right);
            this.insets.bottom = Math.min(result.b(), this.insets.bottom);
        }
        return root.h(
                this.insets.left,
                this.insets.top,
                this.insets.right,
                this.insets.bottom
        );
    }
}
