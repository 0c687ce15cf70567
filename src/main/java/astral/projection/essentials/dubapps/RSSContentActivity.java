/*
 * Base activity for the swipeable entry-detail screen. onCreate reads the launch extras (start
 * position, channel id, title, flags and up intent), builds the pager and adapter through subclass
 * hooks, and then starts loader 1. onCreateLoader queries the entries of that channel, optionally
 * only those whose last_update is at or after the channel's stored refresh date. onLoadFinished
 * swaps the cursor into the adapter and jumps to the start position. pager and pagerAdapter are
 * shared with subclasses, which read the row at the current page to choose a menu; the share
 * action reads that same row.
 */
package astral.projection.essentials.dubapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends AndromoActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{

	String activityTitle = "";
	
	/**
	 * Set from the launch extras and read by subclasses when building menus and fragments.
	 */
	boolean openLinkInApp = false;
	
	private boolean suppressAdmob = false;
	private boolean suppressAds = false;

	private Intent upIntent = null;
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public final void onPageSelected(int arg0) {
		
	}

	@Override
	public final void onPageScrollStateChanged(int arg0) 
	{
		
	}
	
	protected abstract int getOptionsMenuRes();
	
	protected abstract CursorFragmentPagerAdapter createPagerAdapter();
	
	protected abstract ViewPager createPager();
	
	int index = -1;
	
	/**
	 * Bound as the channel_id query argument, and also used as the key for the stored refresh
	 * date.
	 */
	private long channelId = 0;
		
	/**
	 * Start page, applied after each load; it stays -1 if the activity was started without extras.
	 */
	private int position = -1;
	
	private boolean onlyShowItemsInFeed = false;
		
	protected CursorFragmentPagerAdapter pagerAdapter = null;
	
	protected ViewPager pager = null;
	
	/**
	 * Falls back in turn from content to description to summary. Only a null summary becomes "",
	 * and an empty summary is returned as it is. Example: content "", description null, summary
	 * "abc" gives "abc".
	 */
	protected static String getContentText(Cursor cursor)
	{
		
		String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		
        if(content == null || content.equals(""))
        {
        	
        	content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        	
        }
        
        if(content == null || content.equals(""))
        {
        
        	content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));

        	if(content == null)
        	{
        		
        		content = "";
        		
        	}
        
        }
        
        return content;
        
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return activityTitle;
	}

    /**
     * Called when an item in the ActionBar is selected.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int action = item.getItemId();

		// Routing: home with an up intent navigates up. Share, and home without an up intent,
		// reach the share block below. Every other item goes to the superclass.
		if (action != android.R.id.home) {
			
			if (action != R.id.share) {
				
				return super.onOptionsItemSelected(item);
				
			}
			
		} else if (upIntent != null) {
			
			android.support.v4.app.NavUtils.navigateUpTo(this, upIntent);
			return true;
			
		}

		// Up without an up intent falls through to sharing the current item
		int index = pager.getCurrentItem();
		
		Intent sendIntent = null;
		
		Cursor cursor = pagerAdapter.getCursor();
										
		// Sharing needs a valid page and a non-empty cursor. If either is missing, nothing is
		// started but the item still counts as handled.
		if(index >= 0 && cursor != null && cursor.getCount() > 0)
		{
			
			cursor.moveToPosition(index);
			
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String titleText = String.valueOf(title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, (!titleText.equals("") ? titleText + ": " : titleText) + link);
		
		}
		
		if(sendIntent != null)
		{
			
			startActivity(sendIntent);
			
		}
		
		return true;
		
	}
	
	@Override
	public void onBackPressed()
	{
		
		super.onBackPressed();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
	    Bundle extras = getIntent().getExtras();
	    
        if(extras != null)
        {
        	
            // POSITION defaults to 0 and CHANNELID to -1 when the key is absent.
            position = extras.getInt("POSITION", 0);

            channelId = extras.getLong("CHANNELID", -1L);

            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            
            upIntent = extras.getParcelable("UP_INTENT");

            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
            
        }
        
        // getString returns null when the title extra is missing; the toolbar needs a non-null
        // string.
        if(activityTitle == null)
        {
        	
        	activityTitle = "";
        	
        }
        
        setToolbarTitle(activityTitle);
        
        pager = createPager();
        
        // Keeps two pages on each side of the current one alive, so their fragments and web views
        // are not rebuilt while swiping nearby.
        pager.setOffscreenPageLimit(2);
        
        pagerAdapter = createPagerAdapter();
        
        pager.setAdapter(pagerAdapter);
        
        pager.setOnPageChangeListener(this);        
        
        // Loader id 1 is the only id onLoadFinished acts on.
        getSupportLoaderManager().initLoader(1, null, this);
    	
        if(!suppressAds)
        {
        
        	// The ad is placed in contentAdLayout unless SUPPRESS_ADS was passed; onDelayedAdLoad
        	// repeats the same call.
        	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, suppressAdmob);
        
        }
                
	}

	public void onClick(View v) 
	{
		
		
	}
	
    @Override
    public void onDelayedAdLoad()
    {
    	
    	super.onDelayedAdLoad();
        
        if(!suppressAds)
        {
        
        	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, suppressAdmob);
        
        }
    	
    }	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getOptionsMenuRes(), menu);
		
		// The share item is added in code under the R.id.share id, which onOptionsItemSelected
		// handles.
		MenuItem shareLink = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		
		if(shareLink != null)
		{
			
			shareLink.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if(shareLink != null)
			{
			
				shareLink.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				shareLink.setIcon(R.drawable.ic_share_black_24dp);
				
			}
					    
		}
		
		return super.onCreateOptionsMenu(menu);
		
	}

	@Override
    public void onDestroy()
    {

        super.onDestroy();

    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{

	    // Includes every column read by getContentText, the share action and the adapters.
	    String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
	    
	    String selection = "channel_id = ?";
	    
	    String channelIdString = Long.toString(channelId);
	        
	    String[] selectionArgs = {channelIdString}; 
	    
	    // With this flag set, only entries updated at or after the channel's last stored refresh
	    // date are shown. If no date is stored for the channel, every entry of the channel is
	    // shown.
	    if(onlyShowItemsInFeed)
	    {
	    
	    	SharedPreferences sharedPreferences = getSharedPreferences("astral.projection.essentials.dubapps.RssRefreshDates", MODE_PRIVATE);
	    	
	    	String lastUpdate = null;
	    	
	    	if(sharedPreferences != null)
	    	{
	    		
	    		lastUpdate = sharedPreferences.getString(channelIdString, null);
	    		
	    	}
	    	
	    	if(lastUpdate != null)
	    	{
	    		
	    		// The stored refresh date is bound as a string argument, so the comparison follows
	    		// however the provider compares last_update with that string.
	    		selection += " AND last_update >= ?";
	    		
	    		selectionArgs = new String[]{channelIdString, lastUpdate};
	    		
	    	}
	    	
	    }

	    return new CursorLoader(
	            this,   // Parent activity context
	            RSSFeedContract.Entries.CONTENT_URI,        // Table to query
	            projection,     // Projection to return
	            selection,
	            selectionArgs,
	            null			// Default sort
	            );
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) 
	{
	
	    if(loader.getId() == 1) //Content Loader
	    {
	    	
	    	Cursor receivedCursor = (Cursor) cursor;
	    	
	    	if(pagerAdapter != null)
	    	{
	    	
	    		pagerAdapter.swapCursor(receivedCursor);
	    	
	    	}
	    	
	    	if(pager != null)
	    	{
	    	
	    		// Jumps to the launch position without animation. Because this runs on every
	    		// finished load, a reload returns the pager to that position.
	    		pager.setCurrentItem(position, false);
	    	
	    	}			
		    	    
	    }
	
	}

	@Override
	public void onLoaderReset(Loader loader)
	{

	    // Drops the adapter's reference to the cursor the loader is about to release.
	    pagerAdapter.swapCursor(null);

	}
	
    @Override
    public void onPause()
    {
    	
        super.onPause();

	}
    
    @Override
    public void onResume()
    {
    	
        super.onResume();

        
	}
    
    @Override
    public void onStart()
    {
    	
        super.onStart();

	}
    
    @Override
    public void onStop()
    {
    	
        super.onStop();

	}    

}
