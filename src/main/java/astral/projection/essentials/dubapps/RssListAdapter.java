/*
 * Binds a cursor of feed entries to RecyclerView rows. The activity hands in each new cursor
 * through swapCursor, which redraws the whole list, and row ids come from the _id column. Binding
 * fills the title and a relative date from pubdate and loads or clears the thumbnail with Glide.
 * The two click listeners move the shared cursor to the tapped row before passing it on.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * The rows of an RSS list, one per entry of the cursor: thumbnail, title, relative date and a
 * share button. A tap opens the entry, the button shares it, each with the cursor on that row.
 */
public class RssListAdapter extends RecyclerView.Adapter<RssListAdapter.ViewHolder>
        implements AndromoRecyclerActivity.CursorSwapper {

    private final Context context;
    private final ActionHandler.ItemOpenListener openListener;
    private final ActionHandler.ItemShareListener shareListener;
    private final ItemBindingUtils bindingUtils;
    /**
     * Null until the first swap, and getItemCount then reports no rows. getItemId, binding and
     * clicks all move this one cursor's position.
     */
    private Cursor cursor;

    public RssListAdapter(Context context, ActionHandler.ItemOpenListener openListener,
                          ActionHandler.ItemShareListener shareListener, ItemBindingUtils bindingUtils) {
        this.context = context;
        this.openListener = openListener;
        this.shareListener = shareListener;
        this.bindingUtils = bindingUtils;
        // Stable ids let RecyclerView keep row identity across notifyDataSetChanged, which is why
        // getItemId returns the row's _id.
        setHasStableIds(true);
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // A null cursor or a position past the end gives NO_ID instead of throwing.
        return cursor != null && cursor.moveToPosition(position)
                ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : RecyclerView.NO_ID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // There is no null check because RecyclerView binds only positions below getItemCount,
        // which is 0 while the cursor is null.
        cursor.moveToPosition(position);
        bindingUtils.bindText(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // A pubdate that DateParser cannot read gives null, so null reaches bindText instead of a
        // relative date.
        Date date = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        bindingUtils.bindText(holder.date, date != null ? DateParser.formatRelative(date, new Date()) : null);
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // An empty thumb counts as absent. Clearing Glide cancels any load a recycled holder may
        // still have from its previous row.
        if (thumb != null && thumb.length() > 0) {
            holder.thumb.setVisibility(View.VISIBLE);
            Glide.with(context).load(thumb).into(holder.thumb);
        } else {
            Glide.clear(holder.thumb);
            holder.thumb.setVisibility(View.GONE);
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final ImageView thumb;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.rss_item_title);
            date = (TextView) itemView.findViewById(R.id.rss_item_date);
            thumb = (ImageView) itemView.findViewById(R.id.rss_item_thumb);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time. NO_POSITION (-1) makes moveToPosition
                    // return false, so a click on a row being removed is ignored.
                    int position = getAdapterPosition();
                    if (cursor != null && cursor.moveToPosition(position)) {
                        openListener.openItem(cursor, position);
                    }
                }
            });
            itemView.findViewById(R.id.rss_item_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (cursor != null && cursor.moveToPosition(position)) {
                        shareListener.shareItem(cursor, position);
                    }
                }
            });
        }
    }
}
