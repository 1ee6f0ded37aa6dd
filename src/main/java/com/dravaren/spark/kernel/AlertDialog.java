/*
 * Shows a platform alert dialog from any thread and reports button presses and dismissal to native
 * code. show() posts a stored presenter task to the UI thread, which builds the dialog and maps up
 * to three labels onto platform button slots. dismiss() marks the instance dismissed, so a
 * presenter that has not run yet will not show it, and posts the close. The isDismissed flag,
 * guarded by the instance lock, is shared by show(), dismiss() and the presenter.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

public class AlertDialog
{
    /**
     * Button slot constants used by the ordered layouts, set once per process by
     * initializeMessageBox and shared by every instance; -1 until that runs.
     */
    private static int  firstButtonIndex    = -1;
    private static int secondButtonIndex    = -1;
    private static int thirdButtonIndex     = -1;
    private static boolean isMessageBoxInitialized  = false;

    /**
     * Set by dismiss() and read under the instance lock, so a presenter that runs late does not
     * show an already dismissed dialog.
     */
    private boolean isDismissed                     = false;
    private final Activity m_Activity;
    private android.app.AlertDialog m_Dialog        = null;
    private final Runnable m_Presenter;

    /**
     * buttonOrder 1 takes the probed slots in order, 2 takes them reversed, and any other value
     * uses the default mapping; only the first three labels are used.
     */
    public AlertDialog(final Activity activity, final String title, final String message, final int buttonOrder, final String[] buttons)
    {
        m_Activity = activity;

        m_Presenter = new Runnable(){ public void run()
        {
            initializeMessageBox( m_Activity );

            final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder( m_Activity ).create();

            if(title != null)
            dialog.setTitle( title );

            if(message != null)
            dialog.setMessage( message );

            if(buttons != null && buttons.length > 0)
            {
                // With two labels the second goes to NEGATIVE; with three, to NEUTRAL, and the
                // third goes to NEGATIVE. The -1 entries are never read, because slots[2] is only
                // used when there are three labels.
                final int[] defaultSlots = {
                        DialogInterface.BUTTON_POSITIVE,
                        buttons.length >  2 ?
                        DialogInterface.BUTTON_NEUTRAL
                            :   DialogInterface.BUTTON_NEGATIVE,

                        buttons.length >  2 ?
                        DialogInterface.BUTTON_NEGATIVE
                            :   -1
                };

                // Example: with three labels and no swap found by the probe, the slots are
                // POSITIVE, NEUTRAL, NEGATIVE; after a swap, label 0 lands on NEGATIVE and label 2
                // on POSITIVE. With two labels the middle slot is skipped.
                final int[] leftToRightSlots = {
                        firstButtonIndex,
                        buttons.length >  2 ?
                        secondButtonIndex
                            :   thirdButtonIndex,

                        buttons.length >  2 ?
                        thirdButtonIndex
                            :   -1
                };

                final int[] rightToLeftSlots = {
                        thirdButtonIndex,
                        buttons.length >  2 ?
                        secondButtonIndex
                            :   firstButtonIndex,

                        buttons.length >  2 ?
                        firstButtonIndex
                            :   -1
                };

                int[] slots = defaultSlots;

                if(buttonOrder == 1)
                   slots =   leftToRightSlots;

                else if(buttonOrder == 2)
                        slots = rightToLeftSlots;

                if(buttons.length > 0)
                dialog.setButton(slots[0],  buttons[0], createOnClickListener( 0));

                if(buttons.length  > 1)
                dialog.setButton(slots[1],  buttons[1], createOnClickListener( 1));

                if(buttons.length  > 2)
                dialog.setButton(slots[2],  buttons[2], createOnClickListener( 2));
            }

            // Fires on any dismissal of the shown dialog, including the one posted by dismiss(),
            // so native code gets notifyDismiss in each case.
            dialog.setOnDismissListener(createOnDismissListener());
            dialog.setCanceledOnTouchOutside(false);

            m_Dialog = dialog;

            // Checked under the same lock as dismiss(), so a dismiss() made before this point
            // keeps the dialog from being shown.
            synchronized (AlertDialog.this)
            {
                if( !isDismissed )
                     dialog.show();
            }
        }};
    }

    /**
     * Only posts a close when the dialog already exists; if the presenter has not run yet, the
     * flag alone keeps it from showing.
     */
    public void dismiss()
    {
        synchronized ( AlertDialog.this )
        {
           isDismissed = true;

            if(m_Dialog != null)
            m_Activity.runOnUiThread( new Runnable(){ public void run()
            {
                // A second dismiss() made before this task ran posts a task that finds no dialog.
                if(m_Dialog != null)
                m_Dialog.dismiss();
                m_Dialog = null;
            }});
        }
    }

    /**
     * Posts the presenter to the UI thread, where the dialog is built; does nothing after
     * dismiss().
     */
    public void show()
    {
        synchronized ( AlertDialog.this )
        {
            if( !isDismissed )
                 m_Activity.runOnUiThread( m_Presenter );
        }
    }

	/**
	 * The index passed to native code is the label's position in the buttons array, not the
	 * platform slot, so button ordering does not change what native code sees; the which argument
	 * is ignored.
	 */
	private DialogInterface.OnClickListener createOnClickListener(final int button)
    {

           return new DialogInterface.OnClickListener(){ public void onClick(final DialogInterface dialog,
																			 final int which)
           {
			   notifyButtonPressed(AlertDialog.this, button);
           }};

    }

    private DialogInterface.OnDismissListener createOnDismissListener()
    {

           return new DialogInterface.OnDismissListener(){ public void onDismiss(final DialogInterface dialog)
           {
               notifyDismiss( AlertDialog.this );
           }};
    }

	// Determine the order of the three message box buttons (CAN BE DIFFERENT ON EVERY PLATFORM... ;P)
    private void initializeMessageBox(final Activity activity)
    {
        // Static flag: the probe runs once per process, on the UI thread inside the first
        // presenter.
        if( isMessageBoxInitialized )
            return;

        isMessageBoxInitialized = true;

        firstButtonIndex  = DialogInterface.BUTTON_POSITIVE;
        secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
        thirdButtonIndex  = DialogInterface.BUTTON_NEGATIVE;

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder( activity )
                                .setTitle( "title" ).setMessage("message").setPositiveButton(
                                     "positive", null).setNeutralButton("neutral", null).setNegativeButton(
                                     "negative", null).create();

        dialog.setCanceledOnTouchOutside(false);
        // The throwaway dialog is shown so its buttons are laid out and can be found and ordered
        // by their view index.
        dialog.show();
        Button first, second, third;

        first = (Button)dialog.findViewById(android.R.id.button1);
        second = (Button)dialog.findViewById(android.R.id.button2);
        third = (Button)dialog.findViewById(android.R.id.button3);

        if(first != null && second != null && third != null)
        {
            Button positive, neutral;

            // Each button is identified by its label; if neither of the first two matches, the
            // third is assumed.
            if("positive".contentEquals(first.getText()))
               positive  = first;
            else if("positive".contentEquals(second.getText()))
               positive  = second;
            else
               positive  = third;

            if("neutral".contentEquals(first.getText()))
               neutral   = first;
            else if("neutral".contentEquals(second.getText()))
               neutral   = second;
            else
               neutral   = third;

            // Assumes the three buttons share one LinearLayout parent, whose child indices give
            // their layout order.
            LinearLayout holder = (LinearLayout)first.getParent();

            // Positive button laid out after the neutral one: swap the outer button slots
            if(holder != null && holder.indexOfChild(positive) > holder.indexOfChild(neutral))
            {
                final int tmp = firstButtonIndex;
                firstButtonIndex = thirdButtonIndex;
                thirdButtonIndex = tmp;
            }
        }

        dialog.dismiss();
    }

	/**
	 * Each call passes this instance so the native side can tell which dialog the event came from.
	 */
	private native void notifyDismiss( AlertDialog alertDialog );
	private native void   notifyButtonPressed(AlertDialog alertDialog, int button);
}
