/*
 * Builds a FragmentWebViewClient from a Context through the static factory, filling the inherited
 * activity field only when the context is an Activity and otherwise logging a warning, so
 * activity-dependent JavaScript polling and mailto handling stay off.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class ActivityWebViewClient extends FragmentWebViewClient
{
	private Context context;

	private ActivityWebViewClient( Context context )
	{
		this.context = context;
		attachActivity();
	}

	public static ActivityWebViewClient create( Context context )
	{
		return new ActivityWebViewClient( context );
	}

	private void attachActivity()
	{
		if ( context instanceof Activity )
		{
			activity = ( (Activity)context );
		}
		else
		{
			Log.w( "WebViewClient_", "Due to Context class " + ( context.getClass().getSimpleName() ) + ", the @RootContext Activity won't be populated" );
		}
	}
}
