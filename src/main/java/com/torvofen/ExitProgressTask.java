/*
 * AsyncTask for closing the app. It shows an indeterminate closing dialog on the UI thread and
 * stops the controller service on a background thread. It then dismisses the dialog and posts
 * message 34 back on the UI thread.
 */
package com.torvofen;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

final class ExitProgressTask extends AsyncTask<Void, Integer, Void> {
	ProgressDialog progressDialog;
	final DialogClickListener owner;
	
	ExitProgressTask(DialogClickListener owner) {
		this.owner = owner;
	}
	
    @Override
    protected final void onPreExecute() {
		// owner.target must be a DialogHelper. If showing the dialog fails, progressDialog stays
		// null, which onPostExecute checks.
		Fragment fragment = (DialogHelper)owner.target;
		try { this.progressDialog= ProgressDialog.show(fragment.getActivity(), fragment.getString(R.string.ALERT_EXIT_CLOSING_PROGRESS_Title), fragment.getString(R.string.PROGRESS_Please_Wait), true); } catch(Exception ex) { }
    }
     
    @Override
    protected final Void doInBackground(Void... params) { 
        AppState.stopControllerService(true);
    	return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
		if(this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		SessionController.postMessage(34, null, false);
    }
}
