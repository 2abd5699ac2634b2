/*
 * Supplies one page fragment per entry of the activity's page source to a view pager. Created
 * fragments are kept in a position-keyed map so that zoom changes can reach every live page. A
 * refresh request sets a pending flag, which the next getCount call consumes by notifying the
 * pager again. getItemPosition marks pages whose entry is no longer loaded so that they are
 * recreated.
 */
package org.test.flashtest.viewer.comic;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pager.FragmentPagerBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

import comicview.ComicPageFragment;

import app.comic.zip.PageSource;

public class ComicPagerAdapter extends FragmentPagerBase {

	private final ComicViewerFastActivity activity;
	public boolean canScroll = false;
	public int zoomLevel = 0;
	/**
	 * Filled by getItem and emptied by destroyItem, so it holds only the fragments the pager
	 * currently keeps.
	 */
	private SparseArray pages = new SparseArray();
	private AtomicBoolean refreshPending = new AtomicBoolean(false);
	
	public ComicPagerAdapter(ComicViewerFastActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}
	
	public Fragment getFragment(int position) {
		return (Fragment) pages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		pages.remove(position);
		super.destroyItem(container, position, object);
	}
    public void refreshAll() {
    	refreshPending.set(true);
		notifyDataSetChanged();
	}
    
	public void setRefreshPending(boolean refreshPending) {
		this.refreshPending.set(refreshPending);
	}

	public void setImageZoom(int zoom)
	{
		try
		{
			// Pages are keyed by position, so walk the stored values by index
			for (int i = 0; i < pages.size(); i++) {
				ComicPageFragment frag = (ComicPageFragment) pages.valueAt(i);
				if(frag.getTouchImage() != null)
				{
					frag.getTouchImage().setImageZoomOpt(zoom);
				}
			}
		}
		catch(Exception e)
		{
			AppLog.logThrowable(e);
		}
	}
	
	@Override
	public int getCount() {
		
		// The flag is cleared before notifying so that the nested notify, which asks for the count
		// again, does not repeat the refresh. An IllegalStateException from notifying is logged,
		// and the count is still returned.
		if(refreshPending.get())
		{
			refreshPending.set(false);
			try
			{
				notifyDataSetChanged();
			}
			catch (IllegalStateException e) {
				AppLog.logThrowable(e);
			}
		}
		// With no page source yet, the pager shows zero pages.
		PageSource pageSource = activity.pageSource;
		
		if (pageSource == null)
			return 0;
		else 
			return pageSource.getCount();
	}


	@Override
	public Fragment getItem(int position) {
		// Assumes the page source is set; without one getCount reports zero pages, so the pager
		// has no position to request.
		ComicPageFragment frag = ComicPageFragment.newInstance(activity, activity.pageSource.getEntryName(position), position,activity.viewOptions);
		pages.put(position, frag);
		return frag;
	}

	@Override
    public int getItemPosition(Object object) {
		// Pages whose entry is no longer in the source get recreated
		if(object instanceof ComicPageFragment)
		{
			ComicPageFragment imgPageFrag = (ComicPageFragment) object;
			if (imgPageFrag != null) {
				PageSource pageSource = activity.pageSource;
				if (pageSource != null && !pageSource.isLoaded(pageSource.indexOfName(imgPageFrag.entryName))) {
					return POSITION_NONE;
				}
			}
		}
        return super.getItemPosition(object);
    }
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    Fragment fragment = (Fragment) super.instantiateItem(container, position);

	    return fragment;
	}
}
