/*
 * Maps a target grade to the sequence that handles it: 2 gives NormalUserSequence, 1
 * LiteUserSequence, -2 ReloginSequence, and any other value DialogSequence. Every branch creates
 * an object, so the result is never null.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

public class AuthorizeSequenceFactory
{
    public static AuthorizeSequenceBase getExecuter(
            Context context, String serviceCode, int targetGrade)
    {
        AuthorizeSequenceBase authorize = null;
        switch (targetGrade)
        {
        case 2:
            authorize = new NormalUserSequence(context, serviceCode);
            break;
        case 1:
            authorize = new LiteUserSequence(context, serviceCode);
            break;
        case -2:
            // This sequence is built without the service code.
            authorize = new ReloginSequence(context);
            break;
        default:
            authorize = new DialogSequence(context, serviceCode);
            break;
	    }
        return authorize;
    }

}
