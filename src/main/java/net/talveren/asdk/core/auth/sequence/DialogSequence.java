/*
 * Shows a yes/no dialog with the sign-in message. Yes starts a LiteUserSequence with the same
 * context, service code and listener; no reports onCancel to the listener.
 */
package net.talveren.asdk.core.auth.sequence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.RR;

/**
 * Asks the user to sign in; yes signs in as a lite user, no cancels.
 */
public class DialogSequence extends AuthorizeSequenceBase
{
    public DialogSequence(Context context, String serviceCode)
    {
        super(context, serviceCode);
    }

    @Override
    protected void run()
    {
        // setCancelable(false) keeps back and outside touches from closing it, so the dialog ends
        // only through one of the two buttons.
        new AlertDialog.Builder(mContext)
                .setMessage(RR.string("gree_sign_in_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        new LiteUserSequence(mContext, mServiceCode).execute(mListener);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mListener.onCancel();
                    }
                })
                .show();
    }
}
