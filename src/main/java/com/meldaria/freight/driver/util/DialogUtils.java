/*
 * Wraps one AlertDialog built from the constructor's context and forwards cancelable, view, show
 * and dismiss calls to it.
 */
package com.meldaria.freight.driver.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class DialogUtils {
	
	private Context context;
	private AlertDialog dialog;

	public DialogUtils(Context context){
		this.context = context;
		if(dialog== null){
			dialog = new AlertDialog.Builder(this.context).create();
		}
	}
	
	public void setCancelable(boolean flag){
		dialog.setCancelable(flag);
	}
	
	public void setView(View view){
		// Zero spacing lets the given view fill the dialog without padding.
		dialog.setView(view, 0, 0, 0, 0);
	}
	
	  
	public void dismiss(){
		dialog.dismiss();
	}
	
	public void show(){
		dialog.show();
	}
}
