package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

/**
 * Forgets the stored access token and signs in again.
 */
public class ReloginSequence extends AuthorizeSequenceBase
{
    public ReloginSequence(Context context)
    {
        super(context, null);
    }

    @Override
    protected void run()
    {
        // The token is cleared first, so NormalUserSequence finds none and shows the authorize
        // page instead of succeeding at once.
        mAuthorizer.clearAccessToken();
        new NormalUserSequence(mContext, mServiceCode).execute(mListener);
    }
}
