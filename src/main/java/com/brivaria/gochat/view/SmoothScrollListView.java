/*
 * Makes a ListView ignore smoothScrollBy and smoothScrollToPosition while a scroll is in progress.
 * A scroll listener, installed by every constructor, sets mCanSmoothScroll on each state change:
 * true when idle or when mOverScrolled is set, false otherwise. onScroll clears mOverScrolled;
 * onOverScrolled and both smooth-scroll methods set it.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class SmoothScrollListView extends ListView
{
	private boolean mOverScrolled = false;
	private boolean mCanSmoothScroll = true;

	public SmoothScrollListView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		setScrollListener();
	}

	public SmoothScrollListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setScrollListener();
	}

	public SmoothScrollListView( Context context )
	{
		super( context );
		setScrollListener();
	}

	private void setScrollListener()
	{
		// A later setOnScrollListener call would replace this listener and stop the flag updates.
		this.setOnScrollListener( new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState )
			{
				// A state change that arrives while mOverScrolled is set, after an over-scroll or
				// a smooth-scroll call and before the next onScroll, still allows smooth
				// scrolling.
				if ( scrollState == SCROLL_STATE_IDLE || mOverScrolled )
				{
					mCanSmoothScroll = true;
				}
				else
				{
					mCanSmoothScroll = false;
				}
			}

			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{
				mOverScrolled = false;
			}
		} );
	}

	@Override
	protected void onOverScrolled( int scrollX, int scrollY, boolean clampedX, boolean clampedY )
	{
		mOverScrolled = true;
		super.onOverScrolled( scrollX, scrollY, clampedX, clampedY );
	}

	@Override
	public void smoothScrollBy( int distance, int duration )
	{
		// When blocked, the request is dropped, not queued.
		if ( mCanSmoothScroll )
		{
			mOverScrolled = true;
			super.smoothScrollBy( distance, duration );
		}
	}

	@Override
	public void smoothScrollToPosition( int position )
	{
		if ( mCanSmoothScroll )
		{
			mOverScrolled = true;
			super.smoothScrollToPosition( position );
		}
	}

}
