/*
 * Sends input method events to the native engine through Kernel's static native methods. Committed
 * and composing text go to native first and then to BaseInputConnection. Key down and up events
 * are sent to native and reported as handled. A one-character backward delete is turned into a DEL
 * press and release.
 */
package com.dravaren.spark.kernel;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class SDLInputConnection extends BaseInputConnection
{
	private static final String TAG = "SparkTextInput";

	public SDLInputConnection(View targetView, boolean fullEditor)
	{
		super(targetView, fullEditor);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		Kernel.nativeCommitText(text.toString(), newCursorPosition);
		return super.commitText(text, newCursorPosition);
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		// A delete of one character before the cursor and none after is how input methods send a
		// backspace.
		if (beforeLength == 1 && afterLength == 0)
		{
			// backspace
			boolean ret = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			if (!ret)
			{
				// Forward the backspace to native directly
				Kernel.onNativeKeyDown(KeyEvent.KEYCODE_DEL);	
				Kernel.onNativeKeyUp(KeyEvent.KEYCODE_DEL);					
			}
			return ret;
		}

		return super.deleteSurroundingText(beforeLength, afterLength);
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		/*
		 * Forward key presses to native; printing keys are also committed as text.
		 */
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Printing keys are also committed as text from their Unicode character, so native
			// receives both the text and the key code.
			if (event.isPrintingKey())
			{
				commitText(String.valueOf((char) event.getUnicodeChar()), 1);
			}
			Kernel.onNativeKeyDown(keyCode);
			
			return true;
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			Kernel.onNativeKeyUp(keyCode);
			
			return true;
		}

		// Actions other than down and up fall back to the base class.
		return super.sendKeyEvent(event);
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition)
	{
		Kernel.nativeSetComposingText(text.toString(), newCursorPosition);             
		return super.setComposingText(text, newCursorPosition);
	}
}
