/*
 * An AlertDialog whose constructors pass straight through, plus a Builder that tracks the
 * cancelable flag. Both create and show apply the same two settings to the dialog they produce. A
 * cancelable dialog is made to close on a touch outside it, and every dialog's window gets the
 * transparent background drawable.
 */
package com.syvitix.androidnmw5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class VKAlertDialog extends AlertDialog{

	public VKAlertDialog(Context context) {
		super(context);
	}

	public VKAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public VKAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public static class Builder extends AlertDialog.Builder{
		/**
		 * Starts as true, the same default that AlertDialog.Builder uses, and is kept in step by
		 * setCancelable.
		 */
		boolean isCancelable=true;
		
		public Builder(Context ctx){
			super(ctx);
			init(ctx);
		}
		public Builder(Context ctx, int theme){
			super(ctx, theme);
			init(ctx);
		}
		
		private void init(Context ctx){
		}
		
		@Override
		public android.app.AlertDialog.Builder setCancelable(boolean cancelable) {
			isCancelable=cancelable;
			return super.setCancelable(cancelable);
		}
		
		@Override
		public AlertDialog show(){
			// super.show builds and shows the dialog, so the settings below take effect on a
			// dialog that is already visible.
			AlertDialog ad=super.show();
			if(isCancelable)
				ad.setCanceledOnTouchOutside(true);
			// getWindow is non-null here because the dialog has already been created.
			ad.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			return ad;
		}
		
		@Override
		public AlertDialog create(){
			AlertDialog ad=super.create();
			if(isCancelable)
				ad.setCanceledOnTouchOutside(true);
			ad.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			return ad;
		}
	}

}
