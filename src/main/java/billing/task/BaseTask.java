/*
 * Holds what every billing background task shares: context, billing service, API version, package
 * name, callback, and a ResponseStatus already marked with the test-mode flag.
 */
package billing.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import data.ResponseStatus;
import service.BillingService;

public class BaseTask extends AsyncTask<String, Void, Object> {

	protected ResponseStatus response = new ResponseStatus();
	protected TaskCallback listener;

	protected int apiVersion;
	protected String packageName = "";
	protected BillingService service;
	protected Context context;

	/**
	 * The context's package is used only when packageName is null or empty; with no context
	 * either, it stays "".
	 */
	public BaseTask(Context context, BillingService service,	boolean isTestMode, int apiVersion, String packageName, TaskCallback listener) {
		this.context = context;
		if (!TextUtils.isEmpty(packageName)) {
			this.packageName = packageName;
		} else if (context != null) {
			this.packageName = context.getPackageName();
		}
		this.apiVersion = apiVersion;
		this.response.setTestMode(isTestMode);
		this.service = service;
		this.listener = listener;
	}

	@Override
	protected final void onCancelled() {
		Log.e("b", "onCancelled: task cancelled");
	}

	/**
	 * A subclass that doesn't override this fails with AbstractMethodError once the task runs.
	 */
	protected Object doInBackground(String[] params) {
		throw new AbstractMethodError();
	}
}
