package astral.projection.essentials.dubapps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Base of the helpers that put an item's data into its row views. */
public class ItemBindingUtils {

    /** Shows the text, or hides the view when there is none. */
    public void bindText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Shows the drawable resource, or clears the image for 0. */
    public void bindImage(ImageView view, int drawableResId) {
        if (view == null) {
            return;
        }
        if (drawableResId != 0) {
            view.setImageResource(drawableResId);
        } else {
            view.setImageDrawable(null);
        }
    }
}
