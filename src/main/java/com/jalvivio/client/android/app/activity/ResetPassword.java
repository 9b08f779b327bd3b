/*
 * Lets a user ask the server to reset a password by filling in exactly one identifier: a username
 * or email, a printed card number, or an email address. onCreate adds the layout to the inherited
 * drawer frame, prefills fields from intent extras and calls initialUISetup, which wires the
 * keyboard-driven bottom bar and the submit button. A submit with exactly one filled visible field
 * starts ResetPasswordTask, and its onPostExecute either shows a toast or opens a dialog with the
 * hint question. That dialog then runs the task again with the answer. The shared API object lives
 * in AppUtil.sPxAPI and is saved and restored with the instance state.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.ResetPasswordReply;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * titleTextView, frameLayout and currentPosition are not declared here, so they come from
 * DrawerActivity.
 */
public class ResetPassword extends DrawerActivity
{
    EditText emailAddressEdittext;
	EditText usernameTitleResetPasswordLabelEdittext;
	/**
	 * Holds the task started by the submit button. While it is non-null, further clicks are
	 * ignored. It is cleared in onCancelled and in every onPostExecute branch except the
	 * null-result one.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Set on each submit click and read again by openAlertDialog, so the hint-answer request
	 * resends the same identifiers.
	 */
	String username = null;
	String printedCardNumber = null;
	String emailAddress = null;
    /**
     * Set only when the first email field is blank and the second one has text.
     */
    String emailAddress1 = null;

	TextView usernameOrLabel;
	TextView emailAsUsernameTitleResetPasswordLabel;
	
	boolean isSignedIn;
	
	LinearLayout llEmailAndPcn;
    LinearLayout llUsernameAndEmail;
    
    CharSequence getPasswordHintQuest = null;
    
    /**
     * Stops the layout listener from adding the bottom bar on every layout pass. bottombarLayout
     * sets it back to false so the bar is added again once the keyboard hides.
     */
    private boolean bottomBarAdded = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		// Restores PxAPI object from the saved state.
        if (null != savedInstanceState &&
                savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA))
        {
            // Without this, a recreated activity would have no API object, so the signed-in checks
            // and resetPassword would see null.
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
		
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then inserted at index 0 of the inherited frame layout.
		View contentView = inflater.inflate(R.layout.reset_password, null,
				false);

		titleTextView.setText(getResources()
				.getString(R.string.reset_password_title));		
					
		frameLayout.addView(contentView, 0);
		
		// Must run after the content view is added, because it looks up views from that layout
		// with findViewById.
		initialUISetup();
		
		Bundle extras = getIntent().getExtras();
		// The "username" and "cardnumber" extras prefill their fields. Other extras are ignored.
		if(extras != null){
		    if(extras.containsKey("username")) {
	            EditText usernameText =  (EditText)findViewById(R.id.username_title_reset_password_label_edittext);
	            usernameText.setText(extras.getString("username"));
	        }
	        
	        if(extras.containsKey("cardnumber")) {
	            EditText cardNumberText =  (EditText)findViewById(R.id.printed_card_number_title_label_edittext);
                cardNumberText.setText(extras.getString("cardnumber"));
	        }
		}
	}
	
	@Override
    protected void onResume()
    {
        // Set before super.onResume() so the parent already sees -1 when it resumes.
        currentPosition = -1;
        super.onResume();
        
    }
	
	/**
	 * Runs when the listener decides the keyboard is shown. It acts only for a signed-out user.
	 */
	private void bottombarLayout()
    {
	    isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        
        if(!isSignedIn)
        {
        bottomBarAdded=false;         
        LinearLayout parent = (LinearLayout) findViewById(R.id.reset_password);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the R.id.bottombar container itself, so
        // removeView detaches that container from the reset_password layout.
        View child_Layout = inflater.inflate(R.layout.bottombar,(ViewGroup) findViewById(R.id.bottombar), true);
        parent.removeView(child_Layout);
        }
	}
	
	
	public  void initialUISetup()
	{   
	    llUsernameAndEmail = (LinearLayout)findViewById(R.id.llUsernameAndEmail);
        llEmailAndPcn = (LinearLayout)findViewById(R.id.llEmailAndPcn);
        
        emailAsUsernameTitleResetPasswordLabel = (TextView)findViewById(R.id.username_title_reset_password_label);
        usernameTitleResetPasswordLabelEdittext = (EditText)findViewById(R.id.username_title_reset_password_label_edittext);
	    
        usernameOrLabel = (TextView)findViewById(R.id.username_or_label);
        
        emailAddressEdittext = (EditText)findViewById(R.id.email_address_edittext);
	    
        // In email-as-username mode, the card-number group, the "or" label and the separate email
        // field are hidden, leaving one field labelled for email.
        if(getResources().getBoolean(R.bool.is_email_as_username_enabled)) {
            llEmailAndPcn.setVisibility(View.GONE);
            emailAsUsernameTitleResetPasswordLabel.setText(getResources().getString(R.string.email_as_username_title_reset_password_label));
            usernameTitleResetPasswordLabelEdittext.setHint("Email Address");
            
            usernameOrLabel.setVisibility(View.GONE);
            emailAddressEdittext.setVisibility(View.GONE);
        }
    
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		// The listener below fires on every layout pass of this view.
		final LinearLayout view = (LinearLayout) findViewById(R.id.reset_password);
		
		// Treats a large height difference as the soft keyboard being shown
		view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout(){
					// Example: root height 1920 and view height 1100 give a diff of 820, which is
					// above 640 (1920/3), so the keyboard counts as shown. A view height of 1700
					// gives 220, which takes the else branch.
					int heightDiff = view.getRootView().getHeight() - view.getHeight();
					if (heightDiff > view.getRootView().getHeight() / 3){
						bottombarLayout();
					} else {
					    isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
						// Adds the bottom bar once per keyboard-hidden phase, and only when the
						// boolean resource enables the button.
						if(!isSignedIn && bottomBarAdded==false){
						    bottomBarAdded=true;
						    boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
	                        if(isBottombarButtonEnabled) {
	                            AppUtil.tab_UI(ResetPassword.this, "4", R.id.reset_password);
	                        }
						}
					}
				}
			});
 
		
		Button btn = (Button)findViewById(R.id.submit_reset_password_button);
		btn.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0)
			{          		
			    EditText et = (EditText) 
				findViewById(R.id.username_title_reset_password_label_edittext);
			    // This field holds either a username or an email, depending on email-as-username
			    // mode.
			    username = et.getText().toString().trim();
			    
				EditText et1 = (EditText) 
				findViewById(R.id.printed_card_number_title_label_edittext);
				printedCardNumber = et1.getText().toString().trim();
				
				EditText et2 = (EditText) 
                findViewById(R.id.email_address_edittext);
				
				// Reset on every click. The first email field wins over email_address1_edittext,
				// and the value stays null when both are blank.
				emailAddress = null;
				if (et2.getText().toString().trim().length()>0) {
				    emailAddress = et2.getText().toString().trim();
                } else {
				    EditText et3 = (EditText) 
	                findViewById(R.id.email_address1_edittext);
				    if (et3.getText().toString().trim().length()>0) {
				        emailAddress = et3.getText().toString().trim();
				        emailAddress1 = et3.getText().toString().trim();
                    }
                }
				
				// Example: username and card number both filled gives 2, which shows the first
				// toast. Only the card number filled gives 1, which starts the task. Nothing
				// filled gives 0, which shows the last toast.
				int edittext_count = getAllEditTextValues();
				if(edittext_count > 1)
                {
				    
				    Toast.makeText(ResetPassword.this, "Unable to submit your information. Please do not fill in more than one field on this page.", Toast.LENGTH_LONG).show();
                }
				else if(edittext_count == 1)
                {
				    if (mTask == null)
				    {
				        // The hint answer is null on a first attempt. It is supplied later through
				        // openAlertDialog.
				        mTask = new ResetPasswordTask(printedCardNumber, username, emailAddress, null).execute();
				    }
                }
				else
                {
				    Toast.makeText(ResetPassword.this, "Unable to submit your information. Please fill in a maximum of one field on this page.", Toast.LENGTH_LONG).show();
                }
			}
		});
		applyGenericImage();
	}
	
	 /**
     * Method to apply generic image to element in the screen
    */
	private void applyGenericImage()
	 {
		 Resources res = getResources();
		 // getIdentifier returns 0 when no drawable has that name, and getDrawable(0) throws
		 // NotFoundException. The button then keeps its layout background.
		 Boolean fileExist = true;
		 Drawable img = null;
		 Button btnreset = (Button)findViewById(R.id.submit_reset_password_button);
		 try{
			 img = res.getDrawable(res.getIdentifier("generic_button_image", "drawable",
					 getPackageName()));
		 }catch(Resources.NotFoundException e){
			 fileExist = false;
		 }
		 if(fileExist)
			 btnreset.setBackgroundDrawable(img); 
	 }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Paired with the restore in onCreate under the same key.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  // keep the activity in portrait orientation
	  super.onConfigurationChanged(newConfig);	  
	  // Runs after any configuration change and asks for portrait again.
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
	@Override
    public void onBackPressed ()
    {
		super.onBackPressed();
    }
	
	/*
	 * Counts the filled-in EditText fields in the visible groups
	 */
	private int getAllEditTextValues(){
	    // Counts only EditTexts that sit directly inside VISIBLE LinearLayout children of
	    // linear_reset_password. Fields in GONE groups, such as llEmailAndPcn in email-as-username
	    // mode, or nested deeper, are not counted. Whitespace-only text counts as empty.
	    ViewGroup group =(ViewGroup)findViewById(R.id.linear_reset_password);
	    int count = group.getChildCount();
	    int edit_count = 0;
	    
	    for (int i=0; i<count; i++)
	    {
	        View view = group.getChildAt(i);
	        if (view instanceof LinearLayout && view.getVisibility() == View.VISIBLE) 
	        {
	            ViewGroup usernameAndEmailGroup = (ViewGroup)view;
	            int innerCount = usernameAndEmailGroup.getChildCount();
	            for (int j=0; j<innerCount; j++)
	            {
	                View innerView = usernameAndEmailGroup.getChildAt(j);
	                if (innerView instanceof EditText) 
	                {
	                    if(((EditText) innerView).getText().toString().trim().length() > 0) 
                        {
	                        edit_count++;
                        }
                    }
                }
            }
        }
	    return edit_count;
	}
	
	private void openAlertDialog(CharSequence message)
    {
	    // Shows the server's hint question in a titleless dialog whose submit button sends the
	    // answer.
	    final Dialog dialog = new Dialog(ResetPassword.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reset_password_hint_dialog);
        TextView txtView = (TextView) dialog.findViewById(R.id.dialog_password_hint_question);
        txtView.setText(message);
        dialog.show();
        Button btn = (Button)dialog.findViewById(R.id.dialog_submit_button);
      
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                EditText et = (EditText) dialog.findViewById(R.id.dialog_password_hint_answer);
                // Sends the stored identifiers plus the trimmed answer. This task is not stored in
                // mTask, so the mTask guard does not cover it.
                new ResetPasswordTask(printedCardNumber, username, emailAddress, 
                         et.getText().toString().trim()).execute();
            }
        });
    }
	
	/**
	 * Calls resetPassword off the UI thread. It returns either the reply or the caught exception
	 * as an Object, and onPostExecute branches on its type.
	 */
	private class ResetPasswordTask extends AsyncTask<Void, Void, Object>
	{
			
		private final String mPrintedCardNumber;
		private final String mUsername;
		private final String mPasswordHintAnswer;
		private final String mEmail;
		private ProgressDialog mProgressDialog;
	
		public ResetPasswordTask(String printedCardNumber, String username, String email,
                String passwordHintAnswer)
		{
		    
			super();
			mPrintedCardNumber = printedCardNumber;
			mUsername = username;
			mPasswordHintAnswer = passwordHintAnswer;
			mEmail = email;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Check Connectivity
			if(!AppUtil.isConnected(ResetPassword.this))
			{
				AppUtil.notConnectedToast(ResetPassword.this);
				// When offline, a toast is shown and the task cancelled. onCancelled then clears
				// mTask so the user can submit again.
				cancel(true);
			}
			else
			{
				// creating progressDialog
				mProgressDialog = AppUtil.showProgressDialog(ResetPassword.this, R.string.loading_title_label, R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// The progress dialog is null when the task was cancelled in onPreExecute before one
			// was created.
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}
		
		@Override
		protected Object doInBackground(Void... params)
		{
			// Stays null if the task was cancelled before the API call.
			Object o = null;
			try
			{
				if(!isCancelled())
				{
					o = AppUtil.sPxAPI.resetPassword(ResetPassword.this, mPrintedCardNumber,
                            mUsername, mEmail, mPasswordHintAnswer);
				}
			}
			catch(IOException e)
			{
				o = e;
				// String.valueOf turns a null exception message into the text "null".
				Log.e(toString(), String.valueOf(e.getMessage()));
			}
			catch(PxException e)
			{
				o = e;
				Log.e(toString(), e.getMessage());
			}
			catch(PxInvalidInputsException e) {
	             o = e;
	             Log.e(toString(), e.getMessage());	             
	        }
			return o;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			CharSequence message;
			// A null result is only logged, and mTask keeps its value.
			if(result == null)
			{
				Log.e("ResetPassword.ResetPasswordTask", "Null was passed into onPostExecute event");
			}
			else if(result instanceof IOException)
			{
				message = ((IOException)result).getMessage();
				Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
				mTask = null;
			}
			else if(result instanceof PxException)
			{				
				message = ((PxException)result).getMessage();
				JSONObject reader = null;
				try {		    
				    reader = new JSONObject(((PxException) result).getResponse());
                } catch (JSONException e) {                    
                    e.printStackTrace();
                }
				CharSequence pxs_error = message.toString();
				// With a colon, the first token is skipped and the second shown. For example,
				// "A:B:C" shows "B".
				if(pxs_error.toString().contains(":")){
				    StringTokenizer err_tokens = new StringTokenizer(pxs_error.toString(), ":");
			        err_tokens.nextToken();
			        CharSequence error_Message = err_tokens.nextToken();
			        Toast.makeText(ResetPassword.this, error_Message, Toast.LENGTH_LONG).show();
				}else{
				    // A message without a colon is the password hint question
	                openAlertDialog(pxs_error);				 
				}
				mTask = null;
			}
			// Prompting errors to the user if errors occurred 
			else if(result instanceof PxInvalidInputsException){
			    message = ((PxInvalidInputsException) result).getMessage();
                Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
				mTask = null;
			}		
			
			else
			{
				// Success: the default resource text is shown, unless a ResetPasswordReply carries
				// a non-null email, in which case that address is named.
				message = getString(R.string.successful_password_reset);
				if(result instanceof ResetPasswordReply)
				{
					String email = ((ResetPasswordReply) result).getEmail();
					if(email != null)
					{
						message = "Your username and temporary password was sent to " + email;
					}
				}
				Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
				mTask = null;
			}
		}
	}	
}
