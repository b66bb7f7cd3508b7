/*
 * Base for login sequences. The constructor captures the context, the service code, the injected
 * authorizer and whether a device UUID already exists. execute either cancels at once or stores
 * the listener and calls the subclass's run.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Util;

public abstract class AuthorizeSequenceBase
{
    protected static final String QUERY_PARAM_SERVICE_CODE = "service_code";

    protected Context mContext;
    protected String mServiceCode;
    protected SetupActivity.SetupListener mListener;
    protected IAuthorizer mAuthorizer;
    protected boolean mHasUuid;

    public AuthorizeSequenceBase(Context context, String serviceCode)
    {
        mContext = context;
        mServiceCode = serviceCode;
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        // Sampled once at construction; subclasses use it to decide whether a UUID must be fetched
        // before OAuth.
        mHasUuid = (DeviceInfo.getUuid() != null);
    }

    public void execute(SetupActivity.SetupListener listener)
    {
        // When opting out is allowed and there is no network, the listener gets onCancel and run
        // is never called, so mListener stays unset.
        if (Util.canOptOutOfGREE() && !Util.isNetworkConnected(mContext))
        {
            if (listener != null)
            {
                listener.onCancel();
            }
        }
        else
        {
            // Stored before run so the subclass can report through mListener.
            mListener = listener;
            run();
        }
    }

    protected abstract void run();

}
