/*
 * Contract for the shared object that carries one OAuth login between the login sequences and
 * OAuthResponseRedirectActivity. A sequence initializes it and sets the authorize URL, app list
 * and handler. The redirect activity reads its flags and passes redirected URIs to authorize.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONArray;

public interface OAuthNormalDao
{
    public void initalize(IAuthorizer authorizer, Context context, SetupActivity.SetupListener listener);
    public void authorize(Uri redirectedUri);
    public boolean getIsDirectingToSetupActivity();
    public void setRedircetToSetupActivity(boolean isDirect);
    public void cancelAuthorization();
    public boolean shouldLeaveRedirectActivity();
    public void setAuthorizeUrl(String url);
    public void setAppList(JSONArray apps);
    public void setHandler(Handler handler);
    public void setReceivedSession();
    public boolean isReceivedSession();
}
