/*
 * Places a zero-thickness guide for the constraint solver on one side of a group of referenced
 * widgets: at the least left or top edge, or at the greatest right or bottom edge, among them.
 * addToSolver first tries resolve(), which computes the position directly from final anchor values
 * when every included widget is already settled on the barrier's axis; on success it only pins
 * both edges to that value. Otherwise it adds inequality and equality rows linking the barrier's
 * side anchor to each widget's matching anchor, then ties the barrier to its parent. mResolved
 * carries the outcome of resolve() into addToSolver, which clears it once used.
 */
package app.layout;

import androidx.constraintlayout.core.ArrayRow;
import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.HelperWidget;

public class Barrier extends HelperWidget {
    /**
     * Index into mListAnchors: 0 left, 1 right, 2 top, 3 bottom, matching the slots addToSolver
     * fills; any other value makes addToSolver create variables but add no constraints.
     */
    public int mBarrierType = 0;
    /**
     * When true every referenced widget counts; when false only widgets whose allowedInBarrier()
     * returns true are included.
     */
    public boolean mAllowsGoneWidgets = true;
    /**
     * Added to the computed edge in resolve() and used in the row margins and equalities in
     * addToSolver.
     */
    public int mMargin = 0;
    /**
     * Set by a successful resolve() and cleared by addToSolver after it has used the result, so
     * each solver pass resolves afresh.
     */
    public boolean mResolved = false;

    @Override
    public void addToSolver(LinearSystem system, boolean optimize) {
        ConstraintAnchor[] anchors = mListAnchors;
        // Fills the shared anchor slots so that the index equals the side named by mBarrierType;
        // the position anchor below is read from this array.
        anchors[0] = mLeft;
        anchors[2] = mTop;
        anchors[1] = mRight;
        anchors[3] = mBottom;
        int i = 0;
        ConstraintAnchor[] ownAnchors;
        while (true) {
            ownAnchors = mListAnchors;
            if (i >= ownAnchors.length) {
                break;
            }
            // Registers a solver variable for each anchor slot before any row refers to one.
            system.createObjectVariable(ownAnchors[i]);
            i += 1;
        }
        if (mBarrierType >= 0 && mBarrierType < 4) {
            ConstraintAnchor position = ownAnchors[mBarrierType];
            if (!this.mResolved) {
                resolve();
            }
            if (this.mResolved) {
                // Cleared here so a later pass cannot reuse a stale position; the next call runs
                // resolve() again.
                this.mResolved = false;
                if (mBarrierType == 0 || mBarrierType == 1) {
                    // Both edges on the axis get the same coordinate, so the barrier has no width.
                    system.addEquality(mLeft.getSolverVariable(), mX);
                    system.addEquality(mRight.getSolverVariable(), mX);
                    return;
                } else if (mBarrierType == 2 || mBarrierType == 3) {
                    system.addEquality(mTop.getSolverVariable(), mY);
                    system.addEquality(mBottom.getSolverVariable(), mY);
                    return;
                } else {
                    return;
                }
            } else {
                // Look for a referenced widget stretched between both anchors on the barrier's axis.
                boolean hasMatchConstraintWidgets = false;
                for (int index = 0; index < this.mWidgetsCount; index++) {
                    ConstraintWidget widget = mWidgets[index];
                    if (mAllowsGoneWidgets || widget.allowedInBarrier()) {
                        if ((mBarrierType == 0 || mBarrierType == 1) && widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.mLeft.mTarget != null && widget.mRight.mTarget != null) {
                            hasMatchConstraintWidgets = true;
                            break;
                        }
                        if ((mBarrierType == 2 || mBarrierType == 3) && widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.mTop.mTarget != null && widget.mBottom.mTarget != null) {
                            hasMatchConstraintWidgets = true;
                            break;
                        }
                    }
                }
                boolean horizontalCentered = mLeft.hasCenteredDependents() || mRight.hasCenteredDependents();
                boolean verticalCentered = mTop.hasCenteredDependents() || mBottom.hasCenteredDependents();
                boolean applyEquality = false;
                if (!hasMatchConstraintWidgets && ((this.mBarrierType == 0 && horizontalCentered) || ((this.mBarrierType == 2 && verticalCentered) || ((this.mBarrierType == 1 && horizontalCentered) || (this.mBarrierType == 3 && verticalCentered))))) {
                    applyEquality = true;
                }
                // Strength 5 is used only when no included widget stretches between both anchors
                // on the barrier's axis and something is centered on that axis; for example, a
                // left barrier with a centered dependent and no match-constraint widget gets 5,
                // otherwise 4.
                int strength = applyEquality ? 5 : 4;
                for (int index = 0; index < this.mWidgetsCount; index++) {
                    ConstraintWidget widget = mWidgets[index];
                    if (mAllowsGoneWidgets || widget.allowedInBarrier()) {
                        // createObjectVariable makes sure the widget's side anchor has a variable,
                        // which the getSolverVariable call below then reads.
                        SolverVariable target = system.createObjectVariable(widget.mListAnchors[this.mBarrierType]);
                        ConstraintAnchor[] widgetAnchors = widget.mListAnchors;
                        int side = this.mBarrierType;
                        target = widgetAnchors[side].getSolverVariable();
                        int margin = 0;
                        // The widget's own margin counts only when its side anchor is attached to
                        // this barrier.
                        if (widgetAnchors[side].mTarget != null && widgetAnchors[side].mTarget.mOwner == this) {
                            margin = widgetAnchors[side].mMargin;
                        }
                        // Left and top barriers are kept at or before each widget's edge, right
                        // and bottom ones at or after it. With mMargin 8 and a widget margin 3,
                        // the inequality uses 5 on the left or top and 11 on the right or bottom,
                        // while the equality below uses 11 in both cases.
                        if (side == 0 || side == 2) {
                            SolverVariable positionVariable = position.getSolverVariable();
                            int rowMargin = this.mMargin - margin;
                            ArrayRow row = system.createRow();
                            SolverVariable slack = system.createSlackVariable();
                            slack.strength = 0;
                            row.createRowLowerThan(positionVariable, target, slack, rowMargin);
                            system.addConstraint(row);
                        } else {
                            SolverVariable positionVariable = position.getSolverVariable();
                            int rowMargin = this.mMargin + margin;
                            ArrayRow row = system.createRow();
                            SolverVariable slack = system.createSlackVariable();
                            slack.strength = 0;
                            row.createRowGreaterThan(positionVariable, target, slack, rowMargin);
                            system.addConstraint(row);
                        }
                        // Pulls the barrier onto each widget's edge at the chosen strength, while
                        // the inequalities keep it on the outer side of all of them.
                        system.addEquality(position.getSolverVariable(), target, this.mMargin + margin, strength);
                    }
                }
                if (mBarrierType == 0) {
                    // Makes the two edges equal at strength 8, then ties the left edge to the
                    // parent's right at strength 4 and to its left at strength 0; the other three
                    // types repeat this pattern on their own axis and direction.
                    system.addEquality(mRight.getSolverVariable(), mLeft.getSolverVariable(), 0, 8);
                    system.addEquality(mLeft.getSolverVariable(), mParent.mRight.getSolverVariable(), 0, 4);
                    system.addEquality(mLeft.getSolverVariable(), mParent.mLeft.getSolverVariable(), 0, 0);
                } else if (mBarrierType == 1) {
                    system.addEquality(mLeft.getSolverVariable(), mRight.getSolverVariable(), 0, 8);
                    system.addEquality(mLeft.getSolverVariable(), mParent.mLeft.getSolverVariable(), 0, 4);
                    system.addEquality(mLeft.getSolverVariable(), mParent.mRight.getSolverVariable(), 0, 0);
                } else if (mBarrierType == 2) {
                    system.addEquality(mBottom.getSolverVariable(), mTop.getSolverVariable(), 0, 8);
                    system.addEquality(mTop.getSolverVariable(), mParent.mBottom.getSolverVariable(), 0, 4);
                    system.addEquality(mTop.getSolverVariable(), mParent.mTop.getSolverVariable(), 0, 0);
                } else if (mBarrierType == 3) {
                    system.addEquality(mTop.getSolverVariable(), mBottom.getSolverVariable(), 0, 8);
                    system.addEquality(mTop.getSolverVariable(), mParent.mTop.getSolverVariable(), 0, 4);
                    system.addEquality(mTop.getSolverVariable(), mParent.mBottom.getSolverVariable(), 0, 0);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Produces text such as "[Barrier] guide {a, b}" from the debug names, separated by
        // commas.
        String join = "[Barrier] " + this.getDebugName() + " {";
        for (int i = 0; i < this.mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            if (i > 0) {
                join = join + ", ";
            }
            join = join + widget.getDebugName();
        }
        return join + "}";
    }

    @Override
    public boolean isResolvedHorizontally() {
        // Both axes report the same flag, whichever axis the barrier runs on.
        return this.mResolved;
    }

    @Override
    public boolean isResolvedVertically() {
        return this.mResolved;
    }

    // Places the barrier directly when every referenced widget is already resolved on its axis.
    public boolean resolve() {
        ConstraintAnchor.Type bottom = ConstraintAnchor.Type.BOTTOM;
        ConstraintAnchor.Type top = ConstraintAnchor.Type.TOP;
        ConstraintAnchor.Type right = ConstraintAnchor.Type.RIGHT;
        ConstraintAnchor.Type left = ConstraintAnchor.Type.LEFT;
        boolean allResolved = true;
        int index = 0;
        int count;
        while (true) {
            count = this.mWidgetsCount;
            if (index >= count) {
                break;
            }
            ConstraintWidget widget = mWidgets[index];
            if (mAllowsGoneWidgets || widget.allowedInBarrier()) {
                // Only the barrier's own axis is checked; the vertical state of a widget does not
                // matter to a left or right barrier.
                if ((mBarrierType == 0 || mBarrierType == 1) && !widget.isResolvedHorizontally()) {
                    allResolved = false;
                    break;
                }
                if ((mBarrierType == 2 || mBarrierType == 3) && !widget.isResolvedVertically()) {
                    allResolved = false;
                    break;
                }
            }
            index++;
        }
        // The attempt also gives up when there are no referenced widgets, leaving mResolved
        // untouched.
        if (!allResolved || count <= 0) {
            return false;
        }
        int value = 0;
        boolean initialized = false;
        int position = 0;
        while (position < this.mWidgetsCount) {
            ConstraintWidget widget = mWidgets[position];
            if (mAllowsGoneWidgets || widget.allowedInBarrier()) {
                // The first included widget seeds the value, so min and max start from a real edge
                // rather than from zero.
                if (!initialized) {
                    if (mBarrierType == 0) {
                        value = widget.getAnchor(left).getFinalValue();
                    } else if (mBarrierType == 1) {
                        value = widget.getAnchor(right).getFinalValue();
                    } else if (mBarrierType == 2) {
                        value = widget.getAnchor(top).getFinalValue();
                    } else if (mBarrierType == 3) {
                        value = widget.getAnchor(bottom).getFinalValue();
                    }
                    initialized = true;
                }
                if (mBarrierType == 0) {
                    value = Math.min(value, widget.getAnchor(left).getFinalValue());
                } else if (mBarrierType == 1) {
                    value = Math.max(value, widget.getAnchor(right).getFinalValue());
                } else if (mBarrierType == 2) {
                    value = Math.min(value, widget.getAnchor(top).getFinalValue());
                } else if (mBarrierType == 3) {
                    value = Math.max(value, widget.getAnchor(bottom).getFinalValue());
                }
            }
            position++;
        }
        // For example, a left barrier over left edges 40, 25 and 60 with mMargin 8 ends at 25 + 8
        // = 33; the margin is added on every side.
        int finalValue = value + this.mMargin;
        if (mBarrierType == 0 || mBarrierType == 1) {
            // Gives both edges the same final value, so the barrier has zero width or height.
            setFinalHorizontal(finalValue, finalValue);
        } else {
            setFinalVertical(finalValue, finalValue);
        }
        this.mResolved = true;
        return true;
    }

    // 0 for a horizontal-axis barrier (left/right), 1 for vertical (top/bottom), -1 otherwise.
    public int getBarrierSide() {
        if (mBarrierType == 0 || mBarrierType == 1) {
            return 0;
        }
        return (mBarrierType == 2 || mBarrierType == 3) ? 1 : -1;
    }

    @Override
    public boolean allowedInBarrier() {
        return true;
    }
}
