/*
 * Fills one video card: the title goes into the title view and into the card's content
 * description, the stored publication date is parsed with DateParser and shown in the device's
 * medium date format, and the thumbnail is loaded with Glide, centre-cropped, or cleared when no
 * URL is given.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Date;

import astral.projection.essentials.dubapps.databinding.YoutubeItemBinding;

/** Puts a video's title, publication date and thumbnail into its card. */
public class YouTubeItemBindingUtils extends ItemBindingUtils {

    public YouTubeItemBindingUtils() {
    }

    /** pubdate is in DateParser's sortable form; thumbUrl may be empty. */
    public void bind(YoutubeItemBinding binding, String title, String pubdate, String thumbUrl) {
        bindText(binding.itemTitle, title);
        Date date = DateParser.parse(pubdate);
        Context context = binding.getRoot().getContext();
        // A date DateParser cannot parse becomes null here and goes to bindText as null rather
        // than as the raw text.
        bindText(binding.itemDate, date != null ? android.text.format.DateFormat.getMediumDateFormat(context).format(date) : null);
        if (binding.itemRoot != null) {
            binding.itemRoot.setContentDescription(title);
        }
        bindThumbnail(binding.itemImage, thumbUrl);
    }

    private void bindThumbnail(ImageView view, String url) {
        if (view == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            // Clearing cancels any Glide load still pending for this view before the drawable is
            // emptied, so an image requested for an earlier card cannot land in it later.
            Glide.clear(view);
            view.setImageDrawable(null);
            return;
        }
        Glide.with(view.getContext()).load(url).centerCrop().into(view);
    }
}
