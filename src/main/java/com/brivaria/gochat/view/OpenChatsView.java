/*
 * Shows the open conversations as a list inside this layout, either with popup_in/popup_out
 * animations or instantly. The list adapter is created in prepare() and then reused. The adapter
 * is resumed when the view appears (at the start of the in-animation) and paused when it
 * disappears (at the end of the out-animation); mResumed keeps it from being resumed twice in a
 * row. The no-count person is kept on the view and passed on to the adapter whenever the adapter
 * exists. An optional helper decides whether an empty adapter should hide the view.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brivaria.gochat.ConversationBuffer;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.OpenChatsListAdapter;
import com.brivaria.gochat.Person;
import com.brivaria.gochat.R;

public class OpenChatsView extends RelativeLayout
{
	/**
	 * Each row is 47 density-scaled units, rounded; at density 2.0 that is 94 px. setListHeight
	 * multiplies this by the row count.
	 */
	public static final int LIST_ROW_HEIGHT = Math.round( 47 * GtokApplication.getInstance().mScaleDensity );

	private OpenChatsListAdapter mAdapter;
	private ListView mList;
	private Context mParentContext;
	private Animation mAnimIn, mAnimOut;
	/**
	 * True between an adapter onResume and the next onPause, so repeated show or setVisible calls
	 * resume the adapter only once.
	 */
	private boolean mResumed = false;
	/**
	 * When true, the in and out animations run on the parent view instead of this one, so the
	 * parent must be a View.
	 */
	private boolean mAnimateParent = false;
	/**
	 * Kept here so that prepare() can hand it to an adapter created after setNoCountPerson was
	 * called.
	 */
	private Person mNoCountPerson;

	/**
	 * Five scaled units, used on all four sides by hideTopTriangle.
	 */
	private static final int MARGIN_CONTAINER = Math.round( 5 * GtokApplication.getInstance().mScaleDensity );
	private static final int MARGIN_TOP = Math.round( 40 * GtokApplication.getInstance().mScaleDensity );
	private static final int MARGIN_RIGHT = Math.round( 10 * GtokApplication.getInstance().mScaleDensity );

	private OpenChatsViewHelper mViewHelper;

	public OpenChatsView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		mParentContext = context;
	}

	public OpenChatsView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mParentContext = context;
	}

	public OpenChatsView( Context context )
	{
		super( context );
		mParentContext = context;
	}

	public void setOnItemClickListener( AdapterView.OnItemClickListener listener )
	{
		// getList finds the child by id, so the layout's children must already be inflated, or the
		// lookup yields null.
		getList().setOnItemClickListener( listener );
	}

	public void setAnimateParent( boolean value )
	{
		mAnimateParent = value;
	}

	public void prepare()
	{
		// The adapter is created only once; later calls reattach the same adapter and reapply the
		// no-count person.
		if ( mAdapter == null )
			mAdapter = new OpenChatsListAdapter( mParentContext, this );

		getList().setAdapter( mAdapter );
		mAdapter.setNoCountPerson( mNoCountPerson );
	}

	public void setOpenChatsViewHelper( OpenChatsViewHelper openChatsViewHelper )
	{
		mViewHelper = openChatsViewHelper;
	}

	public void show()
	{
		// This does nothing while already visible. prepare runs first so the list has its adapter
		// before the adapter is resumed.
		if ( getVisibility() != View.VISIBLE )
		{
			prepare();

			// The animation is loaded once and reused. Its listener resumes the adapter and sets
			// VISIBLE as the animation starts, not before it.
			if ( mAnimIn == null )
			{
				mAnimIn = AnimationUtils.loadAnimation( mParentContext, R.anim.popup_in );
				mAnimIn.setAnimationListener( new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart( Animation animation )
					{
						onResume();
						OpenChatsView.this.setVisibility( VISIBLE );
					}

					@Override
					public void onAnimationRepeat( Animation animation )
					{
					}

					@Override
					public void onAnimationEnd( Animation animation )
					{
					}
				} );
			}

			if ( !mAnimateParent )
				startAnimation( mAnimIn );
			else
				( ( View )getParent() ).startAnimation( mAnimIn );
		}
	}

	public void hide()
	{
		// The view stays visible while the out-animation runs; GONE and the adapter pause come
		// only in onAnimationEnd.
		if ( getVisibility() != View.GONE )
		{
			if ( mAnimOut == null )
			{
				mAnimOut = AnimationUtils.loadAnimation( mParentContext, R.anim.popup_out );
				mAnimOut.setAnimationListener( new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart( Animation animation )
					{
					}

					@Override
					public void onAnimationRepeat( Animation animation )
					{
					}

					@Override
					public void onAnimationEnd( Animation animation )
					{
						OpenChatsView.this.setVisibility( GONE );
						onPause();
					}
				} );
			}

			if ( !mAnimateParent )
				startAnimation( mAnimOut );
			else
				( ( View )getParent() ).startAnimation( mAnimOut );
		}
	}

	public void setNoCountPerson( Person person )
	{
		mNoCountPerson = person;
		if ( mAdapter != null )
			mAdapter.setNoCountPerson( person );
	}

	/**
	 * Returns true when it chose to show. The choice reads the current visibility, which hide
	 * changes only after its animation ends.
	 */
	public boolean toggle()
	{
		boolean on;

		if ( getVisibility() == View.VISIBLE )
		{
			on = false;
			hide();
		}
		else
		{
			on = true;
			show();
		}

		return on;
	}
	
	//Make View Visible without Animation
	public void setVisible()
	{
		// prepare must come first; otherwise onResume finds no adapter and does nothing.
		prepare();
		onResume();
		setVisibility( VISIBLE );
	}
	
	public void setInvisible()
	{
		onPause();
		setVisibility( GONE );
	}

	public ConversationBuffer getItem( int position )
	{
		return ( ConversationBuffer )mAdapter.getItem( position );
	}

	public void notifyEmptyAdapter()
	{
		// This hides without animation only when a helper is set and it asks for that.
		if ( mViewHelper != null && mViewHelper.hideOpenChatsWhenEmpty() )
		{
			setInvisible();
		}
	}

	public void onPause()
	{
		// The flag is cleared only when an adapter exists, so a pause before prepare leaves
		// mResumed unchanged.
		if ( mAdapter != null )
		{
			mAdapter.onPause();
			mResumed = false;
		}
	}

	public void onResume()
	{
		if ( mAdapter != null && !mResumed )
		{
			mAdapter.onResume();
			mResumed = true;
		}
	}

	public ListView getList()
	{
		if ( mList == null )
			mList = ( ListView )findViewById( R.id.listview_openchats );

		return mList;
	}

	public void setListHeight( int count )
	{
		// Height is the row count times LIST_ROW_HEIGHT, with at least one row. At density 2.0,
		// count 3 gives 282 px and count 0 gives 94 px. The new params replace any rules the list
		// had.
		LayoutParams lp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LIST_ROW_HEIGHT * ( count == 0 ? 1 : count ) );

		 getList().setLayoutParams( lp );
	}

	public void hideTopTriangle()
	{
		// This edits the container's existing margins in place, and does nothing if the container
		// is absent.
		RelativeLayout container = ( RelativeLayout )findViewById( R.id.open_chats_list_container );
		if ( container != null )
		{
			LayoutParams lp = ( LayoutParams )container.getLayoutParams();
			lp.setMargins( MARGIN_CONTAINER, MARGIN_CONTAINER, MARGIN_CONTAINER, MARGIN_CONTAINER );
		}
	}

	public void showTopTriangle()
	{
		RelativeLayout container = ( RelativeLayout )findViewById( R.id.open_chats_list_container );
		if ( container != null )
		{
			LayoutParams lp = ( LayoutParams )container.getLayoutParams();
			lp.setMargins( 0, 0, 0, 0 );
		}
	}

	public void setListBackground( int resId )
	{
		// Unlike the triangle methods, this assumes the container exists.
		findViewById( R.id.open_chats_list_container ).setBackgroundResource( resId );
	}
}
