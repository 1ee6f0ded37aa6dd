package com.dravaren.spark.kernel;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class SplashScreen
{
	private Activity m_Activity = null;
	private PopupWindow m_PopupWindow = null;
	private boolean m_ShowPending = false;


	/**
	   Construct and initialize the SplashScreen instance.
	 */
    public SplashScreen(Activity activity)
    {
		m_Activity = activity;
    }


	/**
	   Set system bars visibility mode for the specified view. (in safe way)
	 */
    private void setSystemUiVisibilityMode(View popupRootView)
	{
		if (null == popupRootView)
		{
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			return;
		}
		
		popupRootView.setSystemUiVisibility
		(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
	}


	/**
	   Remove splash screen popup.
	 */
	public synchronized void removeSplashScreen()
	{
		if (null == m_PopupWindow)
		{
			// A show whose UI task has not run yet is cancelled.
			m_ShowPending = false;
			return;
		}

		// The field is cleared under the lock before dismissal is posted, so a later show call can
		// create a new popup right away.
		final PopupWindow popupWindow = m_PopupWindow;
		m_PopupWindow = null;

		Runnable task = new Runnable()
		{
			public void run()
			{
				popupWindow.dismiss();
			}
		};
		m_Activity.runOnUiThread(task);
	}


	/**
	   Show splash screen popup.
	 */
	public synchronized void showSplashScreen()
	{
		// A second call while a popup exists does nothing. The field is set only on the UI thread,
		// so two calls made before the post runs can both pass this check; only the first task
		// then shows a popup.
		if (null != m_PopupWindow)
		{
			return;
		}
		m_ShowPending = true;

    	m_Activity.findViewById(android.R.id.content).post(new Runnable()
		{
        	public void run()
			{
				// Create a popup window with necessary layout
				final View popupView = LayoutInflater.from(m_Activity).inflate(R.layout.splashscreen, null);
				synchronized (SplashScreen.this)
				{
					if (!m_ShowPending)
					{
						return;
					}
					m_ShowPending = false;
					m_PopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
				}

				// Create dummy setContentView in order to hide system bars.
				LinearLayout contentLayout = new LinearLayout(m_Activity);
				ViewGroup.MarginLayoutParams contentLayoutLp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				contentLayoutLp.setMargins(0, 0, 0, 0);
				// Replacing the content view wipes whatever layout the activity had; the splash
				// needs an empty window to sit above.
				m_Activity.setContentView(contentLayout, contentLayoutLp);

				// Show popup window as a layer on the clear dummy activity window.
				m_PopupWindow.update();
				m_PopupWindow.showAtLocation(contentLayout, Gravity.CENTER, 0, 0);
				// Flags are applied to the popup's own root view after it is shown, because the
				// popup window has a separate decor from the activity.
				setSystemUiVisibilityMode(m_PopupWindow.getContentView().getRootView());
				m_PopupWindow.update();

				// Adjust image size manually
				final ImageView ivSplashScreen = (ImageView)popupView.findViewById(R.id.splashscreen);
				final Drawable drawable = ivSplashScreen.getDrawable();
				final int drawableWidth = drawable.getIntrinsicWidth();
				final int drawableHeight = drawable.getIntrinsicHeight();
				final Display display = m_Activity.getWindowManager().getDefaultDisplay();
				Point displaySize = new Point();
				display.getRealSize(displaySize);
				int screenWidth = displaySize.x;
				int screenHeight = displaySize.y;
				// Width and height are swapped when needed so the math always treats the screen as
				// landscape, whatever the current rotation.
				if (screenWidth < screenHeight)
				{
					int temp = screenWidth; screenWidth = screenHeight; screenHeight = temp;
				}
				// A zero intrinsic size (for example, a colour drawable reports -1) falls back to
				// a ratio of 1 to avoid division by zero.
				float drawableRatio = (drawableHeight > 0) ? ((float)drawableWidth / (float)drawableHeight) : 1.0f;
				float displayRatio = (screenHeight > 0) ? ((float)screenWidth / (float)screenHeight) : 1.0f;
				Matrix matrix = new Matrix();
				// A wider screen stretches the image horizontally to fill it. Example: a 1920x1080
				// screen (1.78) with an 800x600 image (1.33) gets scale 1.8 on Y and 1.8*1.33=2.4
				// on X, giving exactly 1920x1080.
				if (displayRatio > drawableRatio)
				{
					// Scale V-Axis to fit
					float scale = (float)screenHeight / (float)drawableHeight;
					matrix.setScale(scale * (displayRatio / drawableRatio), scale);
				}
				else
				{
					// Scale uniformly to fit the height and center on screen
					float scale = (float)screenHeight / (float)drawableHeight;
					matrix.setTranslate(-0.5f * drawableWidth, -0.5f * drawableHeight);
					matrix.postScale(scale, scale);
					matrix.postTranslate(0.5f * screenWidth, 0.5f * screenHeight);
				}
				// The matrix only takes effect if the ImageView's scale type in the layout is
				// matrix.
				ivSplashScreen.setImageMatrix(matrix);
			}
		});
	}
}
