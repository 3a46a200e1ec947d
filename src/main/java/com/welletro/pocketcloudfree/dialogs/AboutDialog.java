package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class AboutDialog extends AlertDialog.Builder {
	public AboutDialog(Context c) {
		super(c);
		String versionName = c.getResources().getString(R.string.version);
		try {
			versionName += " "
					+ c.getPackageManager().getPackageInfo(c.getPackageName(),
							0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName += "Unknown";
		}
		versionName += c.getResources().getString(R.string.copyright);
		setMessage(versionName);
		if(AppUtils.isFree()) {
			this.setTitle(R.string.app_name_free);
		} else {
			this.setTitle(R.string.app_name);
		}
		this.setIcon(AppUtils.getIcon());
		this.setNeutralButton(c.getResources().getText(R.string.ok),
				new DialogInterface.OnClickListener() {

					// Empty because AlertDialog dismisses itself after a button click.
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
	}
}
