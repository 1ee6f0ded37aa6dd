package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

class TextInput
{
	// STATIC MEMBERS/FUNCTIONS

	protected static View mTextEdit;

	public static void initialize()
	{
		mTextEdit = null;
	}


	// CONSTRUCTION & DESTRUCTION

	public TextInput(Activity activity)
	{
		mActivity = activity;

        // Watch layout changes to detect when the soft keyboard gets hidden while the text input is visible.
        final View activityRootView = mActivity.findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                // The keyboard is assumed to be shown when the root view is more than 100 dp
                // taller than the visible frame; smaller differences, such as system bars, count
                // as a hidden keyboard.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean keyboardShown = (heightDiff > 100 * activityRootView.getResources().getDisplayMetrics().density);
                if (!keyboardShown)
				{
					// Native keyboard loses focus
					if (mVisible)
					{
						Kernel.onNativeKeyboardFocusLost();
					}
				}
            }
        });
	}


	// PUBLIC INTERFACE

	public synchronized void hideTextInput()
	{
		// The flag is set at once on the caller's thread; the UI task rechecks it so that the most
		// recent call between hide and show wins.
		mVisible = false;

		if (null != mTextEdit)
		{
			mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// In case if someone call hide first, followed by, show. We need to ignore the hide by checking
						// whether the input box is in visible state or not.
						if (mVisible)
						{
							return;
						}
						mTextEdit.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
					}
				});
		}
	}


	public synchronized boolean isVisible()
	{
		return mVisible;
	}


	public synchronized void showTextInput(int x, int y, int w, int h)
	{
		mVisible = true;

		mActivity.runOnUiThread(new ShowTextInputTask(x, y, w, h));
	}


	// INNER CLASS

	class ShowTextInputTask implements Runnable
	{
		// STATIC MEMBERS

		static final int HEIGHT_PADDING = 15;


		// DATAS

        public int x, y, w, h;


		// CONSTRUCTION & DESTRUCTION

		public ShowTextInputTask(int x, int y, int w, int h)
		{
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
		}


		// EVENT HANDLER

	    @Override
		public void run()
		{
			// The same check as in hide: a show overtaken by a later hide does nothing.
			if (!isVisible())
			{
				return;
			}
            // The height is padded by HEIGHT_PADDING, so an input with h=40 gets a 55 px tall
            // view.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h + HEIGHT_PADDING, Gravity.TOP | Gravity.LEFT);
            params.leftMargin = x;
            params.topMargin = y;

            if (mTextEdit == null)
			{
                mTextEdit = new DummyEdit(mActivity);
                View view = mActivity.findViewById(android.R.id.content);
                // The walk climbs to the topmost ViewGroup so the edit view sits above all content
                // at absolute coordinates.
                while (view.getParent() instanceof ViewGroup)
				{
                    view = (ViewGroup)view.getParent();
                }
                ViewGroup viewgroup = null;
                if (view instanceof ViewGroup)
				{
                    viewgroup = (ViewGroup)view;
                }
                // If no ViewGroup is found, the view is never attached but is still kept, so later
                // calls only update its parameters.
                if (viewgroup != null)
				{
                    viewgroup.addView(mTextEdit, params);
                }
            }
			else
			{
            	mTextEdit.setLayoutParams(params);
            }

            mTextEdit.setVisibility(View.VISIBLE);
            mTextEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTextEdit, 0);
        }
    }


	// DATAS

	/**
	   Keep current activity reference.
	 */
	private final Activity mActivity;

	/**
	   Current text input box visibility state.
	 */
	private boolean mVisible = false;
}
