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
	 * @param cardTemplateCode
	 * @param authentication fields.
	 * @return accountInformation
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInsufficientAuthInfoException 
	 * @throws PxInvalidInputsException 
	 */
	AccountInformation signIn(Context context, String cardTemplateCode,
			GuestAuthenticationFields authFields) throws IOException,
			PxException, PxInvalidTokenException,
			PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;

	/**
	 * Sign into an existing account.
	 * 
	 * @param context
	 * @param cardTemplateCode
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

	AccountInformation signIn(Context context, String cardTemplateCode, GuestAuthenticationFields authFields,
			boolean rememberMe) throws IOException, PxException,
			PxInvalidTokenException, PxInvalidInputsException,
			PxInsufficientTokenScopeException, PxInsufficientAuthInfoException;

	/**
	 * Signs in for single sign-on and returns the token details, not account information. The
	 * scope string limits what the token may do; calls needing more raise
	 * PxInsufficientTokenScopeException.
	 */
	TokenInfo signInSSO(Context context, String cardTemplateCode, GuestAuthenticationFields authFields,
			String clientId, String clientSecret, String scope) throws IOException, PxException,
			PxInvalidTokenException, PxInsufficientTokenScopeException,
			PxInsufficientAuthInfoException, PxInvalidInputsException;

	/**
	 * Takes the same inputs as signInSSO and also returns TokenInfo, not account information.
	 */
	TokenInfo generateAccessToken(Context context, String cardTemplateCode, GuestAuthenticationFields authFields,
			String clientId, String clientSecret, String scope) throws IOException, PxException,
			PxInvalidTokenException, PxInsufficientTokenScopeException,
			PxInsufficientAuthInfoException, PxInvalidInputsException;


	/**
	 * Sign into an existing account with an existing card.
	 * 
	 * @param context
	 * @param printedCardNumber
	 * @return AccountInformation
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInvalidTokenException 
	 * @throws IOException 
	 * @throws PxException 
	 */
	AccountInformation signInWithExistingCard(Context mContext,
			String printedCardNumber) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;

	/*
	 * @param context
	 * 
	 * @param username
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
	UserInformation getUserInformation(Context context, String username)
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
	 * @param cardTemplateCode
	 * @return enrollmentConfig
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 */

	EnrollmentConfig getEnrollmentConfig(Context context, String cardTemplateCode)
			throws IOException, PxException, PxInvalidTokenException;
	/** Create an account.
	 * @param context
	 * @param userFields
	 * @param accountFields
	 * @param uniqueFields
	 * @param cardTemplateCode
	 * @return cardNumber
	 * @throws IOException
	 * @throws PxException
	 * @throws PxUniquenessException
	 * @throws PxInvalidTokenException 
	 * @throws PxInvalidInputsException 
	 */
	String createAndRegister(Context context, UserFields userFields,
			AccountFields accountFields, List<String> uniqueFields,String cardTemplateCode) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Same as the five-argument createAndRegister, with rememberMe also passed through.
	 */
	String createAndRegister(Context context, UserFields userFields,
			AccountFields accountFields, List<String> uniqueFields,String cardTemplateCode, boolean rememberMe) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Unlike createAndRegister, takes no card template code.
	 */
	String register(Context context, UserFields userFields,
			AccountFields accountFields, List<String> uniqueFields) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Same as the four-argument register, with rememberMe also passed through.
	 */
	String register(Context context, UserFields userFields,
			AccountFields accountFields, List<String> uniqueFields, boolean rememberMe) throws IOException,
			PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;
	   
	/** Create an account with an existing card.
			 * @param context
			 * @param userFields
			 * @param accountFields
			 * @param uniqueFields
			 * @param cardTemplateCode
			 * @return cardNumber
			 * @throws IOException
			 * @throws PxException
			 * @throws PxUniquenessException
			 * @throws PxInvalidTokenException 
			 * @throws PxInvalidInputsException 
			 */
			String createAndEdit(final Context context, UserFields userFields,
					AccountFields accountFields, List<String> uniqueFields,String cardTemplateCode) throws IOException,
					PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Takes the printed card number, username and email (only the first one given is sent)
	 * along with the password hint answer.
	 */
	ResetPasswordReply resetPassword(Context context, String printedCardNumber, String username,
			String email, String passwordHintAnswer) throws IOException, PxException, PxInvalidInputsException;


	/** Call to delete Message.
	 * @param context
	 * @param username
	 * @param messageCode
	 * @return deletemessage from server
	 * @throws PxException
	 */
	JSONObject deleteMessage(Context context, String username, long messageCode) throws PxException;
	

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
	 * Formats the latest recharge as one line of text, using the failure or success label and
	 * the dollar sign given. Returns null when there is no recharge to show.
	 */
	String rechargeHistory(Context context, String failureLabel, String successLabel, String dollarSign) throws PxException;
	
	/**
	 * Call to add saved card details.
	 * 
	 * @param context
	 * @param methodType
	 * @param lastFour
	 * @param savedCardCode
	 * @param paymentMethod
	 * @param address
	 * @param isAutoRechargeDefault
	 * @param isPayByMobileDefault
	 * @param nickName
	 * @return Json from server
	 * @throws PxException
	 * @throws PxInvalidInputsException
	 */
	JSONObject addPaymentDetails(Context context, String methodType, String lastFour,String savedCardCode,PaymentMethod paymentMethod,Address2 address,Boolean isAutoRechargeDefault,Boolean isPayByMobileDefault,String nickName) throws PxException, PxInvalidInputsException;
	
	/**
	 * Call to get transaction history.
	 * 
	 * @param context
	 * @param fromDate
	 * @return transaction history
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 * @throws JSONException
	 * @throws IOException
	 */
	TransactionHistory getTransactionHistory(Context context, String fromDate)
			throws IOException, PxException, PxInvalidTokenException,
			PxInsufficientTokenScopeException, JSONException;

	/**
	 * Call to get saved messages.
	 * 
	 * @param context
	 * @param username
	 * @return jsonobjresult
	 * @throws PxException
	 */
	JSONObject getMyMessages(Context context, String username)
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
	 * Returns the sale configuration as a Program for the signed-in account; imgUrl is prefixed to
	 * the reward item image paths.
	 */
	Program getSaleConfigForAccount(Context context, String imgUrl)
			throws IOException, PxException, PxInvalidTokenException,
			PxInsufficientTokenScopeException, JSONException;

	/**
	 * Set message as read.
	 * 
	 * @param context
	 * @param messageCode 
	 *            .
	 */
	void setMessageAsRead(Context context, String messageCode);
	
	/**
	 * Call to delete the message with the given message code.
	 * 
	 * @param context
	 * @param messageCode 
	 *            .
	 */
	void deleteMessage(Context context, String messageCode);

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
	 * Same method name as updateMessages elsewhere; messageState is an int whose values are not
	 * defined here.
	 */
	void updateMessages(final Context context,String messageCode,int messageState);
	
	
	/**
	 * Call to send Verification email.
	 * @param context : Context for preference access
	 * @param username: Username of the account whose verification email has to be sent 
	 * @throws PxException
	 * @throws PxInvalidTokenException 
	 * @throws IOException 
	 */
	String sendVerificationEmail(Context context, String username) throws IOException, PxException, PxInvalidTokenException;
	
	/**
	 * Call to get transaction details.
	 * @param context : Context for preference access
	 * @param shortCardNumber
	 * @param storeCode
	 * @throws PxException
	 * @throws IOException 
	 */
	Check getOpenCheckDetails(Context context,String shortCardNumber,String storeCode) throws IOException, PxException;	
	
	/**
	 * Call to get transaction details.
	 * @param context : Context for preference access
	 * @param mobilePaymentCode
	 * @throws PxException
	 * @throws IOException 
	 */
	Check getClosedCheckDetails(Context context,String mobilePaymentCode) throws IOException, PxException;

	/**
	 * Returns the raw JSON reply rather than a typed object.
	 */
	JSONObject requestEmailReceipt(Context context, String mobilePaymentCode, String emailAddress, String deliveryMethod)
			throws IOException, PxException, PxInvalidTokenException;

	/**
	 * Primitive int and double, so null cannot be passed; walletCode selects which reward balance
	 * to apply.
	 */
	JSONObject applyRewardsToCheck(Context context, String shortCardNumber, String storeCode, int walletCode,
			double amount) throws IOException, PxException;

	/**
	 * maxDistance and maxLocations are boxed and may be null; the coordinates are primitives and
	 * must always be given.
	 */
	List<Store> nearbyLocations(Context context,double latitude,
			double longitude,Double maxDistance ,Integer maxLocations , String storeGroupCode) throws IOException, PxException;
	/**
	 * Throws only PxException, not IOException, unlike nearbyLocations.
	 */
	List<Store> getFavStores(Context context,String cardTemplateCode) throws PxException;
	
	/**
	 * API call to get the favorite Store.
	 *
	 */
	Store getFavoriteStore(Context context, double latitude , double longitude, String storeCode) throws IOException, PxException;
	
	/**
	 * Call to get all the stores based on the applied filters.
	 *
	 */
	List<Store> locationsForStateProvinceList(Context context, double latitude , double longitude, Integer maxLocations,String stateProvince,String country) throws IOException, PxException;
	
	/**
	 * Call to get all the stores based on the applied filters.
	 * @throws PxException 
	 *
	 */
	List<Store> getStoresByStoreGroup(Context context,String storeGroupCode) throws PxException;
	
	/**
	 * Call to get all the stores based on the applied filters.
	 *
	 */
	List<Store> nearbyLocationsForPostalCode(Context context,String postalCode,Double maxDistance,Integer maxLocations,String storeGroupCode) throws IOException, PxException;
	
	
	/**
	 * Call to get all the stores based on the applied filters.
	 *
	 */
	
	List<Store> locationsForStateProvince(Context context,Integer maxLocations,String stateProvince,String country) throws IOException, PxException;
	
	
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
	 * Also takes the username, the list of friends' email addresses, a message and the card
	 * template code.
	 */
	JSONObject addreferral(Context context,String username,List<String> emails,String message, String cardTemplateCode) throws PxException, PxInvalidInputsException;
	
	/**
	 * Takes no Context, so the answer comes from the implementation's own state.
	 */
	boolean isSignedIn();
	
	
	/*
	 * Get account information from FTG flow
	 *  @param accessToken
		 * @param printedCardNumber
		 * @return accountInformation
		 *
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 */
	
	AccountInformation getAccountInformationFTG(Context context, String accessToken, String printedCardNumber) throws IOException, 
	PxException,PxInvalidTokenException; 
	
	/**
	 * Takes no account information, unlike updateIdentity.
	 */
	void updateDefaultIdentity(Context context);
	
	/**
	 * Method to disable the auto recharge
	 * @param context
	 * @param deleteSavedCard
	 * @return 
	 * @throws PxException
	 */
	JSONObject autoRechargeDisable(Context context,Boolean deleteSavedCard)  throws PxException;
	
	/**
	 * Method to enable the auto recharge
	 * @param context
	 * @param amount
	 * @param threshold
	 * @param paymentMethod
	 * @param address
	 * @return
	 * @throws PxException
	 */
	JSONObject autoRechargeEnabled(Context context, Double amount,Double threshold,PaymentMethod paymentMethod,Address address)  throws PxException;
	
	/**
	 * Declares the full set of auth and input exceptions, like signIn.
	 */
	List<NeedSomethingItems> getOrderItems(Context context,String integrationIdentifier,String shortCardNumber, String storeCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;
	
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
	 * @param email
	 * @param selectedItem
	 * @param itemPosition
	 * @param groupNumber
	 * @param quantity
	 * @param totalPrice
	 * @param contact
	 * @param address
	 * @return
	 * @throws IOException 
	 * @throws PxException 
	 * @throws PxInvalidTokenException 
	 * @throws PxInsufficientTokenScopeException 
	 * @throws JSONException 
	 */
	JSONObject executeSaleForAccount (Context context, String email,
			RewardItemConfig selectedItem, int itemPosition, int groupNumber,int quantity,String totalPrice,Contact contact,Address address) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException; 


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
	String ssoAccessToken(Context context,String printedCardNumber, String clientId,String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	
	/**
	 * Used to get the Olo SSO access token
	 */
	String oloSSOAccessToken(Context context, String oloClientId, String oloClientSecret,String redirectUri,String cardTemplateCode) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	
	/**
	 * The operation must be add, set or remove. Declares scope and token exceptions.
	 */
	void editExternalAccounts(Context context, String constrainByIntegration,
			String operation, List<ExternalAccount> externalAccounts)
			throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException;

	/**
	 * Returns an Identity from the local database package.
	 */
	Identity getTokenIfNull(Context context);
	
	/**
	 * storeCode scopes the open check to one store.
	 */
	CheckWithRewards getOpenCheckWithAvailableRewards(Context context, String shortCardNumber, String storeCode) throws IOException, PxException;

	/**
	 * API call for submitting the items of the open check
	 * @param context
	 * @param integrationIdentifier
	 * @param shortCardNumber
	 * @param storeCode
	 * @param itemCodes
	 * @return JSONObject
	 * @throws IOException
	 * @throws PxException
	 * @throws PxInvalidTokenException
	 * @throws PxInsufficientTokenScopeException
	 * @throws PxInsufficientAuthInfoException
	 * @throws PxInvalidInputsException
	 */
	JSONObject submitItems(Context context, String integrationIdentifier,String shortCardNumber,String storeCode,JSONArray itemCodes) throws IOException, PxException, PxInvalidTokenException, 
			PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;

	/**
	 * Returns a String directly and declares no exceptions.
	 */
	String getShortCardNumberForLocation(Context context,final String locationCode);

	/**
	 * Declares a bare Exception, so callers must catch broadly.
	 */
	JSONObject requestAuthGrant(Context context, String oloClientId,
			String oloClientSecret) throws PxException, Exception;
	
	/**
	 * Call to get Payment config details.
	 * @param context 
	 * @param cardTemplateCode
	 * @return
	 * @throws PxException
	 */
	PaymentConfig getPaymentConfig(Context context, String cardTemplateCode)  throws PxException;
	
	/**
	 * Get the available/saved cards
	 * */
	
	List<SavedCreditCardResponsePaymentMethod> getSavedCardDetails(Context context) throws IOException, PxException, PxInvalidTokenException;

	/**
	 * Call to request for transfer balance from one account to other.
	 * @param context
	 * @param fromPrintedCardNumber
	 * @param integrationIdentifier
	 * @return JSONObjetc
	 * @throws PxException 
	 * @throws IOException 
	 * @throws PxInsufficientTokenScopeException 
	 * @throws PxInvalidTokenException 
	 */
	JSONObject transferBalances(Context context,String fromPrintedCardNumber,String integrationIdentifier)
			throws JSONException, PxException, IOException,
			PxInsufficientTokenScopeException, PxInvalidTokenException;

	/**
	 * Unlike register, takes no rememberMe flag.
	 */
	String editAccount(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

	/**
	 * Takes an AccountInformation, unlike updateDefaultIdentity.
	 */
	void updateIdentity(Context context, AccountInformation info);
	
	/**
	 * Takes no Context, so the value comes from the implementation's own state.
	 */
	String getLastRegCardnumber();

	/**
	 * Asks whether any card is saved; isCardSaved asks about one card number.
	 */
	boolean hasSavedCard(Context context);

	boolean isCardSaved(Context context, String cardNumber);
	
	/**
	 * Amount and tip are boxed Doubles, so null can reach the implementation.
	 */
	JSONObject payCheck(Context context, String shortCardNumber,
			String checkNumber, String storeCode, PaymentMethod paymentMethod,
			Double amount, Double tip) throws PxException,
			PxInvalidInputsException;
	
	JSONObject deleteSavedCreditCard(Context mContext, String lastFour,
			String savedCardCode) throws PxException;
	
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
	 * Without a store code; the overload below takes one.
	 */
	CheckinShortCardNumber getOneCheckinCode(Context context);

	CheckinShortCardNumber getOneCheckinCode(Context context,
			String storeCode);
	
	/**
	 * Removes the check-in code stored for the given store code.
	 */
	void deleteCheckinCode(Context context, String storeCode);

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
	 * regionEventType is a free string passed through; its accepted values are not defined here.
	 */
	String regionEvent(Context context, String accessToken,
			Coordinates coordinates, String regionEventType, Region region,
			String printedCardNumber) throws IOException, PxException,
			PxInsufficientTokenScopeException, PxInvalidTokenException;
}
