/*
 * The constructor reads the titles, class names and icon ids once, and each row gets an image
 * resize listener and a click handler when created. Rows are filled by the activity's
 * DashboardItemBindingUtils. The context must be both a ClassNamesProvider and an
 * AndromoRecyclerActivity, or the casts throw.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import astral.projection.essentials.dubapps.databinding.DashboardItemBinding;

/**
 * The dashboard grid: one row per entry of activity_000_titles (with the class names from the
 * ClassNamesProvider and the images from activity_000_icons). Images are sized to the given
 * "width:height" ratio. A tap goes to the OnDashboardItemClickListener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {

    private final Context context;
    private final OnDashboardItemClickListener listener;
    private final String[] titles;
    private final int[] imageResIds;
    private final int count;
    private final float heightPerWidth;
    private final DashboardItemBindingUtils bindingUtils;

    public DashboardAdapter(Context context, OnDashboardItemClickListener listener, String aspectRatio) {
        this.context = context;
        this.listener = listener;
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = ((ClassNamesProvider) context).getClassNamesArray(context);
        // Rows stop at the shorter array, so a title with no class name is not shown; for example,
        // 5 titles and 4 class names give 4 rows.
        count = Math.min(titles.length, classNames.length);
        TypedArray icons = context.getResources().obtainTypedArray(R.array.activity_000_icons);
        imageResIds = new int[count];
        // If there are fewer icons than rows, the later ids stay 0 (the array default) and are
        // passed to bindImage as they are.
        for (int i = 0; i < count && i < icons.length(); i++) {
            imageResIds[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();
        heightPerWidth = parseRatio(aspectRatio);
        bindingUtils = (DashboardItemBindingUtils) ((AndromoRecyclerActivity) context).getItemBindingUtils();
        // Ids are the positions, which stay fixed because the row set never changes after
        // construction.
        setHasStableIds(true);
    }

    /** "3:1" gives 1/3; a missing or bad ratio gives 0 (the image keeps its own size). */
    static float parseRatio(String aspectRatio) {
        if (aspectRatio == null) {
            return 0;
        }
        String[] parts = aspectRatio.split(":");
        try {
            float w = Float.parseFloat(parts[0].trim());
            float h = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 0;
            // "16:9" gives 9/16 = 0.5625. "3" gives h = 0, and a zero or negative side gives 0 as
            // well.
            return w > 0 && h > 0 ? h / w : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Keeps the image's height at heightPerWidth times its laid-out width (nothing for a ratio of 0). */
    static void keepRatio(final ImageView image, final float heightPerWidth) {
        if (image != null && heightPerWidth > 0) {
            image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    // For a 300 px wide image at 0.5625, the height is Math.round(168.75) = 169.
                    int height = Math.round((r - l) * heightPerWidth);
                    // The height is set only when the width is positive and the height differs, so
                    // the next layout, which already has the right height, ends the cycle.
                    if (r > l && v.getLayoutParams().height != height) {
                        v.getLayoutParams().height = height;
                        // The relayout is posted because requesting it inside the layout callback
                        // would land in the pass that is still running.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                image.requestLayout();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(context), parent, false);
        final BindingViewHolder holder = new BindingViewHolder(binding);
        keepRatio(binding.itemImage, heightPerWidth);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a row that has no adapter position, such as while it is being removed,
                // is dropped.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        // The position always indexes both arrays, because getItemCount returns count and each
        // array holds at least count entries.
        bindingUtils.bind((DashboardItemBinding) holder.binding, titles[position], imageResIds[position]);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
