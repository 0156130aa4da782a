/*
 * Builds dialogs through a view callback. showDialog creates a LoadDialog, asks the listener for
 * its content view, and attaches a dismiss listener that restores the window alpha.
 * showMobileDialog uses it to dim the window to 0.8 and offer a call to the given number. The
 * context passed must be an Activity, or the casts fail.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.meldaria.freight.driver.R;

public class DialogHint {
	
	public DialogHint(){
		
	}
	
	public static void showMobileDialog(final Context context,final String mobile){
		showDialog(context, new DialogViewListener() {
			
			@Override
			public View showView(final LoadDialog dialog) {
				
				// Dimming happens while the view is built; DialogDismissListener sets alpha back
				// to 1 on any dismiss, including cancel.
				WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
				lp.alpha = 0.8f;
				((Activity) context).getWindow().setAttributes(lp);
				
				View view = LayoutInflater.from(context).inflate(R.layout.dialog_phone_layout, null);
				TextView message = (TextView) view.findViewById(R.id.dialog_message);
				TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
				TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);
			
				message.setText(mobile + "");
				confirm.setText("呼叫");
				cancal.setText("取消");
				
				confirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_CALL dials directly and needs the call-phone permission; without
						// it startActivity throws SecurityException.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
						context.startActivity(intent);
						dialog.dismiss();
					}
				});
				
				cancal.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				return view;
			}
		});
	}
	
	public static LoadDialog showDialog(Context context, DialogViewListener listener) {
		LoadDialog d = new LoadDialog(context, R.style.dialog);
		// The listener receives the dialog before it is shown so its buttons can dismiss it.
		d.setView(listener.showView(d));
		d.setOnDismissListener(new DialogDismissListener(context));
		d.show();
		return d;
	}
	
	static class DialogDismissListener implements DialogInterface.OnDismissListener {
		private Context context;
		
		public DialogDismissListener(Context context) {
		    this.context = context;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
			lp.alpha = 1f;
			((Activity) context).getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * Supplies the dialog's content view; called once per showDialog.
	 */
	public interface DialogViewListener{
		
		public View showView(LoadDialog dialog);
	}
}
