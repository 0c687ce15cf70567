/*
 * Shows a feed's entries as full-detail pages the user swipes through. The base activity builds
 * the pager and the cursor loader, and this subclass supplies the layout, the pager view and an
 * adapter that turns each cursor row into a content fragment. createFragment reads the title,
 * link, body text and publication date from the row, and formats the date relative to the current
 * time. getOptionsMenuRes reads the row at the pager's current page and picks the menu that has a
 * refresh item only when pages open their link in the app and that link is non-empty.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity
{	

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// No parent class names are reported.
		return new String[0];
	}

	@Override
	protected final CursorFragmentPagerAdapter createPagerAdapter() 
	{
		return new ClassicContentPagerAdapter(this, getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createPager() {
		// The cast throws ClassCastException if the layout's pager view is not a WebViewPager.
		return (WebViewPager) findViewById(R.id.pager);
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected final int getOptionsMenuRes() 
	{
		String link = "";
		
		Cursor cursor = pagerAdapter.getCursor();
				
		if(cursor != null && pager != null)
		{
						
			// Moves the shared cursor to the visible page, so the link checked here is the one for
			// the page being shown.
			cursor.moveToPosition(pager.getCurrentItem());
						
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			
		}
				
		return openLinkInApp && link != null && !link.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
	}

	@Override
	protected boolean isParentReachable() 
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	public final class ClassicContentPagerAdapter extends CursorFragmentPagerAdapter
	{

	    public ClassicContentPagerAdapter(Context context, FragmentManager fm) 
	    {
	        super(context, fm);
	    }

	    @Override
	    public final Fragment createFragment(Cursor cursor) 
	    {
	        String title = "";
	        String link = "";
	        String description = "";
	        String formattedDate = "";
	        
	        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
	        link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
	        // Body text is the first non-empty value among content, description and summary.
	        description = getContentText(cursor);

	        String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
	        	        
	        // A null or empty pubdate leaves the date blank, and so does a string DateParser
	        // cannot parse.
	        if(pubDateStr != null && !pubDateStr.equals(""))
	        {
	        
	            Date pubDate = DateParser.parse(pubDateStr);
	            
	            Date now = new Date();
	            
	            formattedDate = pubDate != null ? DateParser.formatRelative(pubDate, now) : "";
	            	        	        	        	
	        }        
	        	        
	        return RSSContentFragment.newInstance(title, link, description, formattedDate, openLinkInApp);
	        
	    }

	}
	
}
