package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.MessageListAdapter;
import com.jalvivio.client.android.app.NoMessagesListAdapter;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.json.MessageJSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends Activity {
	public static final String USERNAME = "username";
	private String mUsername;
	private AsyncTask<?, ?, ?> mTask;
	private MessageListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use cached JalvivioAPI if we have a saved instance
		if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			// Restore the shared API object saved in onSaveInstanceState so a recreated activity
			// reuses the same session instead of a null static.
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}

		mUsername = getIntent().getExtras().getString(USERNAME);
		adapter = new MessageListAdapter(this);
		setupUI();
		// Only the initial load starts here; later reloads are chained from deleteMessagesTask
		// after a successful delete.
		if (mTask == null) {
			mTask = new getMessagesTask().execute(adapter);
		}

	}

	public void setupUI() {
		// Window features must be requested before setContentView, otherwise Android throws when
		// the layout is already installed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.messages);

		Button btn = (Button) findViewById(R.id.messages_back_btn);
		btn.setOnClickListener(new OnClickListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				Messages.this.finish();
			}
		});
		
		Button button = (Button) findViewById(R.id.accountbtn);
		button.setOnClickListener(new OnClickListener() {
	    	/* (non-Javadoc)
	    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	    	 */
    		@Override	
	    	public void onClick(View v) {
	    		// REORDER_TO_FRONT brings an existing instance of the target activity forward
	    		// rather than stacking a new one, so repeated taps do not grow the back stack.
	    		Messages.this.startActivity(new Intent(Messages.this, com.jalvivio.client.android.app.activity.Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	    	}
		});
		
		Button button1 = (Button) findViewById(R.id.locationbtn);
		button1.setOnClickListener(new OnClickListener() {
	    	/* (non-Javadoc)
	    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	    	 */
	    	@Override
	    	public void onClick(View v) {
	    		Messages.this.startActivity(new Intent(Messages.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

	    	}
		});
		
		Button button2 = (Button) findViewById(R.id.homebtn);
		button2.setOnClickListener(new OnClickListener() {
	    	/* (non-Javadoc)
	    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	    	 */
	    	@Override
	    	public void onClick(View v) {
	    		Messages.this.startActivity(new Intent(Messages.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

	    	}
		});
		
		// Bottom bar buttons are chosen by priority: third party SSO first, then the rewards
		// button, then either the Olo SSO button or the embedded browser button, never more than
		// one of these.
		Boolean isThirdpartySSOConfiguration = new Boolean(getResources().getBoolean(R.bool.is_third_party_sso_enabled));
		// Show the third party SSO button when is_third_party_sso_enabled is set in resources.
		if (isThirdpartySSOConfiguration){
			final Button thirdPartySsoButton = (Button) findViewById(R.id.btnThirdPartySso);
			thirdPartySsoButton.setVisibility(View.VISIBLE);
			thirdPartySsoButton.setOnClickListener(new OnClickListener() {	    	
		    	public void onClick(View v) {
		    		boolean isValidOloUrl = AppUtil.validateOloUrl(Messages.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled), 
		    				getResources().getString(R.string.third_party_sso_loggedin_url),getResources().getString(R.string.third_party_sso_non_loggedin_url),
		    				"null",getResources().getString(R.string.third_party_sso_client_id));
		    		
		    		if(isValidOloUrl){
				    		Intent intentToOloBrowser = new Intent(Messages.this,OloSSO.class);
				    		intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    		startActivity(intentToOloBrowser);
		    		 }
		    	}
			});}
		else{

		Button rew = (Button) findViewById(R.id.tgRewardYourself);
		boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled);
		if(isBottombarRewardsButtonEnabled){
			rew.setVisibility(View.VISIBLE);
			rew.setOnClickListener(new OnClickListener() {	    	
		    	public void onClick(View v) {
		    		Messages.this.startActivity(new Intent(Messages.this, RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));	
		    	}
			});
		}else{
			
			Button embeddedBrowserbtn = (Button) findViewById(R.id.embeddedbrowserbtn);

			Boolean isBrowserEnabled = getResources().getBoolean(R.bool.embedded_browser_enabled);
			Boolean isOloConfiguration = getResources().getBoolean(R.bool.is_olo_configuration_enabled);
			Button olossoButton= (Button) findViewById(R.id.olossobtn);
			if(!isOloConfiguration ) {
				
				if(isBrowserEnabled){
					embeddedBrowserbtn.setVisibility(View.VISIBLE);
					embeddedBrowserbtn.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							URLValidation urlValidator = new URLValidation(Messages.this);
							
							
							// With multi SSO configured, MultiSSO opens without the single URL
							// check; the embedded browser opens only when validateUrl passes.
							if(getResources().getBoolean(R.bool.is_multisso_configured)){
								Messages.this.startActivity(new Intent(Messages.this, MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));	
							}else{
								if(urlValidator.validateUrl()){
									Messages.this.startActivity(new Intent(Messages.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
								}
							}
						}});
					}
			}else{
				
				olossoButton.setVisibility(View.VISIBLE);
				olossoButton.setOnClickListener(new OnClickListener() {
					
				public void onClick(View v) {
		    		boolean isValidOloUrl = AppUtil.validateOloUrl(Messages.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), 
		    				getResources().getString(R.string.olo_loggedin_url),getResources().getString(R.string.olo_non_loggedin_url),
		    				getResources().getString(R.string.olo_redirect_uri),getResources().getString(R.string.olo_sso_client_id));
		    		
		    		if(isValidOloUrl){
		    		Intent intentToOloBrowser = new Intent(Messages.this,OloSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		 startActivity(intentToOloBrowser);
		    		 }
		    	}
			});	
		}
		}
		}
		
		
		
		Button button3 = (Button) findViewById(R.id.messages_delete_selected_btn);
		button3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// build list of marked messages
				List<Boolean> checkedList = adapter.getMessageCheckedList();
				// Holds message codes; index i of the checked list must line up with adapter item i.
				ArrayList<Long> messageCodes = new ArrayList<Long>();
				try {
					for (int i = 0; i < checkedList.size(); i++) {
						if (checkedList.get(i)) {
							messageCodes.add(((Message) adapter.getItem(i)).getCode());
						}
					}
				} catch (Exception e) {
					Log.e("Messages.deleteSelectedMessagesOnClickEvent", "Exception thrown: " + e.getMessage());
					Toast.makeText(Messages.this, "An unknown error occurred while deleting messages. Please try again.",
							Toast.LENGTH_LONG).show();
					return;
				}
				// asynchronously delete selected messages and update view upon successful
				// deletion
				mTask = new deleteMessagesTask().execute(messageCodes);
			}
		});

				
		// Display custom bottom bar buttons
		boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
		if (isBottombarButtonEnabled) {
			LinearLayout linearBottom = (LinearLayout) findViewById(R.id.bottombar);
			linearBottom.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// when a started activity closes with RESULT_OK
		if (resultCode == RESULT_OK) {
			// set JalvivioAPI to the one passed back to us
			AppUtil.sPxAPI = (JalvivioAPI) data.getExtras().getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore AppUtil.sPxAPI after the process is recreated;
		// JalvivioAPI must therefore stay Serializable.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait whenever the configuration changes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // keep portrait orientation
	}

	/**
	 * An AsyncTask used to load list of messages from API.
	 */
	private class getMessagesTask extends AsyncTask<MessageListAdapter, Void, Object> {
		private MessageListAdapter adapter;
		private ProgressDialog mProgressDialog;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// this runs on the UI thread
			super.onPreExecute();
			if (AppUtil.isConnected(Messages.this) == false) {
				AppUtil.notConnectedToast(Messages.this);
				// Cancelling here means doInBackground skips its work through isCancelled, and
				// onCancelled runs instead of onPostExecute, so mTask is cleared there.
				cancel(true); // Cancel the task if the device isn't connected
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Messages.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
				// The dialog cannot be dismissed by the user, so it stays until onPostExecute or
				// onCancelled dismisses it.
				mProgressDialog.setCancelable(false); // Not sure if we should allow them to cancel
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null; // Free it up
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		protected Object doInBackground(MessageListAdapter... params) {
			this.adapter = params[0];
			ArrayList<Message> msgList = new ArrayList<Message>();
			Object result = msgList;
			try {
				if (!isCancelled()) {
					// An empty "messages" array yields an empty list, which onPostExecute shows as
					// the single "no messages" row.
					JSONArray apiResponse = AppUtil.sPxAPI.getMyMessages(Messages.this, mUsername).getJSONArray("messages");
					for (int i = 0; i < apiResponse.length(); i++) {
						JSONObject messageObject = apiResponse.getJSONObject(i);
						msgList.add(MessageJSON.fromJSON(messageObject)); // json represents messages
					}
				}
			} catch (PxException pxe) {
				// Errors are returned rather than thrown so onPostExecute, on the UI thread, can
				// show them as a toast.
				return pxe;
			} catch (JSONException jsone) {
				return jsone;
			}
			// The adapter's data source is replaced in onPostExecute, on the UI thread, where the
			// view is also refreshed through notifyDataSetChanged.
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		protected void onPostExecute(Object result) {// Will be a list of messages if no error or an exception
			super.onPostExecute(result);
			// dismiss progress dialog
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null; // Set to null, don't let it exist around, waste memory
			}
			// Handle different results
			if (result instanceof PxException) {
				Toast.makeText(Messages.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
				return;
			} else if (result instanceof JSONException) {
				Toast.makeText(Messages.this, ((JSONException) result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
				return;
			} else {
				// Get the list.
				ListView lv = (ListView) findViewById(R.id.messages_list);
				// update the adapter's data source if we got a result.
				if (result instanceof List<?>) {
					adapter.setData((ArrayList<Message>) result);
				}
				// Anything that is not a non-empty list, including an empty result, falls back to
				// a one-row placeholder adapter.
				if (!(result instanceof List<?>) || result == null || ((List<Message>) result).size() <= 0) {
					NoMessagesListAdapter nmlAdapter = new NoMessagesListAdapter(Messages.this);
					ArrayList<String> list = new ArrayList<String>();
					list.add(Messages.this.getString(R.string.no_messages_to_display));
					nmlAdapter.setData(list);
					lv.setAdapter(nmlAdapter);
					nmlAdapter.notifyDataSetChanged();
				} else {
					// Attached only once there is data, so the placeholder adapter is swapped out
					// after a later successful load.
					lv.setAdapter(adapter); // Turn the data into a view
					adapter.notifyDataSetChanged();
				}
				mTask = null;
			}
		}

	}

	/**
	 * An AsyncTask used to delete selected messages.
	 */
	private class deleteMessagesTask extends AsyncTask<ArrayList<Long>, Void, Object> {

		private ProgressDialog mProgressDialog;
		private ArrayList<Long> messageCodes; // codes of messages to be deleted

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// this runs on the UI thread
			super.onPreExecute();
			if (AppUtil.isConnected(Messages.this) == false) {
				AppUtil.notConnectedToast(Messages.this);
				cancel(true); // Cancel the task if the device isn't connected
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Messages.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
				mProgressDialog.setCancelable(false); // Not sure if we should allow them to cancel
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null; // Free it up
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		protected Object doInBackground(ArrayList<Long>... params) {
			this.messageCodes = params[0];
			JSONObject apiResponse = null; // the deleteMessage API returns a JSONObject
			try {
				if (!isCancelled()) {
					// Deletes are sent one at a time and stop at the first non-success; messages
					// already deleted before that point stay deleted.
					for (Long msgCode : messageCodes) {
						apiResponse = AppUtil.sPxAPI.deleteMessage(Messages.this, mUsername, msgCode);
						if (apiResponse == null) {
							// A null response is turned into a PxException so it reaches the same
							// toast path as other API errors.
							throw new PxException("Null response returned", null);
						}
						// if the API didn't return a successful result on deleting a message,
						// return the reference to the err response to onPostExecute()
						if (!apiResponse.getString("result").equals("success")) {
							// The failing response itself is handed back so onPostExecute can log
							// it.
							return apiResponse;
						}
					}
					// True is the only value that makes onPostExecute reload the list.
					return true;
				}
			} catch (PxException pxe) {
				return pxe;
			} catch (JSONException jsone) {
				// JSON and other failures are wrapped in PxException, carrying the last response
				// text when one was received, so onPostExecute needs only one error branch.
				return new PxException(jsone.getMessage(), apiResponse == null ? null : apiResponse.toString());
			} catch (Exception e) {
				return new PxException(e.getMessage(), apiResponse == null ? null : apiResponse.toString());
			}
			// only reached when the task was cancelled
			Log.e("Messages.deleteMessageTask", "doInBackground method should not have executed this code path.");
			// Reached only when the task was cancelled before the loop ran.
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// dismiss progress dialog
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null; // Set to null, don't let it exist around, waste memory
			}
			// Handle different results
			if (result == null) {
				Log.e("Messages.deleteMessagesTask", "Result from deleteMessage request was null.");
				Toast.makeText(Messages.this, "An unknown error occurred while deleting messages. Please try again.",
						Toast.LENGTH_LONG).show();
				mTask = null;
				return;
			} else if (result instanceof Boolean && ((Boolean) result).booleanValue() == true) { // result should only be
																																					 // true if messages were
																																					 // deleted successfully
				// get new list of messages and update view
				mTask = new getMessagesTask().execute(adapter);
				return;
			} else if (result instanceof PxException) {
				Toast.makeText(Messages.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
				return;
			} else if (result instanceof JSONObject) {
				Log.e("Messages.deleteMessagesTask", "Result from deleteMessage request was unsuccessful.");
				Log.e("Messages.deleteMessagesTask", "result: " + result.toString());
				Toast.makeText(Messages.this, "An unknown error occurred while deleting messages. Please try again.",
						Toast.LENGTH_LONG).show();
				mTask = null;
			}
		}
	}
}
