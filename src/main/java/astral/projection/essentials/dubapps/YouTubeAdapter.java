/*
 * Shows the rows of whatever cursor swapCursor receives and moves that single shared cursor to a
 * row for each bind, id lookup and tap. The context must be an AndromoRecyclerActivity that also
 * implements both listener interfaces, because the constructor and the click handlers cast it.
 * Stable ids come from the rows' _id column.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import astral.projection.essentials.dubapps.databinding.YoutubeItemBinding;

/**
 * The video cards of a YouTube list, from a cursor over YouTubeContract.Items. Thumbnails are
 * sized to the given "width:height" ratio. A tap on a card goes to the screen's
 * ActionHandler.ItemOpenListener, the card's share button to its ItemShareListener, each with the
 * cursor at that card's row.
 */
public class YouTubeAdapter extends RecyclerView.Adapter<BindingViewHolder>
        implements AndromoRecyclerActivity.CursorSwapper {

    private final Context context;
    /**
     * Computed once from the ratio string by DashboardAdapter.parseRatio and applied to every card
     * image in onCreateViewHolder.
     */
    private final float heightPerWidth;
    private final YouTubeItemBindingUtils bindingUtils;
    private Cursor cursor;

    public YouTubeAdapter(Context context, String aspectRatio) {
        this.context = context;
        heightPerWidth = DashboardAdapter.parseRatio(aspectRatio);
        // A ClassCastException here means the context is not an AndromoRecyclerActivity or its
        // binding utils are not YouTubeItemBindingUtils.
        bindingUtils = (YouTubeItemBindingUtils) ((AndromoRecyclerActivity) context).getItemBindingUtils();
        // With stable ids, RecyclerView can match rows to views across the full refresh that
        // swapCursor triggers; ids come from getItemId.
        setHasStableIds(true);
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        // Passing the current cursor again causes no refresh; the old cursor is not closed here.
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final YoutubeItemBinding binding = YoutubeItemBinding.inflate(LayoutInflater.from(context), parent, false);
        final BindingViewHolder holder = new BindingViewHolder(binding);
        DashboardAdapter.keepRatio(binding.itemImage, heightPerWidth);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, because a holder is reused for other rows;
                // NO_POSITION during a layout change makes the tap do nothing.
                int position = holder.getAdapterPosition();
                if (moveTo(position)) {
                    ((ActionHandler.ItemOpenListener) context).openItem(cursor, position);
                }
            }
        });
        // The share view can be absent from the layout; then the card has no share action.
        if (binding.itemShare != null) {
            binding.itemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (moveTo(position)) {
                        ((ActionHandler.ItemShareListener) context).shareItem(cursor, position);
                    }
                }
            });
        }
        return holder;
    }

    private boolean moveTo(int position) {
        // Short-circuits in order: NO_POSITION, no cursor, closed cursor, then moveToPosition,
        // which is false for a row outside the cursor.
        return position != RecyclerView.NO_POSITION && cursor != null && !cursor.isClosed() && cursor.moveToPosition(position);
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        // A row that cannot be reached leaves the holder showing what it showed before.
        if (!moveTo(position)) {
            return;
        }
        bindingUtils.bind((YoutubeItemBinding) holder.binding,
                cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Items.TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Items.PUBDATE)),
                cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Items.THUMB)));
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as an empty list.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // NO_ID is returned when the row cannot be reached.
        return moveTo(position) ? cursor.getLong(cursor.getColumnIndexOrThrow(YouTubeContract.Items.ID)) : RecyclerView.NO_ID;
    }
}
