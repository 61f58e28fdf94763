package net.zalsano.collagemaker;

import android.view.View;
import android.view.ViewGroup;

/**
 * Measures and lays out a view subtree again at once, so a parent follows the new size of a child
 * whose layout params changed.
 */
class LayoutWrapContentUpdater {

    /**
     * Keeps subTreeRoot's position and its own layout params; with relayoutAllNodes every view
     * below is measured again too, even where its measure spec did not change.
     */
    static void wrapContentAgain(ViewGroup subTreeRoot, boolean relayoutAllNodes) {
        if (relayoutAllNodes) {
            forceLayout(subTreeRoot);
        } else {
            subTreeRoot.forceLayout();
        }
        ViewGroup.LayoutParams params = subTreeRoot.getLayoutParams();
        subTreeRoot.measure(spec(params.width, subTreeRoot.getWidth()), spec(params.height, subTreeRoot.getHeight()));
        int left = subTreeRoot.getLeft();
        int top = subTreeRoot.getTop();
        subTreeRoot.layout(left, top, left + subTreeRoot.getMeasuredWidth(), top + subTreeRoot.getMeasuredHeight());
    }

    private static int spec(int size, int current) {
        if (size >= 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(current, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forceLayout(group.getChildAt(i));
            }
        }
    }
}
