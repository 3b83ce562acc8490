/*
 * Stand-in for the Android support library's v7 AlertDialog (no reachable registry serves it):
 * a Builder over android.app.AlertDialog.Builder with the setters this app chains.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog
	{
	public static class Builder
		{
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context)
			{
			builder = new android.app.AlertDialog.Builder(context);
			}

		public Builder setTitle(int titleId)
			{
			builder.setTitle(titleId);
			return this;
			}

		public Builder setMessage(CharSequence message)
			{
			builder.setMessage(message);
			return this;
			}

		public Builder setView(View view)
			{
			builder.setView(view);
			return this;
			}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
			{
			builder.setPositiveButton(textId, listener);
			return this;
			}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
			{
			builder.setNegativeButton(textId, listener);
			return this;
			}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
			{
			builder.setOnCancelListener(listener);
			return this;
			}

		/**
		 * This gives the framework dialog, not a support-library AlertDialog as the real Builder's
		 * create does.
		 */
		public android.app.AlertDialog create()
			{
			return builder.create();
			}
		}
	}
