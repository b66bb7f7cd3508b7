package net.talveren.asdk.core.auth.sequence;

import android.content.Context;
import android.net.Uri;

import net.talveren.asdk.core.auth.SetupActivity;

/**
 * Signs in as a normal user on the authorize page, which gets the service code.
 */
public class NormalUserSequence extends AuthorizeSequenceBase
{
    public NormalUserSequence(Context context, String serviceCode)
    {
        super(context, serviceCode);
    }

    @Override
    protected void run()
    {
        // An existing access token ends the sequence at once, without showing the page.
        if (mAuthorizer.hasOAuthAccessToken())
        {
            mListener.onSuccess();
            return;
        }
        // The service code is URL-encoded, so "a b" becomes "a%20b". Without a code, the plain
        // authorize page is shown.
        SetupActivity.setup(mContext, null,
                mServiceCode == null ? null : QUERY_PARAM_SERVICE_CODE + "=" + Uri.encode(mServiceCode), mListener);
    }
}
