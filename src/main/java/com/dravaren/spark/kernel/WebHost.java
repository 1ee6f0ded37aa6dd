/*
 * Shows a WebView in a dialog that has no title and cannot be cancelled, and passes its page
 * events and link decisions to native code. The constructor builds the view and dialog on the UI
 * thread. Each later public call posts a task that reads or drives m_WebView, and the caller waits
 * for it. m_RootUrl acts as a prefix filter: only page events whose URL starts with it update
 * m_IsLoading and reach the native load callbacks. dismiss sets the view and dialog to null, so it
 * has to be the last call.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebHost
{
	// DATAS

	private final Activity m_Activity;
	private Dialog m_Dialog = null;
	private WebView m_WebView = null;
	/**
	 * Prefix that decides which page events count. It is "" after construction and after
	 * loadHtmlString, and every URL starts with "", so then all events are reported. After
	 * loadUrl("a/b"), a page "a/b/c" is reported but "a/x" is not.
	 */
	private String m_RootUrl = null;
	/**
	 * Written by the UI-thread tasks and by the client callbacks, and read by isLoading from any
	 * thread.
	 */
	private boolean m_IsLoading = false;


	// CONSTRUCTION & DESTRUCTION

	public WebHost(Activity activity)
	{
		m_Activity = activity;
		m_IsLoading = false;
		m_Dialog = null;
		m_RootUrl = "";
		final WebViewClient client = new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				// Events for pages outside the root, such as other frames or resources loaded
				// under a different prefix, leave the loading state unchanged.
				if (url.startsWith(m_RootUrl))
				{
					m_IsLoading = true;
					onLoadStart(WebHost.this);
				}
			}


			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				if (url.startsWith(m_RootUrl))
				{
					m_IsLoading = false;
					onLoadFinish(WebHost.this);
				}
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Native code returns true to allow a URL. WebViewClient expects true to mean
				// "cancel the WebView's own load", so the result is negated: native false blocks
				// the navigation.
				return !shouldLoadUrl(WebHost.this, url);
			}


			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);

				// The failing URL is matched, not the current page, so only errors under the root
				// end the load and reach native code.
				if (failingUrl.startsWith(m_RootUrl))
				{
					m_IsLoading = false;
					onLoadError(WebHost.this, description);
				}
			}
		};
		// Every public method here runs its work on the UI thread and blocks the caller until the
		// task calls notify. Calling any of them from the UI thread itself runs the task inline,
		// with no wait.
		// The lock on the task is taken before posting so notify cannot happen before wait starts.
		Runnable task = new Runnable()
		{
			public void run()
			{
				// Create web view
				m_WebView = new WebView(m_Activity);
				m_WebView.setWebViewClient(client);
				m_Dialog = new Dialog(m_Activity, R.style.WebHost);
				m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_Dialog.setContentView(m_WebView);
				m_Dialog.setCancelable(false);
				m_Dialog.show();

				// Finish job
				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	// PUBLIC INTERFACE

	public boolean canGoBack()
	{
		// Captured locals must be final, so this holder is how the task returns a value. The
		// result is read only after the task has run, either inline on the main thread or after
		// notify.
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();
		Runnable task = new Runnable()
		{
			public void run()
			{
				result.value = m_WebView.canGoBack();

				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
		return result.value;
	}


	public boolean canGoForward()
	{
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();
		Runnable task = new Runnable()
		{
			public void run()
			{
				result.value = m_WebView.canGoForward();

				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
		return result.value;
	}


	public void dismiss()
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// Destroy web view
				m_Dialog.dismiss();
				// The dialog is dismissed before the WebView is stopped and destroyed, so a view
				// that is still showing is never destroyed.
				m_Dialog = null;
				m_WebView.stopLoading();
				m_WebView.freeMemory();
				m_WebView.destroy();
				m_WebView = null;

				// Finish job
				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	public void goBack()
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				m_WebView.goBack();

				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	public void goForward()
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				m_WebView.goForward();

				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	public boolean isLoading()
	{
		// This is read without synchronisation; it is set by loadUrl, reload and the start callback,
		// and cleared by stop and the finish or error callbacks.
		return m_IsLoading;
	}


	public boolean isVisible()
	{
		return true;
	}


	public void loadHtmlString(final String html, final String baseUri)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// Load string
				m_WebView.stopLoading();
				// An empty root makes the start, finish and error events of this HTML load match
				// the prefix, so they are all reported.
				m_RootUrl = "";
				if (baseUri == null)
				{
					m_WebView.loadData(html, "text/html", null);
				}
				else
				{
					m_WebView.loadDataWithBaseURL(baseUri, html, "text/html", null, null);
				}

				// Finish job
				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	public void loadUrl(final String uri)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// Load URL
				final String loadedUrl = Uri.parse(uri).toString();
				m_WebView.stopLoading();
				m_RootUrl = loadedUrl;
				// Set at once, so isLoading reports true even before onPageStarted arrives for
				// this URL.
				m_IsLoading = true;
				m_WebView.loadUrl(loadedUrl);

				// Finish job
				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	/**
	 * Called from shouldOverrideUrlLoading with this host and the requested URL.
	 */
	private native boolean shouldLoadUrl(WebHost webHost, String uri);


	public void reload()
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// The root is kept, so the callbacks of a reload are filtered the same way as
				// those of the earlier load.
				m_IsLoading = true;
				m_WebView.reload();

				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	public void setVisible(boolean visible)
	{
	}


	public void stop()
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				m_WebView.stopLoading();
				// Cleared by hand, because stopping may not produce a finish or error callback
				// that would reset it.
				m_IsLoading = false;

				synchronized (this)
				{
					notify();
				}
			}
		};
		synchronized (task)
		{
			m_Activity.runOnUiThread(task);
			try
			{
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					task.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	// NATIVE INTERFACE

	private native void onLoadError(WebHost webHost, String description);


	/**
	 * Called after m_IsLoading is cleared for a finished page under the root.
	 */
	private native void onLoadFinish(WebHost webHost);


	/**
	 * Called after m_IsLoading is set for a page under the root that has started.
	 */
	private native void onLoadStart(WebHost webHost);


	// INNER TYPES

	private static class ValueHolder<T>
	{
		/**
		 * Left null until the task assigns it.
		 */
		T value;
	}
}
