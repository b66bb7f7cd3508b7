/*
 * Handles a finger lifted over a link by passing the link's URL to the listener and consuming the
 * event. With no listener, no link under the finger or any other action, the default link movement
 * handles the event.
 */
package net.talveren.asdk.billing;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands a tapped link to its listener instead of opening it.
 */
public class ListenableLinkMovementMethod extends LinkMovementMethod {
    public interface OnUrlClickListener {
        void onUrlClick(TextView view, Uri url);
    }

    private OnUrlClickListener mListener;

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (mListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Moves the touch point from view coordinates into layout coordinates. For example, a
            // touch at x 50 with 10 px of left padding and 20 px of horizontal scroll lands at
            // layout x 60.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // When several links cover that character offset, only the first span returned is
            // reported.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                mListener.onUrlClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
