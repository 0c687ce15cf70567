/*
 * Lists the entries of one feed channel from a content provider through a CursorLoader and keeps
 * them fresh by starting RssService. refreshFeed looks up the channel row and starts a refresh
 * unless the last one is under five minutes old; it then registers a response receiver and blanks
 * last_update. When RssService reports the feed processed, the receiver hides the refresh
 * indicator, unregisters itself and stamps last_update with the current time. Broadcasts are
 * matched to this screen by comparing their URL extra with _feed_url. Subclasses supply the feed
 * URL, the tap action, the detail activity and the analytics names.
 */
package astral.projection.essentials.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base activity that lists the items of an RSS feed and refreshes them
 * through {@link RssService}.
 */
public abstract class RSSActivityBase extends AndromoRecyclerActivity 
	implements 
		android.support.v4.app.LoaderManager.LoaderCallbacks, 
		ActionHandler.ItemOpenListener, 
		ActionHandler.ItemShareListener
{
	/**
	 * Chosen by subclasses through getItemAction. The first two both open the detail activity and
	 * differ only in its OPEN_LINK_IN_APP extra, while the third hands the link to an external
	 * browser.
	 */
	public enum ItemAction {
		SHOW_RSS_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER,
	}
	
	/**
	 * Records a showRefreshing call made before the options menu exists; onCreateOptionsMenu
	 * replays it once refreshItem is known.
	 */
	private boolean pendingRefresh;
	/**
	 * Null until onCreateOptionsMenu runs, which is why showRefreshing may only defer.
	 */
	private MenuItem refreshItem;
    /**
     * Per instance, so each screen keeps its own feed URL. Set in onCreate,
     * and both receivers compare incoming URLs against it.
     */
    private String _feed_url;
	/**
	 * Non-null while a refresh is in flight; refreshFeed does nothing in that state, so
	 * overlapping refreshes are not started.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	
    int _theme_id_9 = -1;
    /**
     * Stays -1 until refreshFeed reads the channel row; the entry query and the last_update
     * updates use it.
     */
    private long channelId = -1;

	/**
	 * The null check keeps the receiver from being registered twice; onPause unregisters it and
	 * nulls the field so that onResume can register it again.
	 */
	private void registerStartReceiver() {
        if(startReceiver == null) {
        	final IntentFilter startFilter = 
        			new IntentFilter("astral.projection.essentials.dubapps.intent.action.FEED_STARTING");
        	startFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	startReceiver = new RSSStartReceiver();
		    registerReceiver(startReceiver, startFilter);
        }
		
	}

    @Override
	public final void openItem(final Cursor cursor, final int position) {
		Intent intent = null;
		// A negative position is ignored, so nothing opens.
		if(position >= 0) {
			String link = 
					cursor.getString(
							cursor.getColumnIndexOrThrow(
									"link"));
     		switch (getItemAction()) {
     			case SHOW_RSS_CONTENT:
	     			intent = new Intent(this, getDetailActivityClass());
	     			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     			intent.putExtra("OPEN_LINK_IN_APP", false);
				break;
				case OPEN_LINK_IN_APP:
					intent = new Intent(this, getDetailActivityClass());	
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", true);
				break;
				case OPEN_LINK_IN_BROWSER:
					try {
						IntentUtils.openUrl(this, link);
					}  
					catch (final ActivityNotFoundException e) {
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
				break;
				default:
				break;
			}
	     	// Only the two in-app actions create an intent; the browser action has already acted,
	     	// so nothing more is launched for it.
	     	if(intent != null) {
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				// The title is the name that AdSlotResolver gives for _theme_id_9, which onCreate
				// resolves.
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AdSlotResolver.getName(this, _theme_id_9));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false); 
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss_1584917908_423528bc1c);
				try {
					// A missing detail activity is swallowed, so the tap simply does nothing.
					ActivityLauncher.start(this, intent);
		 		} catch (final ActivityNotFoundException e) {
		 		}
			}
		}
	}

	protected abstract String getFeedUrl();
	
	protected abstract boolean isMediaSupported();
	
	protected abstract ItemAction getItemAction();

	protected abstract Class<?> getDetailActivityClass();

	protected abstract Intent getUpIntent();
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    protected abstract String getAnalyticsType();
	
	protected abstract String getAnalyticsTitle();

	protected abstract void onRefreshStart(); 
	
	protected abstract void onRefreshEnd(); 
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected String getActivityTitleForAnalytics() {
    	return getAnalyticsTitle();
    }

    @Override
	protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Expanding the refresh action view shows refresh progress; without a menu the request is kept
     * in pendingRefresh.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pendingRefresh = false;
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * onRefreshEnd runs on every call, including the one from onPause when no refresh was running.
     */
    protected final void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onRefreshEnd();
        pendingRefresh = false;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String url = 
					intent.getStringExtra("URL");
			// Broadcasts for other feeds are ignored, so several list screens can share the same
			// action.
			if(url != null && url.equals(_feed_url)) {
        		showRefreshing();
			}
		}
	}
    
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String url = 
					intent.getStringExtra("URL");
			final boolean starting =
					intent.getBooleanExtra(
							"STARTING", 
							false);
        	String status = intent.getAction();
        	if (status.equals("astral.projection.essentials.dubapps.intent.action.FEED_STARTING")) {
        		showRefreshing();
        	} else if(url != null && url.equals(_feed_url)) {
        		// STARTING false means RssService has finished. The receiver unregisters itself so
        		// the next refreshFeed can start, and the new last_update time starts the
        		// five-minute wait.
        		if (!starting) {
        			hideRefreshing();
        			unregisterResponseReceiver();

					String current_time = DateParser.now();
					ContentResolver cr = getContentResolver();
					ContentValues cv = new ContentValues();
					cv.put("last_update",current_time);
					Uri dialogUri = RSSFeedContract.Channels.CONTENT_URI;
					cr.update(dialogUri, cv, "_id=?", new String[] {channelId+""});
        		} else {
        			showRefreshing();
        		}
        	}
    	}
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
        // The URL must be set before registering the receiver and refreshing, since both depend on
        // it.
        _feed_url = getFeedUrl();
        if(_theme_id_9 == -1) {
            _theme_id_9 = AdSlotResolver.resolve(this);
        }
        registerStartReceiver();
        // refreshFeed runs before initLoader so that channelId is already known when
        // onCreateLoader builds its selection.
        refreshFeed(false);

        // With no feed URL no loader starts, and refreshFeed has already returned without doing
        // anything.
        if (_feed_url != null && !_feed_url.equals("")) {
            LoaderManager loaderManager = getSupportLoaderManager();
            loaderManager.initLoader(1, null, this);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		refreshItem = menu.findItem(R.id.refresh);
        if (pendingRefresh) {
            showRefreshing();
        }

		return super.onCreateOptionsMenu(menu);
	} 

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects only entries whose channel_id equals channelId; the loader id 1 is the one
        // onLoadFinished checks before swapping the cursor.
        return new android.support.v4.content.CursorLoader(
        		this, 
        		RSSFeedContract.Entries.CONTENT_URI, 
        		new String[] {
        				"_id",
        				"title",
        				"summary",
        				"description",
        				"content",
        				"link",
        				"media_link",
        				"pubdate",
        				"_data",
        				"thumb"
        		}, 
        		"channel_id = ?", 
        		new String[] {Long.toString(channelId)}, null
        );
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();  
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	    
    @Override
    public void onLoadFinished(android.support.v4.content.Loader cursorLoader, Object oCursor) {
		Cursor cursor = (Cursor) oCursor;
		if (cursorLoader.getId() == 1) {
			swapCursor(cursor);
        }
	}

    @Override
    public void onLoaderReset(android.support.v4.content.Loader cursorLoader) {
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// A forced refresh skips the five-minute check and does not call onRefreshStart.
				refreshFeed(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Dropping both receivers and stopping RssService ends any refresh in progress.
		// last_update was blanked when it started, so the refreshFeed(false) in onResume starts it
		// again.
		super.onPause();
		if(startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideRefreshing();
		
		stopService(
				new Intent(
						RSSActivityBase.this, 
						RssService.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerStartReceiver();
        refreshFeed(false);
	}
	
	 
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Does nothing while a response receiver is registered or when the feed URL is empty;
     * otherwise it decides from the channel row whether to start RssService.
     */
    public final void refreshFeed(boolean force) {
    	boolean startUpdate = false;

        if (responseReceiver == null) {
	        ContentResolver cr = getContentResolver();
	        ContentValues cv = new ContentValues();
	        if (_feed_url != null && !_feed_url.equals("")) {
		        cv.put("title", _feed_url);
		        cv.put("link", _feed_url);
		        // The channel id is taken from the URI this insert returns, and the row is read
		        // back through that same URI.
		        Uri channelUri = cr.insert(RSSFeedContract.Channels.CONTENT_URI, cv);
		        String current_time = DateParser.now();
		        Cursor cursor = cr.query(channelUri,null,null,null,null);
		        // If the row cannot be read, startUpdate stays false and no service is started.
		        if (cursor != null && cursor.moveToFirst()) {
		        	channelId = ContentUris.parseId(channelUri);
		        	if (!force) {
			        	String last_update_str = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
			        	if (last_update_str != null && !last_update_str.equals("")) {
			        		Date last_update_time = DateParser.parse(last_update_str);
			        		if (last_update_time != null) {
					           Calendar cal = Calendar.getInstance();
					           cal.setTime(last_update_time);
					           // An update is due only when last_update plus five minutes is
					           // before now: with last_update at 10:00, a call at 10:03 compares
					           // 10:05 with 10:03 and skips, while one at 10:06 starts an update.
					           // An empty or unparsable value always starts one.
					           int no_mins = 5;
					           cal.add((Calendar.MINUTE), no_mins);
					           last_update_time = cal.getTime();
					           Date date2 = DateParser.parse(current_time);
					           if((last_update_time!=null)&&(date2!=null)) {
									if(last_update_time.compareTo(date2) < 0) {
										startUpdate = true;
									}
								} else {
									startUpdate = true;
								}
			        		} else {
			        			startUpdate = true;
			        		}
			        	} else {
			        		startUpdate = true;
			        	}
		        	} else {
		        		startUpdate = true;
		        	}
		        	cursor.close();
		        } 
	        } else {
	        	return;
	        }
	
	        if (startUpdate) {
	        	if (!force) {
	        		onRefreshStart();
	        	}
    	        // The receiver is registered before the service starts, so a quick FEED_PROCESSED
    	        // broadcast is not missed.
    	        IntentFilter responseFilter = 
    	        		new IntentFilter("astral.projection.essentials.dubapps.intent.action.FEED_PROCESSED");
    	        responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	        responseReceiver = new RSSResponseReceiver();
    	        registerReceiver(responseReceiver, responseFilter);
    	        
	        	cv = new ContentValues();
	        	// Blanking last_update marks the refresh as unfinished, so if it is interrupted
	        	// the next non-forced refreshFeed starts it again.
	        	cv.put("last_update", "");  
	        	cr.update(
	        			RSSFeedContract.Channels.CONTENT_URI, 
	        			cv, 
	        			"_id=?", 
	        			new String[] {channelId + ""});
	        	
		        Intent intent = new Intent(this, RssService.class);
		        intent.putExtra("URL", _feed_url);
		        intent.putExtra("CHANNEL_ID", channelId);
		        intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
		        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
		        startService(intent);
	        } else {
	        	unregisterResponseReceiver();
	        }
        }
    }

    @Override
	public final void shareItem(final Cursor cursor, final int position) {
    	// A negative position shares nothing; otherwise the text is sent as plain text through a
    	// chooser.
    	if(position >= 0) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			String link = 
					cursor.getString(
							cursor.getColumnIndexOrThrow(
									"link"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			// A non-empty title T is shared as "T: L", as the article pager does. Without a title only the link is shared.
			if(!title.equals("")) {
				link = title + ": " + link;
			}
			share.putExtra(Intent.EXTRA_TEXT, link );
			startActivity(
					Intent.createChooser(
							share, 
							getString(R.string.share_using)
					)
			);
    	}
	} 
       
}
