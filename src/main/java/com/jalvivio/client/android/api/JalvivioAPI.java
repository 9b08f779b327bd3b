package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.database.CheckinShortCardNumber;
import com.jalvivio.client.android.database.Identity;
import com.jalvivio.client.android.database.MessageCode;
import com.jalvivio.client.android.util.TokenInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client contract for the loyalty and payment service. It is Serializable so an implementation can
 * be passed between Android components; implementations must keep any held state serializable.
 */
public interface JalvivioAPI extends Serializable {
	

	/**
	 * Sign into an existing account.
	 * 
	 * @param context
	 * @param username
	 * @param authentication fields.
	 * @return accountInformation
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInsufficientAuthInfoException 
	 * @throws PxInvalidInputsException 
	 */
	AccountInformation signIn(Context context, String username,
			GuestAuthenticationFields authFields) throws IOException,
			PxException, PxInvalidTokenException,
			PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;

	/**
	 * Sign into an existing account.
	 * 
	 * @param context
	 * @param username
	 * @param authFields
	 * @param rememberMe
	 * @return
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 * @throws PxInsufficientAuthInfoException
	 * @throws PxInvalidInputsException
	 */

	AccountInformation signIn(Context context, String username, GuestAuthenticationFields authFields,
			boolean rememberMe) throws IOException, PxException,
			PxInvalidTokenException, PxInvalidInputsException,
			PxInsufficientTokenScopeException, PxInsufficientAuthInfoException;

	/**
	 * Signs in for single sign-on and returns the token details, not account information. The
	 * scope string limits what the token may do; calls needing more raise
	 * PxInsufficientTokenScopeException.
	 */
	TokenInfo signInSSO(Context context, String username, GuestAuthenticationFields authFields,
			String clientId, String redirectUri, String scope) throws IOException, PxException,
			PxInvalidTokenException, PxInsufficientTokenScopeException,
			PxInsufficientAuthInfoException, PxInvalidInputsException;

	/**
	 * Takes the same inputs as signInSSO and also returns TokenInfo, not account information.
	 */
	TokenInfo generateAccessToken(Context context, String username, GuestAuthenticationFields authFields,
			String clientId, String redirectUri, String scope) throws IOException, PxException,
			PxInvalidTokenException, PxInsufficientTokenScopeException,
			PxInsufficientAuthInfoException, PxInvalidInputsException;


	/**
	 * Sign into an existing account with an existing card.
	 * 
	 * @param context
	 * @param savedCardCode
	 * @return AccountInformation
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInvalidTokenException 
	 * @throws IOException 
	 * @throws PxException 
	 */
	AccountInformation signInWithExistingCard(Context mContext,
			String savedCardCode) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;

	/*
	 * @param context
	 * 
	 * @param accountId
	 * 
	 * @return UserInformation
	 * 
	 * @throws IOException
	 * 
	 * @throws PxException
	 * 
	 * @throws PxInvalidTokenException
	 * 
	 */
	UserInformation getUserInformation(Context context, String accountId)
			throws IOException, PxException, PxInvalidTokenException;

	/**
	 * Takes no account id, so it works on the currently signed-in identity.
	 */
	AccountInformation getAccountInformation(
			Context context) throws IOException, PxException,
			PxInvalidTokenException;

	/**
	 * Get the enrollment configuration.
	 * 
	 * @param context
	 * @param clientAppCode
	 * @return enrollmentConfig
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 */

	EnrollmentConfig getEnrollmentConfig(Context context, String clientAppCode)
			throws IOException, PxException, PxInvalidTokenException;
	/** Create an account.
	 * @param context
	 * @param userFields
	 * @param accountFields
	 * @param tags
	 * @param paymentId
	 * @return accountId
	 * @throws IOException
	 * @throws PxException
	 * @throws PxUniquenessException
	 * @throws PxInvalidTokenException 
	 * @throws PxInvalidInputsException 
	 */
	String createAndRegister(Context context, UserFields userFields,
			AccountFields accountFields, List<String> tags,String paymentId) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Same as the five-argument createAndRegister, with rememberMe also passed through.
	 */
	String createAndRegister(Context context, UserFields userFields,
			AccountFields accountFields, List<String> tags,String paymentId, boolean rememberMe) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Unlike createAndRegister, takes no payment identifier.
	 */
	String register(Context context, UserFields userFields,
			AccountFields accountFields, List<String> tags) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Same as the four-argument register, with rememberMe also passed through.
	 */
	String register(Context context, UserFields userFields,
			AccountFields accountFields, List<String> tags, boolean rememberMe) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;
	   
	/** Create an account with an existing card.
			 * @param context
			 * @param userFields
			 * @param accountFields
			 * @param tags
			 * @param paymentId
			 * @return accountId
			 * @throws IOException
			 * @throws PxException
			 * @throws PxUniquenessException
			 * @throws PxInvalidTokenException 
			 * @throws PxInvalidInputsException 
			 */
			String createAndEdit(final Context context, UserFields userFields,
					AccountFields accountFields, List<String> tags,String paymentId) throws IOException,
					PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Takes the OAuth client id and redirect URI along with the username and email.
	 */
	ResetPasswordReply resetPassword(Context context, String username, String email,
			String clientId, String redirectUri) throws IOException, PxException, PxInvalidInputsException;


	/** Call to delete Message.
	 * @param context
	 * @param tenderId
	 * @param messageId
	 * @return deletemessage from server
	 * @throws PxException
	 */
	JSONObject deleteMessage(Context context, String tenderId, long messageId) throws PxException;
	

	/** Call to recharge using a saved credit card.
	 * @param context
	 * @param amount
	 * @param paymentMethod
	 * @return JSONObject
	 * @throws PxException
	 * @throws PxInvalidInputsException
	 */
	JSONObject savedrecharge(Context context,Double amount,PaymentMethod paymentMethod) throws PxException, PxInvalidInputsException;

	/**
	 * Dates are plain strings passed through; the format is whatever the service expects. The
	 * result is a raw string, not parsed.
	 */
	String rechargeHistory(Context context, String tenderId, String startDate, String endDate) throws PxException;
	
	/**
	 * Call to add saved card details.
	 * 
	 * @param context
	 * @param tenderId
	 * @param pin
	 * @param saveCardNumber
	 * @param paymentMethod
	 * @param address2
	 * @param isDefault
	 * @param isAutoRechargeDefault
	 * @param nickName
	 * @return Json from server
	 * @throws PxException
	 * @throws PxInvalidInputsException
	 */
	JSONObject addPaymentDetails(Context context, String tenderId, String pin,String saveCardNumber,PaymentMethod paymentMethod,Address2 address2,Boolean isDefault,Boolean isAutoRechargeDefault,String nickName) throws PxException, PxInvalidInputsException;
	
	/**
	 * Call to get transaction history.
	 * 
	 * @param context
	 * @param mTenderId
	 * @return transaction history
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 * @throws JSONException
	 * @throws IOException
	 */
	TransactionHistory getTransactionHistory(Context context, String mTenderId)
			throws IOException, PxException, PxInvalidTokenException,
			PxInsufficientTokenScopeException, JSONException;

	/**
	 * Call to get saved messages.
	 * 
	 * @param context
	 * @param tenderId
	 * @return jsonobjresult
	 * @throws PxException
	 */
	JSONObject getMyMessages(Context context, String tenderId)
			throws PxException;

	/**
	 * Call to initiate the recharge.
	 * 
	 * @param context
	 * @param totalAmount
	 * @return result
	 * @throws PxException
	 * @throws PxInvalidInputsException
	 */
	JSONObject recharge(Context context, Double totalAmount,
			PaymentMethod paymentMethod, Address2 address2) throws PxException, PxInvalidInputsException;

	/**
	 * Get the saved messages.
	 * 
	 * @param context
	 * @return messageCodeList
	 */
	List<MessageCode> getAllMessages(Context context);

	/**
	 * Returns the sale configuration as a Program for the given account.
	 */
	Program getSaleConfigForAccount(Context context, String accountId)
			throws IOException, PxException, PxInvalidTokenException,
			PxInsufficientTokenScopeException, JSONException;

	/**
	 * Set message as read.
	 * 
	 * @param context
	 * @param iMesageId 
	 *            .
	 */
	void setMessageAsRead(Context context, String iMesageId);
	
	/**
	 * Call to delete the message with the given id.
	 * 
	 * @param context
	 * @param iMessageId 
	 *            .
	 */
	void deleteMessage(Context context, String iMessageId);

	/**
	 * Get the number of unread messages.
	 * 
	 * @param context
	 * @return
	 */
	int getUnreadMessageCount(Context context);
	/**
	 * These take no Context, so they work on state held by the implementation rather than on
	 * stored preferences.
	 */
	void updateTokenInfo();
	TokenInfo getTokenInfo();
	String returnAccountStatus();
	/**
	 * Same method name as updateMessages elsewhere; mStatus is an int whose values are not defined
	 * here.
	 */
	void updateMessages(final Context context,String tenderId,int mStatus);
	
	
	/**
	 * Call to send Verification email.
	 * @param context : Context for preference access
	 * @param email: Email id to which the verification has to be sent 
	 * @throws PxException
	 * @throws PxInvalidTokenException 
	 * @throws IOException 
	 */
	String sendVerificationEmail(Context context, String email) throws IOException, PxException, PxInvalidTokenException;
	
	/**
	 * Call to get transaction details.
	 * @param context : Context for preference access
	 * @param accountId : AccountID of user
	 * @param checkId
	 * @throws PxException
	 * @throws IOException 
	 */
	Check getOpenCheckDetails(Context context,String accountId,String checkId) throws IOException, PxException;	
	
	/**
	 * Call to get transaction details.
	 * @param context : Context for preference access
	 * @param checkId
	 * @throws PxException
	 * @throws IOException 
	 */
	Check getClosedCheckDetails(Context context,String checkId) throws IOException, PxException;

	/**
	 * Returns the raw JSON reply rather than a typed object.
	 */
	JSONObject requestEmailReceipt(Context context, String accountId, String checkId, String email)
			throws IOException, PxException, PxInvalidTokenException;

	/**
	 * Primitive int and double, so null cannot be passed; walletCode selects which reward balance
	 * to apply.
	 */
	JSONObject applyRewardsToCheck(Context context, String accountId, String checkId, int walletCode,
			double amount) throws IOException, PxException;

	/**
	 * Radius and maxResults are boxed and may be null; the coordinates are primitives and must
	 * always be given.
	 */
	List<Store> nearbyLocations(Context context,double mCurrentLatitude,
			double mCurrentLongitude,Double Radius ,Integer maxResults , String paymentId) throws IOException, PxException;
	/**
	 * Throws only PxException, not IOException, unlike nearbyLocations.
	 */
	List<Store> getFavStores(Context context,String paymentid) throws PxException;
	
	/**
	 * API call to get the favorite Store.
	 *
	 */
	Store getFavoriteStore(Context context, double latitude , double longitude, String postalCode) throws IOException, PxException;
	
	/**
	 * Call to get all the stores based on the applied filters.
	 *
	 */
	List<Store> locationsForStateProvinceList(Context context, double latitude , double longitude, Integer Stateprovkey,String CountryISOcode,String Tender_Id) throws IOException, PxException;
	
	/**
	 * Call to get all the stores based on the applied filters.
	 * @throws PxException 
	 *
	 */
	List<Store> getStoresByStoreGroup(Context context,String mTenderId) throws PxException;
	
	/**
	 * Call to get all the stores based on the applied filters.
	 *
	 */
	List<Store> nearbyLocationsForPostalCode(Context context,String postalCode,Double radius,Integer maxResults,String mTenderId) throws IOException, PxException;
	
	
	/**
	 * Call to get all the stores based on the applied filters.
	 *
	 */
	
	List<Store> locationsForStateProvince(Context context,Integer Stateprovkey,String CountryISOcode,String Tender_Id) throws IOException, PxException;
	
	
	/**
	 * API call to Submit Survey.
	 *
	 */
	
	JSONObject submitSurvey(Context context,String surveyId, List<SurveyAnswers> surveyAnswers) throws PxException, Exception;

	
	
	/**
	 * API call to get the survey details.
	 *
	 */
	
	SurveyDetails getSurveyDetails(Context context,String surveyId) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException;
	
	
	/**
	 * Returns the raw JSON reply for the signed-in context.
	 */
	JSONObject referral(Context context)  throws PxException, PxInvalidInputsException;

	/**
	 * Also takes the list of friends' email addresses and a code to share.
	 */
	JSONObject addreferral(Context context,String emailId,List<String> friendsEmails,String message, String codeToShare) throws PxException, PxInvalidInputsException;
	
	/**
	 * Takes no Context, so the answer comes from the implementation's own state.
	 */
	boolean isSignedIn();
	
	
	/*
	 * Get account information from FTG flow
	 *  @param access_token
		 * @param ClientAppCode
		 * @return accountInformation
		 *
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 */
	
	AccountInformation getAccountInformationFTG(Context context, String access_token, String ClientAppCode) throws IOException, 
	PxException,PxInvalidTokenException; 
	
	/**
	 * Takes no account information, unlike updateIdentity.
	 */
	void updateDefaultIdentity(Context context);
	
	/**
	 * Method to disable the auto recharge
	 * @param context
	 * @param pin
	 * @return 
	 * @throws PxException
	 */
	JSONObject autoRechargeDisable(Context context,Boolean pin)  throws PxException;
	
	/**
	 * Method to enable the auto recharge
	 * @param context
	 * @param minThreshold
	 * @param rechargeAmout
	 * @param paymentMethod
	 * @param address
	 * @return
	 * @throws PxException
	 */
	JSONObject autoRechargeEnabled(Context context, Double minThreshold,Double rechargeAmout,PaymentMethod paymentMethod,Address address)  throws PxException;
	
	/**
	 * Declares the full set of auth and input exceptions, like signIn.
	 */
	List<NeedSomethingItems> getOrderItems(Context context,String tenderId,String ClientAppCode, String DefaultLocationId) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;
	
	/**
	 * Method to get the saved cards
	 * @param context
	 * @return saved cards
	 */
	List<String> getSavedCards(Context context);
	
	/**
	 * Saved credit card details
	 * @param context
	 * @return
	 * @throws PxException
	 * @throws IOException
	 * @throws PxInvalidTokenException
	 */
	SavedCreditCardResponsePaymentMethod getsavecarddetails(Context context)  throws IOException, PxException, PxInvalidTokenException;
	
	/**
	 * Execute sale for account.
	 * 
	 * @param context 
	 * @param accountId
	 * @param item
	 * @param quantity
	 * @param amount
	 * @param index of the card to save
	 * @return
	 * @throws IOException 
	 * @throws PxException 
	 * @throws PxInvalidTokenException 
	 * @throws PxInsufficientTokenScopeException 
	 * @throws JSONException 
	 */
	JSONObject executeSaleForAccount (Context context, String accountId,
			RewardItemConfig item, int quantity, int amount,int index,String contactMethod,Contact contact,Address address) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException; 


	/**
	 * Get default card number.
	 *
	 * @param context
	 * @return
	 */
	String getDefaultCardNumber(Context context);
	
	/**
	 * Get the card number.
	 *
	 * @return
	 */
	String getCardNumber();
	
	/**
	 * Used to get the access token for sso
	 */
	String ssoAccessToken(Context context,String username, String password,String grantype) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	
	/**
	 * Used to get the Olo SSO access token
	 */
	String oloSSOAccessToken(Context context, String mJalvivioToken, String mClientID,String mTenderID,String mJalvivioMerchantID) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	
	/**
	 * An audit reason travels with the edit. Declares scope and token exceptions.
	 */
	void editExternalAccounts(Context context, String accountId,
			String auditReason, List<ExternalAccount> accounts)
			throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException;

	/**
	 * Returns an Identity from the local database package.
	 */
	Identity getTokenIfNull(Context context);
	
	/**
	 * locationId scopes the open check to one store.
	 */
	CheckWithRewards getOpenCheckWithAvailableRewards(Context context, String accountId, String locationId) throws IOException, PxException;

	/**
	 * API call for submitting the items of the open check
	 * @param context
	 * @param accountId
	 * @param checkId
	 * @param locationId
	 * @param jArrayOfItems
	 * @return JSONObject
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 * @throws PxInsufficientAuthInfoException
	 * @throws PxInvalidInputsException
	 */
	JSONObject submitItems(Context context, String accountId,String checkId,String locationId,JSONArray jArrayOfItems) throws IOException, PxException, PxInvalidTokenException, 
			PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;

	/**
	 * Returns a String directly and declares no exceptions.
	 */
	String getShortCardNumberForLocation(Context context,final String paymentIdentifier);

	/**
	 * Declares a bare Exception, so callers must catch broadly.
	 */
	JSONObject requestAuthGrant(Context context, String clientId,
			String redirect_uri) throws PxException, Exception;
	
	/**
	 * Call to get Payment config details.
	 * @param context 
	 * @param paymentIdentifier
	 * @return
	 * @throws PxException
	 */
	PaymentConfig getPaymentConfig(Context context, String paymentIdentifier)  throws PxException;
	
	/**
	 * Get the available/saved cards
	 * */
	
	List<SavedCreditCardResponsePaymentMethod> getSavedCardDetails(Context context) throws IOException, PxException, PxInvalidTokenException;

	/**
	 * Call to request for transfer balance from one account to other.
	 * @param context
	 * @param mFromCardNumber
	 * @param mtoCardNumber
	 * @return JSONObjetc
	 * @throws PxException 
	 * @throws IOException 
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInvalidTokenException 
	 */
	JSONObject transferBalances(Context context,String mFromCardNumber,String mtoCardNumber)
			throws JSONException, PxException, IOException,
			PxInsufficientTokenScopeException, PxInvalidTokenException;

	/**
	 * Unlike register, takes no rememberMe flag.
	 */
	String editAccount(Context iContext, UserFields iFields, AccountFields iAccoField, List<String> TagsEdit) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Takes an AccountInformation, unlike updateDefaultIdentity.
	 */
	void updateIdentity(Context context, AccountInformation info);
	
	/**
	 * Takes no Context, so the value comes from the implementation's own state.
	 */
	String getLastRegCardnumber();

	/**
	 * Asks whether any card is saved; isCardSaved asks about one saved card code.
	 */
	boolean hasSavedCard(Context context);

	boolean isCardSaved(Context context, String mSavedCardCode);
	
	/**
	 * Tip and invoice total are boxed Doubles, so null can reach the implementation.
	 */
	JSONObject payCheck(Context context, String oloCardNumberNumber,
			String checkID, String locationID, PaymentMethod paymentMethod,
			Double tipAmount, Double InvoiceTotal) throws PxException,
			PxInvalidInputsException;
	
	JSONObject deleteSavedCreditCard(Context mContext, String mTenderId,
			String cardCode) throws PxException;
	
	/**
	 * Removes every stored identity; deleteIdentity takes no id.
	 */
	void deleteAllIdenties(Context context);
	
	void deleteIdentity(Context context);
	
	/**
	* Used to check the tier status flag. 
	*/
	boolean getTierStatus(Context context);
	
	/**
	 * Returns the raw JSON reply.
	 */
	JSONObject getCompletedOrders(Context mContext) throws IOException,
			PxException;
	
	/**
	 * May throw PxAlreadyCheckedInException when a check-in already exists.
	 */
	CheckinReply storeCheckIn(Context context, Store store)
			throws IOException, PxException, PxAlreadyCheckedInException,PxInvalidTokenException;
	
	/**
	 * Returns a primitive int, so there is no null for a missing default.
	 */
	int getDefaultCardIndex(Context context);
	
	/**
	 * Without a card number; the overload below takes one.
	 */
	CheckinShortCardNumber getOneCheckinCode(Context context);

	CheckinShortCardNumber getOneCheckinCode(Context context,
			String iCardNumber);
	
	/**
	 * Removes the check-in code stored for the given card number.
	 */
	void deleteCheckinCode(Context context, String icardnumber);

	/**
	 * Same signature and exceptions as storeCheckIn.
	 */
	CheckinReply checkIn(Context mContext, Store newStore) throws IOException,
			PxException, PxAlreadyCheckedInException, PxInvalidTokenException;
	
	/**
	 * Returns the region definitions in one typed object.
	 */
	RegionDefinitions getRegionDefinitions(Context context) throws IOException,
			PxException, PxInvalidTokenException;
	
	/**
	 * eventType is a free string passed through; its accepted values are not defined here.
	 */
	String regionEvent(Context context, String merchantIdentifier,
			Coordinates coordinates, String eventType, Region region,
			String paymentIdentifier) throws IOException, PxException,
			PxInsufficientTokenScopeException, PxInvalidTokenException;
}
