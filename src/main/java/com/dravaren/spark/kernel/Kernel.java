/*
 * Connects a native engine to the Android activity that hosts it. Once onCreate stores the
 * activity, native code calls the public methods to get device facts, show dialogs and text input,
 * request permissions, vibrate, and run work on the UI thread. Java sends input, insets, cutouts,
 * permission results and vsync frames back through the static native methods. The constructor sets
 * one static instance and onDestroy clears it. Calls meant for other threads post their window,
 * Choreographer and dialog work with runOnUiThread. onCreate must run before any member that uses
 * the stored activity or text input. Lifecycle callbacks keep the orientation lock, immersive mode
 * and frame callback in step.
 */
package com.dravaren.spark.kernel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.dravaren.module.ActivityModule;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

public class Kernel extends ActivityModule {

	//////////////////////////////////////////////////////////////////////////
	// Native Methods
	//////////////////////////////////////////////////////////////////////////
	
	// UI Events
	public static native void onNativeKeyDown(int keyCode);
	public static native void onNativeKeyUp(int keyCode);
	public static native void onNativeKeyboardFocusLost();
	/**
	 * SDLInputConnection forwards text committed or composed by the input method here before
	 * handing it to its base class.
	 */
	public static native void nativeCommitText(String aText, int aNewCursorPosition);
	public static native void nativeSetComposingText(String aText, int aNewCursorPosition);

	// Permissions Management
	public static native void nativeOnPermissionsRequestResult(int requestId, String permissions[], int grantResults[]);
	
	// System Events
	public static native void nativeSetWindowInsets(int aLeft, int aTop, int aRight, int aBottom);
	/**
	 * Receives the cutout's safe insets from applyDisplayCutouts, while nativeSetWindowInsets
	 * receives margins computed from the root view's layout.
	 */
	public static native void nativeSetWindowDisplayCutouts(int aLeft, int aTop, int aRight, int aBottom);

	// Game Thread Management
	public static native void nativeInvokeOnUIThread(long userData);

	// Rendering Management
	public static native void nativeChoreographerFrameCallback(long aFrameTimeNanos);

	
	//////////////////////////////////////////////////////////////////////////
	// Static Variables
	//////////////////////////////////////////////////////////////////////////
	private static Kernel m_Instance;

	
	//////////////////////////////////////////////////////////////////////////
	// Member Attributes
	//////////////////////////////////////////////////////////////////////////
	private Activity 		m_Activity;
	/**
	 * Lock state seen at the last updateOrientationLock call; a rotation change is applied only
	 * when the current state differs from this one.
	 */
	private boolean 		m_WasOrientationLocked;
	/**
	 * Orientation the activity requested when onCreate ran; enableRotation restores it when the
	 * user unlocks rotation.
	 */
	private int 			m_ManifestOrientation;
	private TextInput 		m_TextInput;
	private SplashScreen 	m_SplashScreen;
	/**
	 * Created once by startChoreographer and then reused, so the removeFrameCallback calls in
	 * onPause and stopChoreographer remove the same object that was posted.
	 */
	private Choreographer.FrameCallback 	m_FrameCallback;
	/**
	 * True between startChoreographer and stopChoreographer. onPause removes the callback but
	 * leaves this flag set, so onResume knows to repost it.
	 */
	private boolean 		m_UseChoreographer;
	
	/**
	 * Turns the root view's drawing rectangle into margins from each physical screen edge, using
	 * the real display size. Example: on a 1080x2340 screen, a view at (0, 80) with drawing rect
	 * 0,0,1080,2200 gives left 0, top 80, right 1080-(0+1080)=0 and bottom 2340-(80+2200)=60.
	 */
	@RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
	private void applyLayout(View aRootView)
	{
  		int[] lLocation = new int[2];
  		aRootView.getLocationOnScreen(lLocation);
		
		Rect lRect = new Rect();
		aRootView.getDrawingRect(lRect);
		// An empty rectangle means the view has no size yet, so nothing is sent.
		if (lRect.isEmpty()) return;
		
		DisplayMetrics lMetrics = new DisplayMetrics();
        m_Activity.getWindowManager().getDefaultDisplay().getRealMetrics(lMetrics);

        int lScreenHeight = lMetrics.heightPixels;
        int lScreenWidth = lMetrics.widthPixels;
        
        lRect.left = lLocation[0] + lRect.left;
        lRect.top = lLocation[1] + lRect.top;
        lRect.right = lScreenWidth - (lLocation[0] + lRect.right);
        lRect.bottom = lScreenHeight - (lLocation[1] + lRect.bottom);

        // Forward insets to native
        if ((lRect.right >= 0) && (lRect.bottom >= 0))
        {
        	// Reached only when right and bottom are zero or more; a view that extends past the
        	// real display gives a negative margin and is not reported.
        	nativeSetWindowInsets(lRect.left, lRect.top, lRect.right, lRect.bottom);
        }
	}

	/*
	 * Discard orientation changes that might occur when some sensors are taken in accounts.
	 */
	@SuppressWarnings("deprecation")
	private void disableRotation()
	{
		// Pins the orientation currently shown, picking the normal or reverse variant from the
		// display rotation so the screen stays put while locked. Any orientation other than
		// portrait or landscape leaves the request unchanged.
		int lCurrentOrientation = m_Activity.getResources().getConfiguration().orientation;
		
		switch (lCurrentOrientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
			        int lCurrentRotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();

			        // In portrait, rotations 90 and 180 map to reverse portrait and rotations 0
			        // and 270 to normal portrait.
			        if ((lCurrentRotation == Surface.ROTATION_90)
			        	|| (lCurrentRotation == Surface.ROTATION_180))
			        {
			        	m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			        }
			        else
			        {
			        	m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			        }
		        }
				else
				{
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			}
			case Configuration.ORIENTATION_LANDSCAPE:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
			        int lCurrentRotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();

			        // In landscape, rotations 0 and 90 map to normal landscape and rotations 180
			        // and 270 to reverse landscape; before Froyo only the normal variants are
			        // requested.
			        if ((lCurrentRotation == Surface.ROTATION_0)
			        	|| (lCurrentRotation == Surface.ROTATION_90))
			        {
			        	m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			        }
			        else
			        {
			        	m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			        }
		        }
				else
				{
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			}
		}
	}

	/*
	 * Keep the Screen On.
	 */
	private void doSetKeepScreenOn(final boolean aKeepOn)
	{
		// Views and window flags are changed on the UI thread, so the work is posted. The content
		// view's keepScreenOn and the window flag both receive the same value.
		m_Activity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run()
		    {
		    	Window lWindow = m_Activity.getWindow();

				View aViewContent = null;
		    	// A missing window or content view skips only the view flag; the window flag below
		    	// is still changed.
		    	if (lWindow != null)
				{
		    		aViewContent = lWindow.findViewById(android.R.id.content);
				}
				if (aViewContent != null)
				{
					aViewContent.setKeepScreenOn(aKeepOn);
				}

				if (aKeepOn)
				{
					m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
		    }
		
		});
	}
	
	/**
	 * Builds and shows the low memory dialog; it must run on the UI thread, which
	 * showLowMemoryWarning ensures.
	 */
	private void doShowLowMemoryWarning()
	{
		String lStringOK = m_Activity.getString(android.R.string.ok);
		String lStringAppName = m_Activity.getString(R.string.app_name);
		String lString_MemoryWarning = m_Activity.getString(R.string.low_memory_warning, lStringAppName);
		
	    android.app.AlertDialog lLowMemoryAlert = new android.app.AlertDialog.Builder(m_Activity).create();
		
	    lLowMemoryAlert.setMessage(lString_MemoryWarning);
	    // Pressing OK finishes the activity.
	    lLowMemoryAlert.setButton(DialogInterface.BUTTON_POSITIVE, lStringOK, new DialogInterface.OnClickListener()
	                {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            m_Activity.finish();
                        }
	                });
	    // Any dismissal also finishes the activity, including back or a tap outside, which the two
	    // cancel settings below allow. Closing the warning in any way therefore ends the activity.
	    lLowMemoryAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
	                {
	                    @Override
	                    public void onDismiss(DialogInterface aDialog)
	                    {
                            m_Activity.finish();
	                    }
	                });		
		
	    lLowMemoryAlert.setCancelable(true);
	    lLowMemoryAlert.setCanceledOnTouchOutside(true);
	    lLowMemoryAlert.show();
	}
	
	/*
	 * Allow the use of the device orientation sensors.
	 */
	private void enableRotation()
	{
		// Restores the orientation request captured in onCreate, undoing the pin set by
		// disableRotation.
		m_Activity.setRequestedOrientation(m_ManifestOrientation);
	}
	
	private void ensureImmersiveMode()
	{
		// Null below KitKat, in which case no listeners are installed.
		View aRootView = setSystemUiVisibilityMode();
	  if (aRootView != null)
	  {
  		// Reapplies the immersive flags every time system UI visibility changes, so bars revealed
  		// by a swipe are hidden again.
  		aRootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() 
  		{
  			@Override
  			public void onSystemUiVisibilityChange(int aVisibility) 
  			{
  		    setSystemUiVisibilityMode();
  			}
  		});
  		
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) 
		  {
	  		listenWindowInsets(aRootView);
			}
	  }
	}

	/**
	 * Returns the most recently constructed instance, or null after onDestroy.
	 */
	public static Kernel getInstance()
	{
		return m_Instance;
	}
		
	public static String getRootCertificatesBundle()
	{
		return Security.getRootCertificatesBundle();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private long getTotalMemoryFromActivityManager()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			return 0;
		}
		
		try
		{
			ActivityManager.MemoryInfo lMemoryInfo = new ActivityManager.MemoryInfo();
			ActivityManager lActivityManager = (ActivityManager)m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
			lActivityManager.getMemoryInfo(lMemoryInfo);
			// totalMem is read through reflection. This method returns 0 below Jelly Bean or on
			// any failure, and getTotalMemorySize treats 0 as unknown and falls back to /proc.
			Field lFieldTotalMemory = ActivityManager.MemoryInfo.class.getField("totalMem");
			return lFieldTotalMemory.getLong(lMemoryInfo);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private long getTotalMemorySizeFromProc()
	{
		FileReader fileProcReader;
		try
		{
			fileProcReader = new FileReader("/proc/meminfo");
			BufferedReader bReader = new BufferedReader(fileProcReader, 8192);
			// Takes the second whitespace-separated token of the first line, which /proc/meminfo
			// gives in kB, and multiplies by 1024L to get bytes as a long. Example: "MemTotal:
			// 3825148 kB" gives 3825148 * 1024 = 3916951552. Any read or parse error returns 0.
			long memory = Integer.valueOf(bReader.readLine().split("\\s+")[1]) * 1024L;
			bReader.close();
			return memory;
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	private boolean isOrientationLocked()
	{
		// Auto-rotate off (0), or a missing setting (default 0), counts as locked; only 1 means
		// rotation is free.
		return (Settings.System.getInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1);
	}

	@RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
	private void listenWindowInsets(final View aRootView)
	{
		// Listen insets on new Android versions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
    {
	  	aRootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
	  	{
	  		@Override
				public WindowInsets onApplyWindowInsets(View aView, WindowInsets aInsets)
	  		{
	  		  // From API 28 the cutout's safe insets are sent; below that the layout margins are
	  		  // recomputed instead.
	  		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
	  		  {
	  				applyDisplayCutouts(aInsets);
	  		  }
	  		  else
	  		  {
						applyLayout(aRootView);
	  		  }
					return aInsets;
	  		}
	  	});
    }
		
		// Listen for layout change events
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
    {
  		// Every global layout pass recomputes the margins, so size or position changes that bring
  		// no new insets are still reported.
  		aRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
  		{
				@Override
				public void onGlobalLayout()
				{
	  			applyLayout(aRootView);
				}
  		});
    }
	}

	/*
	 * Enable immersive mode on the decor view and return that view, or null when unsupported.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private View setSystemUiVisibilityMode()
	{
		if (!hasImmersiveMode()) return null;
		
		View aRootView = m_Activity.getWindow().getDecorView();
		if (aRootView != null)
		{
			// Lays content out behind the status and navigation bars and hides both bars. With the
			// sticky flag, a swipe shows them only briefly before they hide again.
			int aFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					    | View.SYSTEM_UI_FLAG_FULLSCREEN;
	
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			  {
				  aFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			  }
			
			aRootView.setSystemUiVisibility(aFlags);
		}
		return aRootView;		
	}
	
	@TargetApi(Build.VERSION_CODES.P)
	private void applyDisplayCutouts(WindowInsets insets)
	{
		DisplayCutout lCutout = insets.getDisplayCutout();
		// Devices without a cutout give null, and then nothing is sent to native.
		if (lCutout != null)
		{
			int safeInsetLeft = lCutout.getSafeInsetLeft();
			int safeInsetTop = lCutout.getSafeInsetTop();
			int safeInsetRight = lCutout.getSafeInsetRight();
			int safeInsetBottom = lCutout.getSafeInsetBottom();
			nativeSetWindowDisplayCutouts(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom);
		}
	}

	public AlertDialog createAlertDialog(String aTitle, String aMessage, int aButtonsMask, String[] aLabels)
	{
		return new AlertDialog(m_Activity, aTitle, aMessage, aButtonsMask, aLabels);		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public WebHost createWebHost()
	{
		return new WebHost(m_Activity);
	}

	/**
	 * The flag update is posted because system UI visibility is changed on the UI thread, which
	 * lets native code call this from its own thread.
	 */
	public void enterImmersiveMode()
	{
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setSystemUiVisibilityMode();
			}
		});
	}
	
	public String getFormatedDateWithSystemLocale(long aTimestamp)
	{
		Calendar lDate = Calendar.getInstance();  
		// The timestamp is in seconds, so it is scaled to milliseconds: 86400 becomes 86,400,000
		// ms, one day after the epoch. The date is then formatted with the user's date format
		// settings.
		lDate.setTimeInMillis(aTimestamp*1000);
		return DateFormat.getDateFormat(m_Activity.getApplicationContext()).format(lDate.getTime());
	}
	
	public int getInterfaceOrienatation()
	{
        // Returns a Surface.ROTATION_* value from 0 to 3, or -1 before Froyo, where the rotation
        // is not read.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? m_Activity.getWindowManager().getDefaultDisplay().getRotation() : -1);
	}

	public Activity getMainActivity()
	{
		return m_Activity;
	}

	/**
	 * Accepts names made of "cpu" followed only by digits, so entries such as cpu0 and cpu7 are
	 * counted and cpufreq or cpuidle are not.
	 */
	class CpuFilterAdapter implements FileFilter
	{
	    @Override
	    public boolean accept(File pathname)
	    {
	        if (Pattern.matches("cpu[0-9]+", pathname.getName()))
	        {
	            return true;
	        }
	        return false;
	    }
	}

	public int getNumCores()
	{
		try
		{
		    // Get directory containing CPU info
		    File dir = new File("/sys/devices/system/cpu/");
		    // Filter to only list the devices we care about
		    File[] files = dir.listFiles(new CpuFilterAdapter());
		    // The number of matching entries is the core count. If the directory cannot be listed,
		    // listFiles gives null, the length access throws, and 1 is returned.
		    return files.length;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		    return 1;
		}
	}

	public SplashScreen getSplashScreen()
	{
		return m_SplashScreen;
	}

    public int getSurfaceOrienatation()
    {
        int lInterfaceOrientation = m_Activity.getResources().getConfiguration().orientation;
        // Only portrait and landscape pass through; square, undefined and any other value become
        // ORIENTATION_UNDEFINED.
        switch (lInterfaceOrientation)
        {
        	case Configuration.ORIENTATION_PORTRAIT:
        	case Configuration.ORIENTATION_LANDSCAPE:
        	{
        		return lInterfaceOrientation;
        	}
        	case Configuration.ORIENTATION_SQUARE:
        	case Configuration.ORIENTATION_UNDEFINED:
        	default:
        	{
                return Configuration.ORIENTATION_UNDEFINED;
        	}
        }
    }
	
	public long getTotalMemorySize()
	{
		// Try to retrieve memory information from Activity Manager
		long totalMemory = getTotalMemoryFromActivityManager();
		// 0 from the ActivityManager path means unavailable, so /proc/meminfo is tried next; 0
		// from both means unknown.
		if (0==totalMemory)
		{
			// Try to gather the information from fileystem
			totalMemory = getTotalMemorySizeFromProc();
		}
		
		return totalMemory;
	}

	public String getUniqueDeviceId()
	{
		return Security.getUniqueDeviceId(m_Activity);
	}

	public String getUniqueDeviceId(String aSuffix)
	{
		return Security.getUniqueDeviceId(m_Activity, aSuffix);
	}
	
	/*
	 * Detect a Galaxy Note Edge through the Samsung Look SDK.
	 */
	public boolean hasGalaxyNoteEdge()
	{
		Slook lSlook = new Slook();
		try
		{
			// initialize throws SsdkUnsupportedException on devices the SDK does not support, and
			// that case is reported as false.
			lSlook.initialize(m_Activity);
		    return lSlook.isFeatureEnabled(6);
		}
		catch(SsdkUnsupportedException e)
		{
			return false;
		}
	}
	
	public boolean hasImmersiveMode()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
	}
	
	public boolean hasPermission(String permissionName)
	{
		return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(m_Activity, permissionName));
	}

	public void hideTextInput()
	{
		m_TextInput.hideTextInput();
	}
	
	public boolean isKeyboardVisible()
	{
		return m_TextInput.isVisible();
	}

	public boolean isLowMemoryDevice()
	{
		long totalMemory = getTotalMemorySize();
		// The threshold is 300 * 1024 * 1024 = 314,572,800 bytes. A size of 0 means unknown and is
		// never treated as low.
		return ((0 < totalMemory) && (totalMemory < 300*1024*1024));
	}
	
	public  boolean isNetworkAvailable()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager)m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A connection still being set up counts as available; having no active network gives
			// null and so false.
			return info!=null && info.isConnectedOrConnecting();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}	
	
	/*
	 * Return whether or not the device is in reverse portrait or reverse landscape mode.
	 */
	public boolean isOrientationReversed()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			int orientation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();

	        // Rotations 180 and 270 count as reversed; any other value, and any device before
	        // Froyo, returns false.
	        switch (orientation) 
	        {
	            case Surface.ROTATION_0:
	            case Surface.ROTATION_90:
	            	return false;
	            
	            case Surface.ROTATION_180:
	            case Surface.ROTATION_270:
	            	return true;
	        }
		}
		return false;
	}

	public boolean isUserInCall()
	{
		try
		{
			TelephonyManager lTelephony = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Ringing and off-hook both differ from idle and count as in a call; any exception
			// gives false.
			return (TelephonyManager.CALL_STATE_IDLE != lTelephony.getCallState());
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public Kernel()
	{
		// Each new instance replaces the shared instance that getInstance returns.
		m_Instance = this;
		m_Activity = null;
		m_WasOrientationLocked = false;
		m_ManifestOrientation = 0;
		m_TextInput = null;
		m_SplashScreen = null;
		m_FrameCallback = null;
		m_UseChoreographer = false;
	}
	
	@Override
	public void onCreate(Activity aActivity, Bundle aState)
	{
		m_Activity = aActivity;
		
		// Initialize orientation management
		boolean isLocked = isOrientationLocked(); 
		// Read before updateOrientationLock, which may call setRequestedOrientation, so this
		// stores the activity's own request.
		m_ManifestOrientation = m_Activity.getRequestedOrientation();
		// Set to the opposite of the current lock state so updateOrientationLock sees a change and
		// applies it at once. Locked pins the current orientation; unlocked restores the
		// orientation captured above.
		m_WasOrientationLocked = !isLocked;
		updateOrientationLock();
		
		TextInput.initialize();
		m_TextInput = new TextInput(aActivity);
		m_SplashScreen = new SplashScreen(m_Activity);
		
		// On a device under 300 MiB this shows the warning dialog, and closing it finishes the
		// activity.
		showLowMemoryWarningIfApplicable();

		ensureImmersiveMode();
		m_SplashScreen.showSplashScreen();
	}
	
	@Override
	public void onDestroy()
	{
		// Clears the shared instance so getInstance returns null; the activity reference itself is
		// kept.
		m_Instance = null;
	}

	@Override
	public void onPause()
	{
		// Stops frame callbacks while paused; m_UseChoreographer stays set so onResume can repost.
		if (m_FrameCallback != null)
		{
			m_Activity.runOnUiThread(new Runnable() 
			{
			    @Override
			    public void run()
			    {
					Choreographer choreographer = Choreographer.getInstance();
					choreographer.removeFrameCallback(m_FrameCallback);
			    }
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestId, String permissions[], int[] grantResults)
	{
		nativeOnPermissionsRequestResult(requestId, permissions, grantResults);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		// Reapplies the immersive flags each time the activity comes back to the foreground.
		setSystemUiVisibilityMode();
		
		// Reposts only if native started the Choreographer and has not stopped it.
		if (m_UseChoreographer)
		{
			m_Activity.runOnUiThread(new Runnable() 
			{
			    @Override
			    public void run()
			    {
					Choreographer choreographer = Choreographer.getInstance();
					choreographer.postFrameCallback(m_FrameCallback);
			    }
			});
		}
	}
	
	public void requestPermissions(int requestId, String permissions[])
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ActivityCompat.requestPermissions(m_Activity, permissions, requestId);
		}
		else
		{
			// Before Marshmallow, permissions are granted at install and no dialog is shown.
			// Instead, each permission's current state is checked and reported at once through the
			// same native callback used for runtime results. Example: two permissions where only
			// the first is held give {PERMISSION_GRANTED, PERMISSION_DENIED}.
			int grantResults[] = new int[permissions.length];
			
			for (int i=0; i<permissions.length; i++)
			{
				grantResults[i] = hasPermission(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			
			// Forward notifications
			onRequestPermissionsResult(requestId, permissions.clone(), grantResults);
		}
	}
	
	public boolean runOnUiThread(final long userData)
	{
		FutureTask<Boolean> lAction = new FutureTask<Boolean>(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				nativeInvokeOnUIThread(userData);
				return true;
			}
		});
		
		// Blocks the calling thread until the UI thread has run the native callback. If called on
		// the UI thread itself, Activity.runOnUiThread runs the task immediately, so get returns
		// without waiting.
		m_Activity.runOnUiThread(lAction);
		try
		{
			// An interrupt, or an exception thrown by the native call, makes this return false.
			return lAction.get();
		}
		catch(Exception lException)
		{
			return false;
		}
	}

	public void runOnUiThreadAsync(final long userData)
	{
		// Same native callback as runOnUiThread, but the caller does not wait for it.
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeInvokeOnUIThread(userData);
			}
		});
	}
	
	public boolean sendEmail(String to, String subject, String content, String chooserTitle)
	{
		// Putting the recipient in a mailto URI makes ACTION_SENDTO match mail apps, and the
		// chooser lets the user pick one. If no activity can handle it, false is returned.
		Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse(String.format("mailto:%s", to)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		
		try
		{
			m_Activity.startActivity(Intent.createChooser(intent, chooserTitle));
			return true;
		}
        catch (ActivityNotFoundException e)
        {
        	return false;
		}
	}
	
	public void setKeepScreenOn(final boolean aKeepOn)
	{
		doSetKeepScreenOn(aKeepOn);
	}
	
	public boolean shouldShowRequestPermissionRationale(String permissionName)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(m_Activity, permissionName);
	}

	public void showLowMemoryWarning()
	{
		m_Activity.runOnUiThread(new Runnable() 
		{
	            @Override
	            public void run()
	            {
	            	doShowLowMemoryWarning();	
	            }
    	});
	}
	
	public void showLowMemoryWarningIfApplicable()
	{
		if (isLowMemoryDevice())
		{
			showLowMemoryWarning();
		}
	}

	public void showTextInput(int aX, int aY, int aWidth, int aHeight)
	{
		m_TextInput.showTextInput(aX, aY, aWidth, aHeight);		
	}

	public void startChoreographer()
	{
		if (m_FrameCallback == null)
		{
			m_FrameCallback = new Choreographer.FrameCallback()
			{
				@Override
				public void doFrame(long frameTimeNanos)
				{
					Choreographer choreographer = Choreographer.getInstance();
					// The callback reposts itself before calling native, so it runs every frame
					// until onPause or stopChoreographer removes it.
					choreographer.postFrameCallback(this);
					nativeChoreographerFrameCallback(frameTimeNanos);
				}
			};	
		}
		
		// This must be run on UI thread
		m_Activity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run()
		    {
				Choreographer choreographer = Choreographer.getInstance();
				choreographer.postFrameCallback(m_FrameCallback);		    	
		    }
		});
		// Recorded so onResume reposts the callback after a pause.
		m_UseChoreographer = true;
	}

	public void startVibrate(float duration, float intensity)
	{
		// Get Vibrator; a screen frame lasts 16 milliseconds
		Vibrator vibrator = (Vibrator) m_Activity.getSystemService(Context.VIBRATOR_SERVICE);
		// On a device without a vibrator, nothing happens.
		if (vibrator.hasVibrator())
		{
			// The duration is in seconds, we split it into 16 ms frames
			long durationOff = 16;
			// Each 16 ms frame is split into on and off time by intensity, and the duration in
			// seconds is rounded to a whole number of frames. Example: duration 0.5 and intensity
			// 0.25 give 4 ms on, 12 ms off and (int)(500/16 + 0.5) = 31 frames, so the pattern
			// holds 63 values.
			long durationOn = (long)(durationOff * intensity);
			durationOff = durationOff - durationOn;
			int frames = (int)(duration*1000/16+0.5f);
			long pattern[] = new long[frames*2+1];
			
			// the first value is the delay before vibrating
			pattern[0] = 0;
			// Fills on/off pairs after the initial zero delay. Passing -1 to vibrate plays the
			// pattern once without repeating.
			for (int j=1; j<frames*2; j+=2)
			{
				pattern[j] = durationOn;
				pattern[j+1] = durationOff;
			}		
			
			vibrator.vibrate(pattern, -1);
		}		
	}

	public void stopChoreographer()
	{
		// The posted frame callback is removed on the UI thread, so a later start posts it once.
		if (m_FrameCallback != null)
		{
			m_Activity.runOnUiThread(new Runnable() 
			{
			    @Override
			    public void run()
			    {
					Choreographer choreographer = Choreographer.getInstance();
					choreographer.removeFrameCallback(m_FrameCallback);
			    }
			});
		}
		// Cleared so onResume no longer reposts; the callback object is kept for a later start.
		m_UseChoreographer = false;
	}

	public void updateOrientationLock()
	{
		boolean isLocked = isOrientationLocked(); 
		// Acts only on a change since the last call. Newly locked pins the current orientation,
		// newly unlocked restores the manifest orientation, and an unchanged state does nothing.
		if (isLocked && !m_WasOrientationLocked)
		{
			disableRotation();
		}
		else if (!isLocked && m_WasOrientationLocked)
		{
			enableRotation();
		}
		m_WasOrientationLocked = isLocked;			
	}
}
