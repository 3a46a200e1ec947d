/*
 * Shows one of several dialogs for shared-file and upload work, chosen by an int type. The type,
 * an optional error code and a SharedFileObserver callback come from the constructor. After
 * recreation, the type and code come back from saved state, and the callback comes from the target
 * fragment. onCreateDialog builds spinner progress dialogs for preparing, uploading and
 * downloading, OK-button alerts for error states, and the two custom file dialogs. Cancelling a
 * download notifies the callback, cancelling the preparing spinner drops the pending session
 * request, and any button press dismisses the fragment.
 */
package com.welletro.pocketcloudfree.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.dialogs.OpenFilePrompt;
import com.welletro.pocketcloudfree.dialogs.SharedFileOptionsDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class SharedDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Non-negative values are link, upload and error states; the negative, underscore-prefixed
	 * values are shared-file actions that read the selected file through the callback.
	 */
	public static final int
			PREPARING				= 0,
			HTTP_ERROR				= 1,
			UPLOADING				= 2,
			EXCEPTION_OCCURED		= 3,
			AUTH_ERR				= 4,
			FILE_NOT_FOUND			= 5,
			SERVER_ERROR			= 6,
			FILE_SIZE_LIMIT			= 7,
			EXCEEDS_CLOUDBIN_QUOTA	= 8, 
			UNKNOWN_COMPANION		= 9, 
			UNKNOWN_HTTP_CODE		= 10,
			FILE_NOT_READY			= 11,
			
			_DOWNLOADING_FILE		= -1,
			_OPEN_SHARED_FILE		= -2,
			_FILE_OPTIONS			= -3;

	/**
	 * Selects what onCreateDialog builds and how onCancel reacts; it is saved across recreation.
	 */
	private int mType;
	private SharedFileObserver callback;
	/**
	 * Boxed so that null means no code was given; only UNKNOWN_HTTP_CODE formats it into its
	 * message.
	 */
	private Integer errCode;

	// Used when the dialog is restored; onCreate reads the type, code and callback back.
	public SharedDialog() {
		super();
	}

	//Use when including string codes
	public SharedDialog(int type, SharedFileObserver callback, Integer theCode) {
		super();
		this.callback = callback;
		mType = type;
		errCode = theCode;
	}
	
	//Use when string code is not included.
	public SharedDialog(int type, SharedFileObserver callback) {
		super();
		this.callback = callback;
		mType = type;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The callback is not saved in the bundle, so after recreation it is taken from the target
		// fragment; it stays null if the target is not a SharedFileObserver.
		if (savedInstanceState != null) {
			mType = savedInstanceState.getInt("mType");
			if (savedInstanceState.containsKey("errCode")) {
				errCode = savedInstanceState.getInt("errCode");
			}
			if (getTargetFragment() instanceof SharedFileObserver) {
				callback = (SharedFileObserver) getTargetFragment();
			}
		}

		// The frame style comes from the "type" argument. With no arguments the value is
		// PREPARING, so the fragment uses STYLE_NO_FRAME; types other than PREPARING and UPLOADING
		// keep STYLE_NORMAL.
		int type;
		if (getArguments() == null) {
			type = PREPARING;
		} else {
			type = getArguments().getInt("type");
		}

		// A theme of 0 lets DialogFragment pick the default theme for the chosen style.
		int theme = 0;
		int style = DialogFragment.STYLE_NORMAL;
		switch (type) {
			case PREPARING:
			case UPLOADING:
				style = DialogFragment.STYLE_NO_FRAME;
		}

		setStyle(
			style,
			theme
		);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mType", mType);
		// The key is written only when a code exists, so onCreate's containsKey check leaves
		// errCode null otherwise.
		if (errCode != null) {
			outState.putInt("errCode", errCode);
		}
	}


	/**
	 * Builds an indeterminate spinner that the back key can cancel but an outside touch cannot.
	 * Its cancel and dismiss events go to this fragment's onCancel and onDismiss.
	 */
	private ProgressDialog getProgressDialog(String msg)
	{
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);

		progressDialog.setOnCancelListener(this);
		progressDialog.setOnDismissListener(this);

		return progressDialog;
	}


	/**
	 * @param title The title id.
	 * @param msg   The message id.
	 * @return An {@link android.app.AlertDialog.Builder} that has an ok button and [cancelable == true] by default. */
	private AlertDialog.Builder getAlertBuilder(int title, int msg)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setIcon(AppUtils.getIcon());
		dialog.setTitle(title);
		dialog.setMessage(msg);
		// The OK button goes to onClick, which dismisses the fragment.
		dialog.setPositiveButton(R.string.ok, this);

		return dialog;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog dialog;
		// _FILE_OPTIONS, _OPEN_SHARED_FILE, _DOWNLOADING_FILE and FILE_NOT_READY need a non-null
		// callback; the last two also read the selected file's name from it.
		switch (mType) {
			case _FILE_OPTIONS:
				dialog = new SharedFileOptionsDialog(getActivity(), callback);
				break;
			case _OPEN_SHARED_FILE:
				dialog = new OpenFilePrompt(getActivity(), callback);
				break;
				
			case _DOWNLOADING_FILE:
				final String downloadingFileMsg = String.format(
                    getActivity().getResources().getString(R.string.downloading_file),
                    callback.getSelectedFile().getFileName()
				);
				dialog = getProgressDialog(downloadingFileMsg);
				break;

			case PREPARING:
				final String gettingLink = getResources().getString(R.string.preparing);
				dialog = getProgressDialog(gettingLink);
				break;

			case EXCEPTION_OCCURED:
				dialog = getAlertBuilder(R.string.error, R.string.err_http_exception).create();
				break;

			case UPLOADING:
				final String uploadToCloud = getActivity().getResources().getString(R.string.action_uploading);
				dialog = getProgressDialog(uploadToCloud);
				break;

			case AUTH_ERR:
				dialog = getAlertBuilder(R.string.error, R.string.err_auth).create();
				break;

			case SERVER_ERROR:
				dialog = getAlertBuilder(R.string.error, R.string.no_google_server).create();
				break;
				
			case FILE_SIZE_LIMIT:
				dialog = getAlertBuilder(R.string.warning, R.string.err_file_size_limit).create();
				break;
				
			case FILE_NOT_FOUND:
				dialog = getAlertBuilder(R.string.warning, R.string.file_not_found).create();
				break;
				
			case FILE_NOT_READY:			
				// The builder starts with the raw resource message, which is then replaced by the
				// text with the selected file's name formatted into it.
				AlertDialog.Builder builder = getAlertBuilder(R.string.warning, R.string.file_not_ready);
				String msg = getResources().getString(R.string.file_not_ready);
				msg = String.format(msg, callback.getSelectedFile().getFileName());
				builder.setMessage(msg);
				dialog = builder.create();
				break;
											
			case EXCEEDS_CLOUDBIN_QUOTA:
				dialog = getAlertBuilder(R.string.warning, R.string.err_exceeds_cloudbin_quota).create();
				break;
			case UNKNOWN_COMPANION:
				dialog = getAlertBuilder(R.string.warning, R.string.err_unknown_companion).create();
				break;
				
			case UNKNOWN_HTTP_CODE:
				// builder and msg were declared in the FILE_NOT_READY case; all switch cases share
				// one scope, so they are reassigned here.
				builder = getAlertBuilder(R.string.error, R.string.err_unknown_http_code);
				msg = getResources().getString(R.string.err_unknown_http_code);
				// For example, a code of 503 is formatted as 503, and a missing code is formatted
				// as -1.
				if (errCode == null) {
					LogWrapper.w("Did you forget to include the string code?");
					msg = String.format(msg, -1);
				} else {
					msg = String.format(msg, errCode);
				}
				builder.setMessage(msg);
				dialog = builder.create();
				break;

			// Any other type gets a title-only dialog with no message and no buttons.
			default:
				LogWrapper.w("Unhandled dialog type.");
				dialog = new AlertDialog.Builder(getActivity())
					.setIcon(AppUtils.getIcon())
					.setTitle(R.string.download)
					.create();
		}

		return dialog;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Only the download and preparing types act on cancel; every other type simply closes.
		switch (mType) {
			case _DOWNLOADING_FILE:
				LogWrapper.e("Download was canceled.");
				// The observer is told before the dialog is dismissed, so it can stop the
				// transfer.
				callback.onCancel();

				dialog.dismiss();
				break;

			case PREPARING:
				// Cancelling the preparing spinner removes the pending request from the shared
				// session.
				PocketCloudSession.getInstance().removeRequest();
				break;
		}

	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Every button ends in dismiss(); the switch only logs buttons other than positive and
		// negative.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
				break;

			default:
				LogWrapper.w("Unhandled button: " + which);
				break;
		}

		dismiss();
	}
}
