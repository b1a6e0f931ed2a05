/*
 * ConstraintLayout whose onMeasure passes the width constraint as the height constraint too, so
 * height is bounded exactly like width.
 */
package jp.co.ixnerex.cencplayerlib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CustomSquareView extends ConstraintLayout {
    public CustomSquareView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact 300 px width spec thus yields 300 by 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
