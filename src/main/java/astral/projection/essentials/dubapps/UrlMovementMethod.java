/*
 * On a finger lift, maps the touch point to a text offset and looks for a URLSpan there. When one
 * is found it starts the activity itself instead of the span's own click handling; every other
 * event, and every lift outside a link, goes to LinkMovementMethod. getInstance shares one lazily
 * made instance whose toast shows only the URL; create builds a new one for each format.
 */
package astral.projection.essentials.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Link movement that opens a tapped URL with ACTION_VIEW and, when no app takes it, shows a
 * toast of the failure format (e.g. "Failed to open %1$s") with the URL.
 */
public class UrlMovementMethod extends LinkMovementMethod {

    private static UrlMovementMethod instance;
    private final String failedMsgFormat;

    protected UrlMovementMethod(String failedMsgFormat) {
        this.failedMsgFormat = failedMsgFormat;
    }

    public static UrlMovementMethod getInstance() {
        if (instance == null) {
            // With the format "%1$s" the toast text is just the URL.
            instance = new UrlMovementMethod("%1$s");
        }
        return instance;
    }

    public static MovementMethod create(String failedMsgFormat) {
        return new UrlMovementMethod(failedMsgFormat);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Converts view coordinates to layout coordinates, e.g. a tap at x=50 with left padding 16
        // and scrollX 0 gives x=34.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // First the line under y, then the character offset on that line nearest x.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // When spans overlap at the offset, only the first returned is opened.
        String url = links[0].getURL();
        try {
            widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(widget.getContext(), String.format(failedMsgFormat, url), Toast.LENGTH_SHORT).show();
        }
        // The lift is consumed even when no app could open the URL.
        return true;
    }
}
