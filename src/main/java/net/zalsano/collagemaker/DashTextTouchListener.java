package net.zalsano.collagemaker;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a touched text of the collage the selected one, with its border and the text bar, and
 * drags it with the finger within the collage.
 */
class DashTextTouchListener implements View.OnTouchListener {

    private float offsetX, offsetY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View parent = (View) view.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ((CollageActivity) view.getContext()).unselectTexts();
                view.setBackgroundResource(R.drawable.text_border);
                CollageActivity.current_text = (TextView) view;
                CollageActivity.hideAll();
                CollageActivity.showView(CollageActivity.textBar);
                offsetX = view.getX() - event.getRawX();
                offsetY = view.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                view.setX(within(event.getRawX() + offsetX, parent.getWidth() - view.getWidth()));
                view.setY(within(event.getRawY() + offsetY, parent.getHeight() - view.getHeight()));
                break;
            default:
                break;
        }
        return true;
    }

    private static float within(float value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
