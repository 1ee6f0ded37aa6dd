package com.dravaren.spark.kernel;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * This is just a regular View which can display
 * a software keyboard to get user input.
 */
class DummyEdit extends View implements View.OnKeyListener
{
	private static final String TAG = "SparkTextInput";
	/**
	 * Null until the IME asks for a connection; onKey uses it unchecked for printing keys.
	 */
	InputConnection ic;

	public DummyEdit(Context context)
    {
        super(context);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnKeyListener( this );
    }

	@Override
	public boolean onCheckIsTextEditor()
    {
        return true;
    }

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        ic = new SDLInputConnection(this, true);
        // Keeps the keyboard from taking over the screen with its own extracted text field.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return ic;
    }

    // Allow key events like BACK to go through to the kernel
	@Override
	public boolean onKey(View  v, int keyCode, KeyEvent event)
    {

        // Printing keys go in as committed text on key down only; the matching key up is consumed
        // so it does not also reach the kernel.
        if (event.isPrintingKey())
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)    {
                // getUnicodeChar is cast to one char, so code points above the basic plane are
                // truncated.
                ic.commitText(String.valueOf((char) event.getUnicodeChar()), 1);
            }
            return true;
        }

        else if (event.getAction() == KeyEvent.ACTION_DOWN)
        	Kernel.onNativeKeyDown( keyCode );

        else if (event.getAction() == KeyEvent.ACTION_UP)
        	Kernel.onNativeKeyUp( keyCode );

        else
           return false;

        return true;
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event)
    {
        // BACK while the text edit is visible is treated as the keyboard being hidden
        if (event.getAction()==KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_BACK
                && TextInput.mTextEdit != null && TextInput.mTextEdit.getVisibility() == View.VISIBLE)
           Kernel.onNativeKeyboardFocusLost();

        // The event still goes on, so BACK keeps its normal handling too.
        return super.onKeyPreIme(keyCode, event);
    }
}
