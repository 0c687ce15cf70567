/*
 * Adapts a Playlist to RecyclerView rows, inflating the layout given to the constructor and
 * filling each RowHolder from the AudioItem at its position. A null playlist counts as empty in
 * getItemCount and getItem. setPlaylist swaps the list and rebinds every row. Each RowHolder finds
 * its current position when an event fires and passes taps and context-menu creation to the two
 * listeners.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the audio player's and the radio's track list: title and description, the current track
 * in bold. A tap reports onItemClick; a long press or the row's menu button opens the row's context
 * menu, which the screen fills in onCreateItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  public interface OnItemClickListener
  {
    void onItemClick(int position);
  }

  public interface OnStateListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  protected final Context context;
  protected final OnItemClickListener clickListener;
  protected final OnStateListener stateListener;
  /**
   * The row layout must contain audio_row_title; the description and menu views are optional, so
   * one adapter can serve simpler and fuller rows.
   */
  protected final int rowLayout;
  protected Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnStateListener stateListener, Playlist playlist,
      @LayoutRes int rowLayout)
  {
    this.context = context;
    this.clickListener = clickListener;
    this.stateListener = stateListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public AudioItem getItem(int position)
  {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // A full refresh is needed because the new playlist may differ in size and order; without it
    // rows would keep showing the old items.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount()
  {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    AudioItem item = getItem(position);
    // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
    // playlist is non-null here.
    boolean current = playlist.isCurrent(position);
    holder.itemView.setActivated(current);
    // An item with a null or empty title shows its uri instead, e.g. title "" with uri "a.mp3"
    // shows "a.mp3".
    holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    if (holder.description != null)
    {
      holder.description.setText(item.description);
      // GONE rather than INVISIBLE, so rows without a description take no space for it.
      holder.description.setVisibility((item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
    }
  }

  public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
  {
    final TextView title;
    final TextView description;
    final TextView status;

    RowHolder(View view)
    {
      super(view);
      title = view.findViewById(R.id.audio_row_title);
      description = view.findViewById(R.id.audio_row_description);
      status = view.findViewById(R.id.audio_row_status);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
      View menuButton = view.findViewById(R.id.audio_row_menu);
      if (menuButton != null)
      {
        menuButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The menu button opens the same menu as a long press, which calls onCreateContextMenu
            // below.
            itemView.showContextMenu();
          }
        });
      }
    }

    @Override
    public void onClick(View v)
    {
      // The position is looked up at click time, since it may have shifted since binding;
      // NO_POSITION during pending updates drops the click.
      int position = getAdapterPosition();
      if (position != RecyclerView.NO_POSITION && clickListener != null)
      {
        clickListener.onItemClick(position);
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
      int position = getAdapterPosition();
      if (position != RecyclerView.NO_POSITION && stateListener != null)
      {
        stateListener.onCreateItemContextMenu(menu, position);
      }
    }
  }
}
