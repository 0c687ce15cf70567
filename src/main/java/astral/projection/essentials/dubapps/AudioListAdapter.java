/*
 * Adds a status line to each episode row. After PlaylistAdapter binds the row, the cache control's
 * status text, the saved position (ms) and the episode's duration (s) are joined with " · " into
 * the row's status view, which is hidden when all parts are empty.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.ContextMenu;
import android.view.View;

/**
 * Rows of a podcast's episode list: as PlaylistAdapter, plus each episode's download-cache status
 * (and its saved position) from the AudioCacheControl, when one is set.
 */
public class AudioListAdapter extends PlaylistAdapter
{
  public interface OnAdapterItemListener extends PlaylistAdapter.OnItemClickListener
  {
  }

  public interface OnAdapterStateListener extends PlaylistAdapter.OnStateListener
  {
  }

  private AudioCacheControl cacheControl;

  public AudioListAdapter(Context context, OnAdapterItemListener clickListener, OnAdapterStateListener stateListener,
      Playlist playlist, AudioCacheControl cacheControl, @LayoutRes int rowLayout)
  {
    super(context, clickListener, stateListener, playlist, rowLayout);
    this.cacheControl = cacheControl;
  }

  /**
   * Rebinds every row so status lines follow the new control; null leaves only durations.
   */
  public void setCacheControl(AudioCacheControl cacheControl)
  {
    this.cacheControl = cacheControl;
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    super.onBindViewHolder(holder, position);
    // Row layouts without a status view get no extra text.
    if (holder.status == null) return;
    AudioItem item = getItem(position);
    String text = "";
    if (cacheControl != null)
    {
      text = cacheControl.getStatus(item.uri).getDisplayText(context);
      int progress = cacheControl.getProgress(item.uri);
      if (progress > 0)
      {
        // A separator is added only when text already holds something, so an item with just a
        // duration shows the formatted duration with no leading " · ".
        text = (text.length() > 0 ? text + " · " : "") + FormatUtils.formatMillis(progress);
      }
    }
    if (item.duration > 0)
    {
      text = (text.length() > 0 ? text + " · " : "") + FormatUtils.formatSeconds(item.duration);
    }
    holder.status.setText(text);
    holder.status.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
  }
}
