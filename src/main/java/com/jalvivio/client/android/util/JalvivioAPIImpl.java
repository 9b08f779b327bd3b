/*
 * Client-side gateway that turns app actions into JSON requests sent through RestClient, holds the
 * signed-in user's OAuth token in memory, and mirrors identities, check-in codes, messages and a
 * tier flag into a local PxDatabase. Most network methods follow one pattern: build a request from
 * the fixed merchant and client settings plus the current access token and card number, call
 * RestClient, and on PxInvalidTokenException call refreshToken and retry once with the new token.
 * refreshToken reloads the saved identity for the card, replaces tokenInfo through fillTokenInfo
 * and writes the new tokens back to the database. A sign-in, registration or getTokenIfNull must
 * fill tokenInfo before any method that reads getAccessToken or getCardNumber. Server replies are
 * checked through their "result", "error" or "errorCode" values and turned into PxException or a
 * more specific subtype carrying field errors, conflicting fields, alternative sign-in methods or
 * an existing check-in code.
 */
package com.jalvivio.client.android.util;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.Check;
import com.jalvivio.client.android.api.CheckWithRewards;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Contact;
import com.jalvivio.client.android.api.Coordinates;
import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.NeedSomethingItems;
import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.PaymentMethod;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Program;
import com.jalvivio.client.android.api.Region;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.api.ResetPasswordReply;
import com.jalvivio.client.android.api.RewardItemConfig;
import com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.SurveyAnswers;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.database.CheckinShortCardNumber;
import com.jalvivio.client.android.database.DefaultIdentity;
import com.jalvivio.client.android.database.Identity;
import com.jalvivio.client.android.database.MessageCode;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.client.android.database.ShortCardNum;
import com.jalvivio.client.android.json.AccountFieldsJSON;
import com.jalvivio.client.android.json.AccountInformationJSON;
import com.jalvivio.client.android.json.Address2JSON;
import com.jalvivio.client.android.json.AddressJSON;
import com.jalvivio.client.android.json.AuthenticationMethodJSON;
import com.jalvivio.client.android.json.CheckWithRewardsJSON;
import com.jalvivio.client.android.json.CheckinReplyJSON;
import com.jalvivio.client.android.json.CoordinatesJSON;
import com.jalvivio.client.android.json.EnrollmentConfigJSON;
import com.jalvivio.client.android.json.ExternalAccountJSON;
import com.jalvivio.client.android.json.GuestAuthenticationFieldsJSON;
import com.jalvivio.client.android.json.JSONUtil;
import com.jalvivio.client.android.json.LocationJSON;
import com.jalvivio.client.android.json.NeedSomethingItemsJSON;
import com.jalvivio.client.android.json.OpenCheckJSON;
import com.jalvivio.client.android.json.PaymentConfigJSON;
import com.jalvivio.client.android.json.PaymentMethodJSON;
import com.jalvivio.client.android.json.ProgramJSON;
import com.jalvivio.client.android.json.RegionDefinitionsJSON;
import com.jalvivio.client.android.json.RegionJSON;
import com.jalvivio.client.android.json.ResetPasswordReplyJSON;
import com.jalvivio.client.android.json.SavedCreditCardResponsePaymentMethodJSON;
import com.jalvivio.client.android.json.SurveyAnswersJSON;
import com.jalvivio.client.android.json.SurveyDetailsJSON;
import com.jalvivio.client.android.json.TokenInfoJSON;
import com.jalvivio.client.android.json.TransactionHistoryJSON;
import com.jalvivio.client.android.json.UserFieldsJSON;
import com.jalvivio.client.android.json.UserInformationJSON;
import com.jalvivio.client.android.rest.RestClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All method parameters are assumed to be valid (non-null unless otherwise specified). The responsibility for checking
 * validity falls on the end-developer. If <code>null</code> values are sent for required fields, subsequent behavior is
 * undefined and may throw a <code>PxException</code>
 * 
 */

public class JalvivioAPIImpl implements JalvivioAPI {
	private static final long serialVersionUID = 7328440137642706637L;

	/**
	 * Fixed for the life of the object. Each request built here sends clientId, clientSecret and
	 * merchantId, and url and version are passed to RestClient to pick the endpoint.
	 */
	private final String clientId, clientSecret, merchantId, url, version, scope;
	/**
	 * tokenInfo is the active session, and every session getter below reads through it.
	 * regTokenInfo holds the token of the last registered account: fillTokenInfo seeds it only
	 * when it is null, and updateTokenInfo copies it back into tokenInfo.
	 */
	private TokenInfo tokenInfo, regTokenInfo;
	/**
	 * Local time at which the access token is expected to expire, computed in fillTokenInfo. Token
	 * requests set it to null before they start, so a failed request leaves no stale time, and
	 * updateIdentity copies it into the stored identity row.
	 */
	private Date expirationTime;

	/**
	 * Create Jalvivio API object
	 * 
	 * @param merchantId  
	 * @param url  
	 * @param version
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 */
	public JalvivioAPIImpl(String merchantId, String url, String version, String clientId, String clientSecret, String scope) {
		// Five settings go through StringUtil.trimOrNull before storage. scope is stored exactly
		// as passed and is sent unchanged as the OAuth scope in refresh and sign-in requests.
		this.merchantId = StringUtil.trimOrNull(merchantId);
		this.url = StringUtil.trimOrNull(url);
		this.version = StringUtil.trimOrNull(version);
		this.clientId = StringUtil.trimOrNull(clientId);
		this.clientSecret = StringUtil.trimOrNull(clientSecret);
		this.scope = scope;
	}

	public String getMerchantId() { return merchantId; }
	public String getUrl() { return url; }
	public String getVersion() { return version; }
	public String getClientId() { return clientId; }
	public String getClientSecret() { return clientSecret; }
	public String getScope() { return scope; }

	/**
	 * Each session getter returns null when tokenInfo is null, that is, before sign-in or after
	 * deleteAllIdenties. Requests built with putOpt then just leave out the key, because
	 * org.json's putOpt skips null values, so nothing fails at this point.
	 */
	public String getUsername() { return tokenInfo != null ? tokenInfo.getUsername() : null; }
	public String getCardNumber() { return tokenInfo != null ? tokenInfo.getPrintedCardNumber() : null; }
	public String getAccessToken() { return tokenInfo != null ? tokenInfo.getAccessToken() : null; }
	public String getRefreshToken() { return tokenInfo != null ? tokenInfo.getRefreshToken() : null; }
	public Integer getExpiresIn() { return tokenInfo != null ? tokenInfo.getExpiresIn() : null; }

	
	// guest pbm attribute
    
    /**
	 * Update tier status for the card number
	 * 
	 * @param isGuestPBM
	 *            status of the pbm
	 */
	private void updateGuestPBM(Context ctx, boolean isGuestPBM)
	{
		// The tier flag is stored against the current session's card number, so tokenInfo must be
		// filled before this runs. The database helper is opened and closed within the call.
		PxDatabase pxDb = new PxDatabase(ctx);
		pxDb.updateTierLabel(getCardNumber(), isGuestPBM);
		pxDb.close();
	}
	
	/**
	 * Get tier status for the card number 
	 * 
	 * @return tier status of the card.
	 */
	public boolean getTierStatus(Context ctx){
		// Reads the flag that getAccountInformation and getAccountInformationFTG last wrote
		// through updateGuestPBM for this card. The value therefore reflects the most recent
		// account fetch, not a live server call.
		PxDatabase pxDb = new PxDatabase(ctx);
		boolean status = pxDb.getTierStatus(getCardNumber());
		pxDb.close();
		return status;
	}

	// Private API methods
	/**
	 * Attempt to refresh an access token for a user by sending an OAuth refresh token to the API. If the supplied refresh
	 * token is no longer valid, an exception will be thrown. If successful, updates the current access token in the
	 * database with the newly returned token.
	 * 
	 * @param printedCardNumber
	 */
	private void refreshToken(Context ctx, String printedCardNumber)throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		// The identity is looked up by card number alone. If the card was never saved, for example
		// after signIn with keepMeValue false, there is no refresh token to send, so every
		// refresh-and-retry path in this class ends in this PxException.
		Identity identity = getIdentity(ctx, printedCardNumber);
		if (identity == null) {
			throw new PxException("Identity not found", null);
		}

		// Clear expiration time, so if this fails, we don't have an expires
		// time, or the previous one
		expirationTime = null;
		// Declared outside the try block so the JSONException handler can attach the raw reply
		// text when a reply was received.
		JSONObject response = null;

		try {
			JSONObject request = new JSONObject();
			request.putOpt("authentication", "anonymous");
			request.putOpt("grant_type", "refresh_token"); // guest OR
															// third-party
															// credentials
			request.putOpt("client_id", clientId); // guest OR third-party
													// credentials
			request.putOpt("client_secret", clientSecret); // third-party
															// credentials
			request.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR
														// storeCode
			request.putOpt("scope", scope); // guest
			// Username, card number and refresh token come from the stored identity row, not from
			// tokenInfo. A refresh therefore uses whatever updateIdentity last persisted.
			request.putOpt("username", identity.username); // guest
			request.putOpt("printedCardNumber", identity.cardNum); // guest
			request.putOpt("refresh_token", identity.refreshToken); // third
																	// party

			response = RestClient.requestGuestToken(ctx, url, version, request.toString());

			// Any value under "error" means the server refused the refresh, and that value becomes
			// the exception message. A reply without it counts as success.
			String error = JSONUtil.optString(response, "error");

			if (error != null) {
				throw new PxException(error, response.toString());
			}

			// Both slots are cleared so that fillTokenInfo puts the refreshed token into
			// regTokenInfo as well. Without clearing regTokenInfo, fillTokenInfo would keep the
			// older registered token there.
			tokenInfo = null;
			regTokenInfo = null;
			fillTokenInfo(response);
			// Writes the new access token, refresh token and expirationTime into the identity row.
			// The cast picks the AccountInformation overload, and its null becomes a null Boolean,
			// which leaves the row's registered flag unchanged.
			updateIdentity(ctx,(AccountInformation) null);
		} catch (JSONException e) {
			// JSON errors while building the request or reading the reply become PxException. The
			// reply text is attached only when a reply exists.
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	@Override
	public void updateTokenInfo() {
		// Makes the last registered account's token the active session again. If no registered
		// token was ever recorded, nothing changes.
		if (regTokenInfo != null) {
			tokenInfo = regTokenInfo;
		}
	}	
	
	public String getLastRegCardnumber() {return regTokenInfo != null ? regTokenInfo.getPrintedCardNumber() : null;}

	public AccountInformation signInWithExistingCard(Context ctx, String printedCardNumber) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException
	{
		// Must come first: the access token used by the next call is the one this refresh produces
		// from the saved identity.
		this.refreshToken(ctx, printedCardNumber);  // refreshes the saved identity's token; throws if no identity is saved
		// This fetch also records the tier flag for the card as a side effect.
		AccountInformation acctInfo = getAccountInformation(ctx);  
		// Rewrites the identity row with the registered state from the fresh account data, then
		// marks this card as the default identity.
		updateIdentity(ctx,acctInfo);
		updateDefaultIdentity(ctx);
		return acctInfo;
	}
	
	/**
	 * Uses the same fieldset grant as signIn, but with the caller's client credentials and scope.
	 * The resulting token is returned and never placed in tokenInfo, so the current session stays
	 * as it was; only its refresh token is stored, as the card's third-party refresh token.
	 */
	public TokenInfo signInSSO(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields, String client_id, String client_secret, String ssoScope)
			throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
		JSONObject response = null;
		JSONObject jo = new JSONObject();
		TokenInfo ti = null;
		try {
			// The request is anonymous: the caller is identified by the guest authentication
			// fields and the card template code, not by an existing token.
			jo.putOpt("authentication", "anonymous");
			jo.putOpt("grant_type", "http://jalvivio.com/oauth/fieldset"); // guest OR
																			// third-party
																			// credentials
			jo.putOpt("client_id", client_id); // guest OR third-party
												// credentials
			jo.putOpt("client_secret", client_secret); // third-party credentials
			jo.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR
													// storeCode
			jo.putOpt("scope", ssoScope); // guest
			jo.putOpt("cardTemplateCode", cardTemplateCode); // guest
			jo.putOpt("fields", GuestAuthenticationFieldsJSON.toJSON(fields)); // guest

			// The reply carries either token fields or an "error" value, and the branches below
			// turn each known error into its own exception type.
			response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

			String error = JSONUtil.optString(response, "error");

			if (error != null) {
				// The server lists other ways to authenticate under "tryMethods", and they are
				// passed to the caller so it can ask the user for different fields. If the array
				// is absent, the list is empty.
				if (error.equals("insufficient_information_to_authenticate")) {
					List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();

					JSONArray tryMethods = response.optJSONArray("tryMethods");

					if (tryMethods != null) {
						for (int i = 0; i < tryMethods.length(); i++) {
							methods.add(AuthenticationMethodJSON.fromJSON(tryMethods.getJSONObject(i)));
						}
					}

					throw new PxInsufficientAuthInfoException(methods);
				}
				else if (error.equals("invalid_request")) {
					// Flattens "errorsByField" into a map from field name to its messages. For
					// example, {"email":["required","format"]} becomes email mapped to [required,
					// format].
					Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
					JSONObject errs = response.optJSONObject("errorsByField");

					JSONArray names = errs.names();

					for (int i = 0; i < names.length(); i++) {
						String name = names.getString(i);
						List<String> errors = new ArrayList<String>();

						// The list goes into the map before it is filled. The map holds the same
						// list object, so the messages added below appear in it.
						errorsByField.put(name, errors);

						JSONArray fieldErrs = errs.getJSONArray(name);

						for (int j = 0; j < fieldErrs.length(); j++) {
							errors.add(fieldErrs.getString(j));
						}
					}

					throw new PxInvalidInputsException(errorsByField);
				} else {
					throw new PxException(error, response.toString());
				}
			}
			// TokenInfoJSON reads the access token, refresh token, card number and related fields
			// from the successful reply.
			ti = TokenInfoJSON.fromJSON(response);
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		Log.i(toString(), "Got token, storing in API db");		
		// The SSO refresh token is stored under the card number taken from the reply, and
		// ssoAccessToken later reads it back by that key.
		PxDatabase pxDb = new PxDatabase(ctx);
		pxDb.setThirdPartyRefreshToken(ti.getPrintedCardNumber(), ti.getRefreshToken());
		return ti;
	}
	
	/**
	 * Exchanges the card's stored third-party refresh token for a new access token and returns
	 * only the access token. tokenInfo is left alone, but expirationTime is still cleared below,
	 * so the next updateIdentity writes a null expiry until fillTokenInfo runs again.
	 */
	public String ssoAccessToken(Context ctx, String printedCardNumber, String client_id, String client_secret)
			throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
			// If no SSO refresh token is stored for the card, the method fails before any network
			// call.
			PxDatabase pxDb = new PxDatabase(ctx);
			String ssoRefreshToken = pxDb.getThirdPartyRefreshToken(printedCardNumber);
			if (ssoRefreshToken == null){
				Log.e(this.toString(), "failed to find sso token in the db!");
				throw new PxException("SSO Refresh Token not found", null);
			}

			// Clear expiration time, so if this fails, we don't have an expires
			// time, or the previous one
			expirationTime = null;
			JSONObject response = null;

			try {
				JSONObject request = new JSONObject();
				request.putOpt("authentication", "anonymous");
				request.putOpt("grant_type", "refresh_token"); // guest OR
																// third-party
																// credentials
				request.putOpt("client_id", client_id); // guest OR third-party
														// credentials
				request.putOpt("client_secret", client_secret); // third-party
																// credentials
				request.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR
															// storeCode
				request.putOpt("scope", "user_read account_read"); // guest
				request.putOpt("refresh_token", ssoRefreshToken); // third party

				response = RestClient.requestGuestToken(ctx, url, version, request.toString());

				String error = JSONUtil.optString(response, "error");

				if (error != null) {
					throw new PxException(error, response.toString());
				}

				TokenInfo ti = TokenInfoJSON.fromJSON(response);

				// The refresh token in the reply replaces the stored one, so the next
				// ssoAccessToken call sends the newer token.
				pxDb.setThirdPartyRefreshToken(printedCardNumber, ti.getRefreshToken());

				return ti.getAccessToken();

			} catch (JSONException e) {
				throw new PxException(e.getMessage(), response == null ? null : response.toString());
			}
	}
	
	/**
	 * Sign-in with an optional keep-me choice. Only tokenInfo is cleared, so fillTokenInfo leaves
	 * an existing regTokenInfo in place, and regTokenInfo moves to the new token only when the
	 * account is registered. The identity row and default card are written only when keepMeValue
	 * is true; otherwise the session lives only in memory, and refreshToken for this card fails
	 * unless a row was saved earlier.
	 */
	public AccountInformation signIn(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields, boolean keepMeValue) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
		// Clear expiration time, so if this fails, we don't have an expires
		// time, or the previous one
		expirationTime = null;
		JSONObject response = null;
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt("authentication", "anonymous");
			jo.putOpt("grant_type", "http://jalvivio.com/oauth/fieldset"); // guest OR
																			// third-party
																			// credentials
			jo.putOpt("client_id", clientId); // guest OR third-party
												// credentials
			jo.putOpt("client_secret", clientSecret); // third-party credentials
			jo.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR
													// storeCode
			jo.putOpt("scope", scope); // guest
			jo.putOpt("cardTemplateCode", cardTemplateCode); // guest
			jo.putOpt("fields", GuestAuthenticationFieldsJSON.toJSON(fields)); // guest

			response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

			// The error branches below match those in signInSSO: other sign-in methods, per-field
			// input errors, or a plain PxException carrying the error text.
			String error = JSONUtil.optString(response, "error");

			if (error != null) {
				if (error.equals("insufficient_information_to_authenticate")) {
					List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();

					JSONArray tryMethods = response.optJSONArray("tryMethods");

					if (tryMethods != null) {
						for (int i = 0; i < tryMethods.length(); i++) {
							methods.add(AuthenticationMethodJSON.fromJSON(tryMethods.getJSONObject(i)));
						}
					}

					throw new PxInsufficientAuthInfoException(methods);
				} else if (error.equals("invalid_request")) {
					Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
					JSONObject errs = response.optJSONObject("errorsByField");

					JSONArray names = errs.names();

					for (int i = 0; i < names.length(); i++) {
						String name = names.getString(i);
						List<String> errors = new ArrayList<String>();

						errorsByField.put(name, errors);

						JSONArray fieldErrs = errs.getJSONArray(name);

						for (int j = 0; j < fieldErrs.length(); j++) {
							errors.add(fieldErrs.getString(j));
						}
					}

					throw new PxInvalidInputsException(errorsByField);
				} else {
					throw new PxException(error, response.toString());
				}
			}

			tokenInfo = null;
			fillTokenInfo(response);
			// Fetched with the new token. Its registered flag decides whether this token also
			// becomes regTokenInfo.
			AccountInformation acctInfo = getAccountInformation(ctx);
			if (acctInfo.isRegistered()) {
				regTokenInfo = tokenInfo;
			}
			if (keepMeValue) {
				updateIdentity(ctx,acctInfo);
				updateDefaultIdentity(ctx);
			}
			return acctInfo;

		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}
		
	/**
	 * Always-keep sign-in. Both token slots are cleared, so fillTokenInfo makes the new token the
	 * registered token too, whatever the account's state, and the identity and default card are
	 * always written.
	 */
	public AccountInformation signIn(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException
	{
		// Clear expiration time, so if this fails, we don't have an expires time, or the previous one
		expirationTime = null;

		JSONObject response = null;
		JSONObject jo = new JSONObject();
		
		try
		{
			jo.putOpt("authentication", "anonymous");
			jo.putOpt("grant_type", "http://jalvivio.com/oauth/fieldset"); // guest OR third-party credentials
			jo.putOpt("client_id", clientId); // guest OR third-party credentials
			jo.putOpt("client_secret", clientSecret); // third-party credentials
			jo.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR storeCode
			jo.putOpt("scope", scope); // guest
			jo.putOpt("cardTemplateCode", cardTemplateCode); // guest
			jo.putOpt("fields", GuestAuthenticationFieldsJSON.toJSON(fields)); // guest
			
			// Same request body as the keep-me variant; only the handling after a successful reply
			// differs.
			response = RestClient.requestGuestToken(ctx, url, version, jo.toString());
			
			String error = JSONUtil.optString(response, "error");
			
			if (error != null)
			{
				if (error.equals("insufficient_information_to_authenticate"))
				{
					List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();
					
					JSONArray tryMethods = response.optJSONArray("tryMethods");
					
					if (tryMethods != null)
					{
						for (int i = 0; i < tryMethods.length(); i++)
						{
							methods.add(AuthenticationMethodJSON.fromJSON(tryMethods.getJSONObject(i)));
						}
					}
					
					throw new PxInsufficientAuthInfoException(methods);
				}
				else if (error.equals("invalid_request"))
				{
					Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
					JSONObject errs = response.optJSONObject("errorsByField");
					
					JSONArray names = errs.names();
					
					for (int i = 0; i < names.length(); i++)
					{
						String name = names.getString(i);
						List<String> errors = new ArrayList<String>();
						
						errorsByField.put(name, errors);
						
						JSONArray fieldErrs = errs.getJSONArray(name);
						
						for (int j = 0; j < fieldErrs.length(); j++)
						{
							errors.add(fieldErrs.getString(j));
						}
					}
					
					throw new PxInvalidInputsException(errorsByField);
				}
				else
				{
					throw new PxException(error, response.toString());
				}
			}
			
			// Clearing regTokenInfo here is what lets fillTokenInfo store this sign-in's token as
			// regTokenInfo.
			tokenInfo = null;
			regTokenInfo = null;
			fillTokenInfo(response);
			AccountInformation acctInfo = getAccountInformation(ctx);
			updateIdentity(ctx,acctInfo);
			updateDefaultIdentity(ctx);
			return acctInfo;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	public String returnAccountStatus() {
		// Returns the account status kept in RestClient's static state. The value is therefore
		// shared across all instances and holds whatever the last RestClient call left there.
		return RestClient.getAccountStatus();
	}
	
	/**
	 * Checks the current card in at a store, or without a store code when store is null. A
	 * successful reply with a short card number is cached locally, and an "already checked in"
	 * reply is turned into an exception that carries the cached code.
	 */
	public CheckinReply checkIn(Context ctx, Store store) throws IOException, PxException, PxAlreadyCheckedInException, PxInvalidTokenException
	{
		JSONObject response = null;
		
		try
		{
			JSONObject request = new JSONObject();
			request.putOpt("authentication", "oauth");
			// The access token is read now. If the first post fails with an invalid token, the
			// request is updated with the refreshed token before the retry.
			request.putOpt("access_token", getAccessToken());
			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			
			if (store != null)
			{
				request.putOpt("storeCode", store.getCode());
			}
			request.putOpt("username", getUsername());
			request.putOpt("printedCardNumber", getCardNumber());
			// Sent in the device's default time zone with a numeric offset, following the pattern
			// yyyy-MM-dd HH:mm:ss Z, so the server can place the time exactly.
			request.putOpt("checkinTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
			JSONObject account = new JSONObject();
			// The card number is sent both at the top level and inside a nested "account" object.
			account.putOpt("printedCardNumber", getCardNumber());
			request.putOpt("account", account);

			try {
				// On an invalid token the request is refreshed and posted once more. A second
				// invalid token propagates, since the method declares PxInvalidTokenException, and
				// a scope error becomes PxException carrying the first exception's message.
				response = RestClient.postCheckin(ctx, url, version, request.toString());
			} catch (PxInvalidTokenException e) {
				try {
					refreshToken(ctx, getCardNumber());
					request.putOpt("access_token", getAccessToken());
					response = RestClient.postCheckin(ctx, url, version, request.toString());
				} catch (PxInsufficientTokenScopeException e1) {
					throw new PxException(e.getMessage(), null);
				}
			} catch (PxInsufficientTokenScopeException e) {
				throw new PxException(e.getMessage(), null);
			}

			// A "result" other than "success" is handled through its "errorCode" below.
			String result = JSONUtil.optString(response, "result");
			
			if (!result.equals("success"))
			{
				String errorCode = JSONUtil.optString(response, "errorCode");
				String errorMessage = JSONUtil.optString(response, "errorMessage");

				// Instead of a plain error, the locally cached short code for this store is looked
				// up, under the key "corp" when there is no store, and handed to the caller
				// through PxAlreadyCheckedInException.
				if (errorCode.equalsIgnoreCase("checkin.already_checked_in"))
				{
					PxDatabase cardDb = new PxDatabase(ctx);
					ShortCardNum scn;
					
					if (store != null)
					{
						scn = cardDb.getShortCardNum(getCardNumber(), store.getCode());
					} else {
						scn = cardDb.getShortCardNum(getCardNumber(), "corp");
					}
					
					cardDb.close();

					String shortCardNumber = null;
					Date expiration = null;

					// The cached code is passed on only while it has not expired. For example, a
					// code expiring in ten minutes is returned with its time, while one that
					// expired a minute ago yields null for both values.
					if (scn != null && !(scn.expirationTime.before(new Date()))) {
						shortCardNumber = scn.shortCardNum;
						expiration = scn.expirationTime;
					}

					throw new PxAlreadyCheckedInException(errorMessage, shortCardNumber, expiration);
				}
				else
				{
					throw new PxException(errorMessage, response.toString());
				}
			}

			// On success, a short card number in the reply is cached with its expiration so
			// getShortCardNumberForLocation can serve it later without a network call.
			CheckinReply ci = CheckinReplyJSON.fromJSON(response);
			if (ci.getShortCardNumber() != null) {
				PxDatabase cardDb = new PxDatabase(ctx);
				// The fallback time, now plus 30 minutes, is computed before parsing and used only
				// if the server's expiration text does not match the pattern.
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				c.add(Calendar.MINUTE, 30);
				// This local variable shadows the expirationTime field. The cached code's expiry
				// does not touch the token expiry.
				Date expirationTime;
				try {
					expirationTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")).parse(ci.getExpirationTime());
				} catch (ParseException pe) {
					expirationTime = c.getTime();
					Log.e("PXAPI", "Unable to parse expiration time. Assuming 30 minutes.");
				}
				// Keyed by the store code in the reply, not the requested store, so later lookups
				// must use the code the server returned.
				cardDb.setShortCardNum(getCardNumber(), ci.getStoreCode(), ci.getShortCardNumber(), expirationTime);
				cardDb.close();
			}
			
			return ci;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	/**
	 * Fetches the single saved payment card for the current card. The "savedCard" object is parsed
	 * before the "result" check, so a reply without that object surfaces as a JSON-message
	 * PxException rather than the server's errorMessage.
	 */
	public SavedCreditCardResponsePaymentMethod getsavecarddetails(Context ctx) throws IOException, PxException, PxInvalidTokenException
	{
		JSONObject response = null;
		SavedCreditCardResponsePaymentMethod result;

		try {
			response = RestClient.getsavecarddetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
			result = SavedCreditCardResponsePaymentMethodJSON.fromJSON(response.getJSONObject("savedCard"));
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				// The retry runs with the token that refreshToken just installed in tokenInfo.
				response = RestClient.getsavecarddetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
				result = SavedCreditCardResponsePaymentMethodJSON.fromJSON(response.getJSONObject("savedCard"));
				Log.e("PxInvalidTokenExceptionresponse", result.toString());

			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e.getMessage(), null);
			} catch (JSONException j) {
				throw new PxException(j.getMessage(), response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		} catch (JSONException j) {
			throw new PxException(j.getMessage(), response.toString());
		}

		// A missing "result" is treated like a failure: the server's "errorMessage" becomes the
		// exception text.
		String resultField = JSONUtil.optString(response, "result");

		if (resultField == null || !resultField.equalsIgnoreCase("success")) {
			String errorMessage = JSONUtil.optString(response, "errorMessage");

			throw new PxException(errorMessage, response.toString());
		}
		return result;

	}

	/**
	 * Charges amount to the given payment method for the current card. The catch-all handlers turn
	 * I/O and JSON failures into PxException, so PxInvalidInputsException can come only from a
	 * reply with result "invalidInputs".
	 */
	public JSONObject savedrecharge(Context ctx, Double amount, PaymentMethod paymentMethod) throws PxException, PxInvalidInputsException { // Payment Based on saved card

		JSONObject request = new JSONObject();
		JSONObject response = null;

		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());
			request.put("amount", amount);
			// PaymentMethodJSON turns the payment method into its nested JSON form inside the
			// request.
			request.put("paymentMethod", PaymentMethodJSON.toJSON(paymentMethod));

			response = RestClient.recharge(ctx, url, version, request.toString());

		} catch (PxInvalidTokenException e) {
			try {

				refreshToken(ctx, getCardNumber());
				// put replaces the earlier access_token value, so the retry sends only the
				// refreshed token.
				request.put("access_token", getAccessToken());
				response = RestClient.recharge(ctx, url, version, request.toString());

			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		// Guards the parsing below in case RestClient returned no reply.
		if (response == null) {
			throw new PxException("Server responded with null.", null);
		}

		String result = JSONUtil.optString(response, "result");


		// The comparison ignores case. "invalidInputs" becomes a field-to-messages map, and any
		// other result raises PxException with the server's errorMessage.
		if (!result.equalsIgnoreCase("success")) {
			if (result.equalsIgnoreCase("invalidInputs")) {
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject jsonErrorsByField = response.optJSONObject("errorsByField");
				JSONArray jsonErrorNames = jsonErrorsByField.names();

				try {
					for (int i = 0; i < jsonErrorNames.length(); i++) {
						List<String> errors = new ArrayList<String>();
						JSONArray fieldErrs = jsonErrorsByField.getJSONArray(jsonErrorNames.getString(i));

						for (int j = 0; j < fieldErrs.length(); j++) {
							errors.add(fieldErrs.getString(j));
						}

						// Each field's list is added to the map only after it is filled, keyed by
						// the same name that was used for the lookup.
						errorsByField.put(jsonErrorNames.getString(i), errors);
					}
				} catch (JSONException e) {
					throw new PxException(e.getMessage(), e.toString());
				}

				throw new PxInvalidInputsException(errorsByField);
			} else {
				throw new PxException(JSONUtil.optString(response, "errorMessage"), response.toString());
			}
		}
		return response;
	}
	
	/**
	 * Fetches and parses the account for the current card, checks the "result" value, then records
	 * whether the account is unregistered in the local tier flag for this card.
	 */
	@Override
	public AccountInformation getAccountInformation(Context ctx) throws IOException, PxException, PxInvalidTokenException {
		JSONObject response = null;
		AccountInformation result;
		
		try	{
			// RestClient receives the session values directly, not a JSON body, so every value is
			// read at call time. In the retry, those reads pick up the refreshed token.
			response = RestClient.getAccountInformation(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
			result = AccountInformationJSON.fromJSON(response);
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getAccountInformation(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
				result = AccountInformationJSON.fromJSON(response);
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e.getMessage(), null);
			} catch (JSONException j) {
				throw new PxException(j.getMessage(), response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		} catch (JSONException j) {
			throw new PxException(j.getMessage(), response.toString());
		}
		
		String resultField = JSONUtil.optString(response, "result");
		
		if (resultField == null || !resultField.equalsIgnoreCase("success"))
		{
			String errorMessage = JSONUtil.optString(response, "errorMessage");
			
			throw new PxException(errorMessage, response.toString());
		}
		
		// A tier label containing "UNREG'D" stores true; any other label, for example "GOLD",
		// stores false. getTierStatus returns this value later.
		if (result.getTierLabel().contains("UNREG'D"))
		{
			updateGuestPBM(ctx,true);
		}
		else
		{
			updateGuestPBM(ctx,false);
		}

		return result;
		}
	
	/**
	 * Fetches the region definitions using the same refresh-and-retry pattern. Unlike
	 * getAccountInformation, it returns the parsed object without checking a "result" value.
	 */
	public RegionDefinitions getRegionDefinitions(Context ctx) throws IOException, PxException, PxInvalidTokenException{
		JSONObject response = null;
		RegionDefinitions result;
		
		try	{
			response = RestClient.getRegionDefinitions(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
			result = RegionDefinitionsJSON.fromJSON(response);
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getRegionDefinitions(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
				result = RegionDefinitionsJSON.fromJSON(response);
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e.getMessage(), null);
			} catch (JSONException j) {
				throw new PxException(j.getMessage(), response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		} catch (JSONException j) {
			throw new PxException(j.getMessage(), response.toString());
		}
		return result;
		}
	
	public String regionEvent(Context ctx, String accessToken, Coordinates co, String regionEventType, Region reg, String printedCardNumber) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException
	{
		// Public entry point. The caller supplies the token and card number, so this call does not
		// depend on the session.
		return doRegionEvent(ctx, accessToken, co, regionEventType, reg, printedCardNumber);
	}
	
	/**
	 * Reports a region event, such as entering or leaving a region, using the caller's token and
	 * card. The retry path resends the request with the same accessToken parameter and does not
	 * call refreshToken, so the caller must pass a valid token.
	 */
	private String doRegionEvent(Context ctx, String accessToken, Coordinates co, String regionEventType, Region reg, String printedCardNumber) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException
	{
		JSONObject response = null;
		
		try
		{
			JSONObject request = new JSONObject();
			request.putOpt("authentication", "oauth");
			request.putOpt("printedCardNumber", printedCardNumber);
			request.putOpt("access_token", accessToken);
			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			// CoordinatesJSON and RegionJSON turn the position and region objects into nested JSON
			// values.
			request.putOpt("coordinates", CoordinatesJSON.toJSON(co));
			request.putOpt("regionEventType", regionEventType);
			request.putOpt("region", RegionJSON.toJSON(reg));
			

			try {
				response = RestClient.postRegionEvent(ctx, url, version, request.toString());
			} catch (PxInvalidTokenException e) {
				try {
					request.putOpt("access_token", accessToken);
					response = RestClient.postRegionEvent(ctx, url, version, request.toString());
				} catch (PxInsufficientTokenScopeException e1) {
					throw new PxException(e.getMessage(), null);
				}
			} catch (PxInsufficientTokenScopeException e) {
				throw new PxException(e.getMessage(), null);
			}

			String result = JSONUtil.optString(response, "result");
			
		
			// A missing result and a non-success result both raise the same generic message. The
			// reply is still attached for diagnosis.
			if (result == null)
			{
				throw new PxException("No Message Available", response.toString());
			}

			if (!result.equals("success")) {
				throw new PxException("No Message Available", response.toString());
			}

			// On success, the caller gets the server's "message" text, or whatever
			// JSONUtil.optString returns when it is absent.
			return JSONUtil.optString(response, "message");			
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}
	
	/**
	 * Finds stores near a coordinate. No token is passed to RestClient, yet an invalid-token reply
	 * still triggers a refresh and one retry. The method returns null, not an empty list, when
	 * "locations" is missing or empty, so callers must check for null.
	 */
	public List<Store> nearbyLocations(Context ctx, double latitude, double longitude, Double maxDistance, Integer maxLocations, String storeGroupCode) throws IOException, PxException 
	{
		JSONObject response = null;
		
		try
		{
			try
			{
				response = RestClient.getNearbyLocations(ctx, url, version, merchantId, latitude, longitude, maxDistance, maxLocations, storeGroupCode);
			}
			catch (PxInvalidTokenException e)
			{
				try
				{
					refreshToken(ctx,getCardNumber());
					response = RestClient.getNearbyLocations(ctx, url, version, merchantId, latitude, longitude, maxDistance, maxLocations, storeGroupCode);
				}
				catch (PxException ex)
				{
					throw ex;
				}
				catch (PxInsufficientTokenScopeException ex)
				{
					throw new PxException(ex.getMessage(), ex.getResponse() == null ? null : ex.getResponse());
				}
				catch (Exception ex)
				{
					throw new PxException(ex.getMessage(), null);
				}
			}
			catch (PxException e)
			{
				throw e;
			}
			catch (PxInsufficientTokenScopeException e)
			{
				throw new PxException(e.getMessage(), e.getResponse() == null ? null : e.getResponse());
			}
			catch (Exception e)
			{
				throw new PxException(e.getMessage(), null);
			}
			
			// optJSONArray returns null when the key is missing or not an array, which falls into
			// the null return below.
			JSONArray locationArray = response.optJSONArray("locations");
			
			List<Store> locations = null;
			
			if (locationArray != null && locationArray.length() != 0)
			{
				locations = new ArrayList<Store>();
				
				for (int i = 0; i < locationArray.length(); i++)
				{
					// LocationJSON builds a Store from each entry; a JSON error in any entry
					// aborts the whole call.
					locations.add(LocationJSON.fromJSON(locationArray.getJSONObject(i)));
				}
			}
			
			return locations;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}
		
	/**
	 * Fetches one store by code and, when a position is given, fills in the distance from it in
	 * miles. If RestClient returns nothing, an empty Store is returned instead of null.
	 */
	public Store getFavoriteStore(Context ctx, double latitude, double longitude, String storeCode) throws IOException, PxException
	{
		JSONObject response = null;
		
		try
		{
			// Copies of the caller's position, used below only to decide whether a distance can be
			// computed.
			double latitudeValue = latitude;
			double longitudeValue = longitude;
			
			try
			{
				response = RestClient.getFavoriteStore(ctx, url, version, merchantId, storeCode);
			}
			catch (PxInvalidTokenException e)
			{
				try
				{
					refreshToken(ctx,getCardNumber());
					response = RestClient.getFavoriteStore(ctx, url, version, merchantId, storeCode);
				}
				catch (PxException ex)
				{
					throw ex;
				}
				catch (PxInsufficientTokenScopeException ex)
				{
					throw new PxException(ex.getMessage(), ex.getResponse() == null ? null : ex.getResponse());
				}
				catch (Exception ex)
				{
					throw new PxException(ex.getMessage(), null);
				}
			}
			catch (PxException e)
			{
				throw e;
			}
			catch (PxInsufficientTokenScopeException e)
			{
				throw new PxException(e.getMessage(), e.getResponse() == null ? null : e.getResponse());
			}
			catch (Exception e)
			{
				throw new PxException(e.getMessage(), null);
			}

			Store location = new Store();
			
			if (response != null) {
				location = LocationJSON.fromJSON(response);
				
				// A zero latitude or longitude means no position was given, so no distance is set.
				// A real point on the equator or the prime meridian is skipped as well.
				if (latitudeValue != 0 && longitudeValue != 0) {
					if (location.getLatitude() != null && location.getLongitude() != null) {
						Location locationA = new Location("point A");
						locationA.setLatitude(latitudeValue);
						locationA.setLongitude(longitudeValue);
						Location locationB = new Location("point B");
						locationB.setLatitude(location.getLatitude());
						locationB.setLongitude(location.getLongitude());
				
						// distanceTo returns meters, and the factor converts meters to miles: for
						// example, 1609.344 meters becomes 1.0 mile.
						double distance = (locationA.distanceTo(locationB)) * .000621371192;
						location.setDistance(distance);
					}
				}
			} 
			
			return location;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}


	/**
	 * Lists stores in a state or province and adds the distance in miles from the given position.
	 * The "result" check runs after parsing, so a reply whose result is missing or "failure"
	 * throws even when it lists stores. It returns null when there are no stores and the result is
	 * not a failure.
	 */
	public List<Store> locationsForStateProvinceList(Context ctx, double latitude, double longitude, Integer maxLocations, String stateProvince, String country) throws IOException, PxException 
	{
		JSONObject response = null;
		
		try
		{
			List<Store> locations = null;
			double latitudeValue = latitude;
			double longitudeValue = longitude;
			
			try
			{
				response = RestClient.getLocationsForStateProvince(ctx, url, version, merchantId, maxLocations, stateProvince, country);
			}
			catch (PxInvalidTokenException e)
			{
				try
				{
					refreshToken(ctx,getCardNumber());
					response = RestClient.getLocationsForStateProvince(ctx, url, version, merchantId, maxLocations, stateProvince, country);
				}
				catch (PxException ex)
				{
					throw ex;
				}
				catch (PxInsufficientTokenScopeException ex)
				{
					throw new PxException(ex.getMessage(), ex.getResponse() == null ? null : ex.getResponse());
				}
				catch (Exception ex)
				{
					throw new PxException(ex.getMessage(), null);
				}
			}
			catch (PxException e)
			{
				throw e;
			}
			catch (PxInsufficientTokenScopeException e)
			{
				throw new PxException(e.getMessage(), e.getResponse() == null ? null : e.getResponse());
			}
			catch (Exception e)
			{
				throw new PxException(e.getMessage(), null);
			}
			
			JSONArray locationArray = response.optJSONArray("locations");
			
			if (locationArray != null && locationArray.length() != 0)
			{
				locations = new ArrayList<Store>();
				
				for (int i = 0; i < locationArray.length(); i++)
				{
					locations.add(LocationJSON.fromJSON(locationArray.getJSONObject(i)));
				}
				
				// Same meters-to-miles conversion as getFavoriteStore. Only stores with both
				// coordinates get a distance; the others keep whatever LocationJSON set.
				if (latitudeValue != 0 && longitudeValue != 0) {
					for (Store locs : locations) {
						if (locs.getLatitude() != null && locs.getLongitude() != null) {
							Location locationA = new Location("point A");
							locationA.setLatitude(latitudeValue);
							locationA.setLongitude(longitudeValue);
							Location locationB = new Location("point B");
							locationB.setLatitude(locs.getLatitude());
							locationB.setLongitude(locs.getLongitude());
				
							double distance = (locationA.distanceTo(locationB)) * .000621371192;
							locs.setDistance(distance);
						}
					}
				}

				String resultField = JSONUtil.optString(response, "result");

				// Both a missing result and "failure", in any case, raise the server's
				// errorMessage.
				if (resultField == null || resultField.equalsIgnoreCase("failure"))
				{
					String errorMessage = JSONUtil.optString(response, "errorMessage");

					throw new PxException(errorMessage, response.toString());
				}
			}
			else
			{
				// This branch keeps the same result check when no stores were returned, so an
				// empty failure reply is not mistaken for an empty success.
				String resultField = JSONUtil.optString(response, "result");
				
				if (resultField == null || resultField.equalsIgnoreCase("failure"))
				{
					String errorMessage = JSONUtil.optString(response, "errorMessage");

					throw new PxException(errorMessage, response.toString());
				} 
			}
			
			return locations;
		}
		catch (JSONException e)
		{
			// The JSON failure is logged as well as rethrown with the reply attached.
			Log.e("JSONException", "" + e.toString());
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	/**
	 * Finds stores near a postal code, with the same refresh-and-retry and null-when-empty rules
	 * as nearbyLocations.
	 */
	public List<Store> nearbyLocationsForPostalCode(Context ctx, String postalCode, Double maxDistance, Integer maxLocations, String storeGroupCode) throws IOException, PxException
	{
		JSONObject response = null;
		
		try
		{
			try
			{
				response = RestClient.getNearbyLocationsForPostalCode(ctx, url, version, merchantId, postalCode, maxDistance, maxLocations, storeGroupCode);
				
				// This is a substring test on the whole reply text, so "invalid_postal_code"
				// appearing in any field triggers it. The PxException thrown here reaches the
				// outer PxException handler and is rethrown unchanged.
				if (response.toString().contains("invalid_postal_code"))
				{
					throw new PxException("invalid", response.toString());
				}
			}
			catch (PxInvalidTokenException e)
			{
				try
				{
					refreshToken(ctx,getCardNumber());
					response = RestClient.getNearbyLocationsForPostalCode(ctx, url, version, merchantId, postalCode, maxDistance, maxLocations, storeGroupCode);
				}
				catch (PxException ex)
				{
					throw ex;
				}
				catch (PxInsufficientTokenScopeException ex)
				{
					throw new PxException(ex.getMessage(), ex.getResponse() == null ? null : ex.getResponse());
				}
				catch (Exception ex)
				{
					throw new PxException(ex.getMessage(), null);
				}
			}
			catch (PxException e)
			{
				throw e;
			}
			catch (PxInsufficientTokenScopeException e)
			{
				throw new PxException(e.getMessage(), e.getResponse() == null ? null : e.getResponse());
			}
			catch (Exception e)
			{
				throw new PxException(e.getMessage(), null);
			}
			
			JSONArray locationArray = response.optJSONArray("locations");
			
			List<Store> locations = null;
			
			if (locationArray != null && locationArray.length() != 0)
			{
				locations = new ArrayList<Store>();
				
				for (int i = 0; i < locationArray.length(); i++)
				{
					locations.add(LocationJSON.fromJSON(locationArray.getJSONObject(i)));
				}
			}
			
			return locations;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}
	
	/**
	 * Registers the current, signed-in card by sending the user and account fields with the
	 * session token.
	 */
	public String register(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		return doRegister(ctx, false, userFields, accountFields, uniqueFields, null);
	}
	
	/**
	 * Edits the current card's user and account fields; doEditAccount handles the request and the
	 * reply.
	 */
	public String editAccount(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		return doEditAccount(ctx, false, userFields, accountFields, uniqueFields, null);
	}
	
	/**
	 * Creates a new card from a template and registers it anonymously; no session token is sent.
	 */
	public String createAndRegister(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		return doRegister(ctx, true, userFields, accountFields, uniqueFields, cardTemplateCode);
	}
	
	/**
	 * Shared body of register and createAndRegister. doCreate selects anonymous creation from
	 * cardTemplateCode or oauth registration of the current card, and a success reply's tokens
	 * become the session.
	 */
	private String doRegister(Context ctx, boolean doCreate, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		JSONObject response = null;
		
		try
		{
			JSONObject request = new JSONObject();
			
			if (doCreate)
			{
				request.putOpt("authentication", "anonymous");
				request.putOpt("cardTemplateCode", cardTemplateCode);
			}
			else
			{
				request.putOpt("authentication", "oauth");
				request.putOpt("printedCardNumber", getCardNumber());
				request.putOpt("access_token", getAccessToken());
			}

			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			request.putOpt("setUserFields", UserFieldsJSON.toJSON(userFields));
			request.putOpt("setAccountFields", AccountFieldsJSON.toJSON(accountFields));

			// The client credentials are sent a second time, nested under "integrationIdentifier".
			JSONObject integration = new JSONObject();
			
			integration.putOpt("identifier", clientId);
			integration.putOpt("secret", clientSecret);
			
			request.putOpt("integrationIdentifier", integration);

			// The array is always sent, and it is empty when uniqueFields is null. The server
			// reports a field in it through "uniquenessConflict".
			JSONArray enforceUniqueFields = new JSONArray();
			
			if (uniqueFields != null)
			{
				for (String field : uniqueFields)
				{
					enforceUniqueFields.put(field);
				}
			}
			
			request.put("enforceUniqueFields", enforceUniqueFields);
			
			// The create path is anonymous, so there is no token to refresh and no retry.
			if (doCreate) {
				response = RestClient.postCreateAndRegister(ctx, url, version, request.toString());
			}
			else
			{
				try {
					response = RestClient.postRegister(ctx, url, version, request.toString());
				} catch (PxInvalidTokenException e) {
					try {
						// The request keeps the first token until putOpt replaces it on the next
						// line.
						refreshToken(ctx, getCardNumber()); 	// changes the value returned by get access token, which request is built with
						request.putOpt("access_token", getAccessToken());
						response = RestClient.postRegister(ctx, url, version, request.toString());
					} catch (PxInsufficientTokenScopeException e1) {
						throw new PxException(e.getMessage(), null);
					}
				} catch (PxInsufficientTokenScopeException e) {
					throw new PxException(e.getMessage(), null);
				}
			}

			String result = JSONUtil.optString(response, "result");

			// With no "result", the "error" value, possibly null, becomes the message.
			if (result == null)
			{
				result = JSONUtil.optString(response, "error");
				throw new PxException(result, response.toString());
			}
			
			if (result.equals("success") || result.equals("cardCreatedSuccess"))
			{
				// Cleared so that fillTokenInfo records the newly registered account's token as
				// regTokenInfo. tokenInfo itself is replaced only if "oauthTokens" parses to a
				// token.
				regTokenInfo = null;
				fillTokenInfo(response.optJSONObject("oauthTokens"));
				// Stores the identity as registered.
				updateIdentity(ctx,true);
			}
			else if (result.equals("uniquenessConflict"))
			{
				// Only the first conflicting field name is reported to the caller.
				JSONArray confields = response.getJSONArray("conflictingFields");
				
				throw new PxUniquenessException(confields.getString(0));
			}
			else if (result.equals("invalidInputs"))
			{
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject errs = response.optJSONObject("errorsByField");
				
				JSONArray names = errs.names();
				
				for (int i = 0; i < names.length(); i++)
				{
					String name = names.getString(i);
					List<String> errors = new ArrayList<String>();
					
					errorsByField.put(name, errors);
					
					JSONArray fieldErrs = errs.getJSONArray(name);
					
					for (int j = 0; j < fieldErrs.length(); j++)
					{
						errors.add(fieldErrs.getString(j));
					}
				}
				
				throw new PxInvalidInputsException(errorsByField);
			}
			else 
			{
			// Any other result raises PxException with "responseMessage", which org.json's
			// optString returns as an empty string when it is absent.
			throw new PxException(response.optString("responseMessage"), response.toString());	
			}			
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
		// Returns the session's card number after the new tokens were adopted; on the create path,
		// this is the new card.
		return getCardNumber();
	}
	
	/**
	 * Creates a card anonymously from a template through the createAndEdit endpoint. The request
	 * has no access_token until the invalid-token retry adds one. On success, it adopts the
	 * returned tokens, saves the identity as registered and default, and calls
	 * getAccountInformation to refresh the tier flag before returning the card number.
	 */
	public String createAndEdit(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		JSONObject response = null;
		
		try
		{
			JSONObject request = new JSONObject();
			
			
				request.putOpt("authentication", "anonymous");
				request.putOpt("cardTemplateCode", cardTemplateCode);
			

			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			request.putOpt("setUserFields", UserFieldsJSON.toJSON(userFields));
			request.putOpt("setAccountFields", AccountFieldsJSON.toJSON(accountFields));

			JSONObject integration = new JSONObject();
			
			integration.putOpt("identifier", clientId);
			integration.putOpt("secret", clientSecret);
			
			request.putOpt("integrationIdentifier", integration);

			JSONArray enforceUniqueFields = new JSONArray();
			
			if (uniqueFields != null)
			{
				for (String field : uniqueFields)
				{
					enforceUniqueFields.put(field);
				}
			}
			
			request.put("enforceUniqueFields", enforceUniqueFields);
			
				
				try {
					response = RestClient.createAndEdit(ctx, url, version, request.toString());
				} catch (PxInvalidTokenException e) {
					try {
						refreshToken(ctx, getCardNumber()); 	// changes the value returned by get access token, which request is built with
						request.putOpt("access_token", getAccessToken());
						response = RestClient.createAndEdit(ctx, url, version, request.toString());
					} catch (PxInsufficientTokenScopeException e1) {
						throw new PxException(e.getMessage(), null);
					}
				} catch (PxInsufficientTokenScopeException e) {
					throw new PxException(e.getMessage(), null);
				}
			

			String result = JSONUtil.optString(response, "result");

			if (result == null)
			{
				result = JSONUtil.optString(response, "error");
				throw new PxException(result, response.toString());
			}
			
			if (result.equals("success") || result.equals("cardCreatedSuccess"))
			{
				// regTokenInfo is not cleared first, so fillTokenInfo sets it to this token only
				// when it was null.
				fillTokenInfo(response.optJSONObject("oauthTokens"));
				updateIdentity(ctx,true);
				updateDefaultIdentity(ctx);
			}
			else if (result.equals("uniquenessConflict"))
			{
				JSONArray confields = response.getJSONArray("conflictingFields");
				
				throw new PxUniquenessException(confields.getString(0));
			}
			else if (result.equals("invalidInputs"))
			{
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject errs = response.optJSONObject("errorsByField");
				
				JSONArray names = errs.names();
				
				for (int i = 0; i < names.length(); i++)
				{
					String name = names.getString(i);
					List<String> errors = new ArrayList<String>();
					
					errorsByField.put(name, errors);
					
					JSONArray fieldErrs = errs.getJSONArray(name);
					
					for (int j = 0; j < fieldErrs.length(); j++)
					{
						errors.add(fieldErrs.getString(j));
					}
				}
				
				throw new PxInvalidInputsException(errorsByField);
			}
			else 
			{
			throw new PxException(response.optString("responseMessage"), response.toString());	
			}			
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
		// Its result is not used. The call runs for its side effect: the tier flag for the new
		// card is stored.
		getAccountInformation(ctx);
		return getCardNumber();
	}

	/**
	 * Edit counterpart of doRegister that posts to the edit-account endpoint. Its only caller
	 * shown, editAccount, passes doCreate false, so the oauth branch with the current card and
	 * token is the one that runs.
	 */
	private String doEditAccount(Context ctx, boolean doCreate, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		JSONObject response = null;
		
		try
		{
			JSONObject request = new JSONObject();
			
			if (doCreate)
			{
				request.putOpt("authentication", "anonymous");
				request.putOpt("cardTemplateCode", cardTemplateCode);
			}
			else
			{
				request.putOpt("authentication", "oauth");
				request.putOpt("printedCardNumber", getCardNumber());
				request.putOpt("access_token", getAccessToken());
			}

			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			request.putOpt("setUserFields", UserFieldsJSON.toJSON(userFields));
			request.putOpt("setAccountFields", AccountFieldsJSON.toJSON(accountFields));

			JSONObject integration = new JSONObject();
			
			integration.putOpt("identifier", clientId);
			integration.putOpt("secret", clientSecret);
			
			request.putOpt("integrationIdentifier", integration);

			JSONArray enforceUniqueFields = new JSONArray();
			
			if (uniqueFields != null)
			{
				for (String field : uniqueFields)
				{
					enforceUniqueFields.put(field);
				}
			}
			
			request.put("enforceUniqueFields", enforceUniqueFields);
			
			// On an invalid token the refreshed token replaces the old one and the edit is posted
			// once more; a scope error becomes PxException.
			try {
				response = RestClient.postEditAccount(ctx, url, version, request.toString());
			} catch (PxInvalidTokenException e) {
				try {
					refreshToken(ctx, getCardNumber()); 	// changes the value returned by get access token, which request is built with
					request.putOpt("access_token", getAccessToken());
					response = RestClient.postEditAccount(ctx, url, version, request.toString());
				} catch (PxInsufficientTokenScopeException e1) {
					throw new PxException(e.getMessage(), null);
				}
			} catch (PxInsufficientTokenScopeException e) {
				throw new PxException(e.getMessage(), null);
			}

			String result = JSONUtil.optString(response, "result");

			if (result == null)
			{
				result = JSONUtil.optString(response, "error");
				throw new PxException(result, response.toString());
			}
			
			if (result.equals("success") || result.equals("cardCreatedSuccess"))
			{
				// As in doRegister, clearing regTokenInfo lets the tokens returned by the edit
				// become the registered token.
				regTokenInfo = null;
				fillTokenInfo(response.optJSONObject("oauthTokens"));
				updateIdentity(ctx,true);
			}
			else if (result.equals("uniquenessConflict"))
			{
				JSONArray confields = response.getJSONArray("conflictingFields");
				
				throw new PxUniquenessException(confields.getString(0));
			}
			else if (result.equals("invalidInputs"))
			{
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject errs = response.optJSONObject("errorsByField");
				
				JSONArray names = errs.names();
				
				for (int i = 0; i < names.length(); i++)
				{
					String name = names.getString(i);
					List<String> errors = new ArrayList<String>();
					
					errorsByField.put(name, errors);
					
					JSONArray fieldErrs = errs.getJSONArray(name);
					
					for (int j = 0; j < fieldErrs.length(); j++)
					{
						errors.add(fieldErrs.getString(j));
					}
				}
				
				throw new PxInvalidInputsException(errorsByField);
			}
			else 
			{
			throw new PxException(response.optString("responseMessage"), response.toString());	
			}			
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
		return getCardNumber();
	}
	
	/* PRIVATE OTHER METHODS */
	
	private void fillTokenInfo(JSONObject jo) throws JSONException
	{
		// Parses a token reply. When TokenInfoJSON yields null, the session, regTokenInfo and
		// expirationTime stay as they were.
		TokenInfo ti = TokenInfoJSON.fromJSON(jo);
		
		if (ti != null) {
			tokenInfo = ti;
			// regTokenInfo is filled only when empty. Callers that want it replaced clear it
			// first, as refreshToken and the registration methods do.
			if (regTokenInfo == null) {
				regTokenInfo = ti;
			}
			
			// expires-in is added as minutes. For example, a value of 60 gives an expiration one
			// hour from now, and with no value the field stays as it was, null after most token
			// requests.
			if (getExpiresIn() != null) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MINUTE, getExpiresIn());
				expirationTime = c.getTime();
			}
		}
	}
	
	/**
	 * Looks up a saved identity by card number only, passing null for the username. The finally
	 * block closes the database even if the lookup throws.
	 */
	private Identity getIdentity(Context ctx, String printedCardNumber)
	{
		PxDatabase pxDb = new PxDatabase(ctx);
		
		try
		{
			Identity identity = pxDb.getIdentity(null,printedCardNumber);
			
			return identity;
		}
		finally
		{
			if (pxDb != null)
			{
				pxDb.close();
			}
		}
	}

	/**
	 * Turns an account into its registered flag. A null account passes null, which keeps the
	 * stored flag.
	 */
	public void updateIdentity(Context ctx, AccountInformation acctInfo) {
		updateIdentity(ctx,acctInfo == null ? null : acctInfo.isRegistered());		
	}

	/**
	 * Updates or creates the identity row for the current username and card. A null isRegistered
	 * keeps the stored flag on update and becomes false on insert. Either way the row receives the
	 * current access and refresh tokens and expirationTime.
	 */
	private void updateIdentity(Context ctx, Boolean isRegistered) {
		PxDatabase pxDb = new PxDatabase(ctx);
		try {
			// Matched on both username and card number, so a row saved under a different username
			// for the same card is not updated here.
			Identity identity = pxDb.getIdentity(getUsername(), getCardNumber());
	
			if (identity != null)
			{
				if (isRegistered != null) {
					identity.isRegistered = isRegistered;
				}
				identity.username = getUsername();
				identity.cardNum = getCardNumber();
				identity.accessToken = getAccessToken();
				identity.refreshToken = getRefreshToken();
				identity.expirationTime = expirationTime;
				pxDb.updateIdentity(identity);
			}
			else {
				// no stored identity for this user/card yet, so insert one from the current token
				pxDb.insertIdentity(tokenInfo.getUsername(), tokenInfo.getPrintedCardNumber(), isRegistered == null ? false : isRegistered, tokenInfo.getAccessToken(), tokenInfo.getRefreshToken(), expirationTime);
			}
		} finally {
			if (pxDb != null) {
				pxDb.close();
			}
		}
	}
	
	@Override
	public void updateDefaultIdentity(Context ctx) {
		PxDatabase pxDb = new PxDatabase(ctx);
		pxDb.setDefaultIdentity(null, this.getCardNumber());
		pxDb.close();
	}
	
	@Override
	public boolean isSignedIn() {
		return getAccessToken() != null;
	}


	@Override
	public String getShortCardNumberForLocation(Context ctx, String locationCode) {
		String shortCardNumber = null;
		
		PxDatabase cardDb = new PxDatabase(ctx);
		
		ShortCardNum scn = cardDb.getShortCardNum(getCardNumber(), locationCode);
		cardDb.close();

		if (scn != null && !(scn.expirationTime.before(new Date()))) {
			shortCardNumber = scn.shortCardNum;
		}
		
		return shortCardNumber;
	}

	@Override
	public boolean hasSavedCard(Context ctx) {
		PxDatabase pxDb = new PxDatabase(ctx);
		Identity i = pxDb.getFirstIdentity();
		pxDb.close();
		return i != null;
	}
	/**
	 * Check if a card is saved
	 * @param cardNumber
	 * @return boolean isCardSaved
	 */
	public boolean isCardSaved(Context ctx, String cardNumber)
	{
		PxDatabase pxDb = new PxDatabase(ctx);
			Identity i = pxDb.getIdentity(null, cardNumber);
			pxDb.close();
			return i != null;
	}
	
	/**
	 * Returns the saved cards' numbers
	 * @param ctx
	 * @return List<String> 
	 */
	public List<String> getSavedCards(Context ctx) {
		PxDatabase pxDb = new PxDatabase(ctx);
		List<String> l = pxDb.getCards();
		pxDb.close();
		return l;
		
	}
	
	/**
	 * Card number of the default identity, or null when no default is set.
	 */
	public String getDefaultCardNumber(Context ctx)
	{
		PxDatabase pxDb = new PxDatabase(ctx);
		DefaultIdentity i = pxDb.getDefaultIdentity();
		
		
		return i !=null ? i.cardNum : null;
	}
	
	/**
	 * Position of the default identity as PxDatabase reports it.
	 */
	public int getDefaultCardIndex(Context ctx)
	{
		PxDatabase pxDb = new PxDatabase(ctx);
		int i = pxDb.getDefaultIdentityIndex();
		pxDb.close();
		return i;
	}
	
	
	@Override
	public void editExternalAccounts(Context ctx, String constrainByIntegration, String operation, List<ExternalAccount> externalAccounts) throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {
		String response = "";

		Log.i(this.toString(), "Send editExternalAccounts message");

		if (operation.equals("add") || operation.equals("set") || operation.equals("remove")) {

			try {
				JSONObject request = new JSONObject();
				request.putOpt("authentication", "oauth");
				request.putOpt("access_token", getAccessToken());
				request.putOpt("client_id", clientId);
				request.putOpt("client_secret", clientSecret);
				// Only a "set" with a non-null constrainByIntegration adds the key, and the value
				// sent is this client's id, not the parameter's value.
				if (constrainByIntegration != null && operation.equals("set")) {
					request.putOpt("constrainByIntegration", clientId);
				}
				request.putOpt("merchantId", merchantId);
				request.putOpt("operation", operation);
				request.putOpt("printedCardNumber", getCardNumber());
				JSONArray accountArray = new JSONArray();
				for (ExternalAccount ea : externalAccounts) {
					accountArray.put(ExternalAccountJSON.toJSON(ea));
				}
				request.putOpt("externalAccounts", accountArray);

				// The reply is converted to text and discarded; success is assumed when no
				// exception is thrown.
				RestClient.postEditExternalAccounts(ctx, url, version, request.toString()).toString();

			} catch (JSONException e) {
				throw new PxException(e.getMessage(), response == null ? null : response.toString());
			}
		} else {
			throw new PxException("Operation (" + operation + ") not one of {add, set, remove}", "editExternalAccounts call cancelled");
		}
	}
	
	@Override
	public ResetPasswordReply resetPassword(Context ctx, String printedCardNumber, String username, String Email, String passwordHintAnswer) throws IOException, PxException, PxInvalidInputsException {
		JSONObject response = null;
		JSONObject request = new JSONObject();

		try {
			request.putOpt("authentication", "anonymous");
			request.putOpt("merchantId", merchantId);		
			if (!TextUtils.isEmpty(printedCardNumber))
				request.putOpt("printedCardNumber", printedCardNumber);
			else if (!TextUtils.isEmpty(username))
				request.putOpt("username", username);
			else if (!TextUtils.isEmpty(Email))
				request.putOpt("email", Email);
			// Sent only when present. A previous "more_info" reply gives the question this value
			// answers.
			if (!TextUtils.isEmpty(passwordHintAnswer))
				request.putOpt("passwordHintAnswer", passwordHintAnswer);

				try {
					// The request is anonymous, so token errors from RestClient are caught and
					// ignored.
					response = RestClient.requestResetPassword(ctx, url, version, request.toString());
				} catch (PxInvalidTokenException |PxInsufficientTokenScopeException e) {
				}

				String error = JSONUtil.optString(response, "result");
				
				// "failure" joins the code and message, for example "code: message". "more_info"
				// puts the password hint question in the exception message so the caller can ask
				// it and call again with passwordHintAnswer. Any other result is parsed as the
				// reset reply.
				if (error.equals("failure")) {
					String errorCode = JSONUtil.optString(response, "errorCode");
					String errorMessage = JSONUtil.optString(response, "errorMessage");
					throw new PxException(errorCode + ": " + errorMessage, response.toString());
				} else if (error.equals("more_info")) {
					String passwordHintQuestion = JSONUtil.optString(response, "passwordHintQuestion");
					throw new PxException(passwordHintQuestion, response.toString());
				} else {
					Log.i(this.toString(), "Received reply for password reset");
					return ResetPasswordReplyJSON.fromJSON(response);
				}
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}
	
	@Override
	public JSONObject autoRechargeDisable(Context ctx, Boolean deletedSavedCard) throws PxException {
		
		JSONObject request = new JSONObject();
		JSONObject response = null;
	
		try {
			
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());
			request.put("deleteSavedCard",deletedSavedCard);

			response = RestClient.autoRechargeDisable(ctx, url, version, request.toString());
			
				} catch (JSONException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				} catch (IOException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				} catch (PxInsufficientTokenScopeException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				} catch (PxInvalidTokenException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				}
		
		String resultField = JSONUtil.optString(response, "result");

		// Only a missing result or "failure" throws; any other result is returned as the raw
		// reply.
		if (resultField == null || resultField.equalsIgnoreCase("failure")) {
			String errorMessage = JSONUtil.optString(response, "errorMessage");

			throw new PxException(errorMessage, response.toString());
		}
				
				return response;		
	}
	
	/**
	 * Deletes one saved payment card, identified by its last four digits and saved-card code. On
	 * an invalid token it refreshes and tries once more, and a failed retry reports the first
	 * exception's message.
	 */
	public JSONObject deleteSavedCreditCard(Context ctx,String lastFour, String savedCardCode) throws PxException {
		
		JSONObject response = null;
		
		try {

			response = RestClient.deleteSavedCreditCard(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(),lastFour,savedCardCode);
				} catch (PxException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				} catch (IOException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				} catch (PxInsufficientTokenScopeException e) {
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				} catch (PxInvalidTokenException e) {
					try {
						refreshToken(ctx,getCardNumber());
						response = RestClient.deleteSavedCreditCard(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(),lastFour,savedCardCode);
					} catch (Exception e1) {
						throw new PxException(e.getMessage(), response == null ? null : response.toString());
					}
				}
		
		String resultField = JSONUtil.optString(response, "result");

		// Same check as autoRechargeDisable: a missing result or "failure" throws, and anything
		// else is returned.
		if (resultField == null || resultField.equalsIgnoreCase("failure")) {
			String errorMessage = JSONUtil.optString(response, "errorMessage");

			throw new PxException(errorMessage, response.toString());
		}
				
				return response;		
	}
	
	/**
	 * Turns on automatic recharge: when the balance reaches threshold, amount is charged to the
	 * payment method. The reply is returned without a result check, so callers must inspect it.
	 */
	public JSONObject autoRechargeEnabled(Context ctx, Double amount, Double threshold,  PaymentMethod paymentMethod, Address address) throws PxException {
		
		JSONObject request = new JSONObject();
		JSONObject response = null;

		try {
			
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());
			request.put("amount", amount);
			request.put("threshold", threshold);
			request.put("paymentMethod", PaymentMethodJSON.toJSON(paymentMethod));
			// AddressJSON turns the billing address into its nested JSON form.
			request.put("address", AddressJSON.toJSON(address));
			
			
				response = RestClient.autoRechargeEnable(ctx, url, version, request.toString());
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (IOException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx,getCardNumber());
				request.put("access_token", getAccessToken());
				response = RestClient.autoRechargeEnable(ctx, url, version, request.toString());
			} catch (Exception e1) {
				throw new PxException(e.getMessage(), response == null ? null : response.toString());
			}
		}
		return response;
	}
	
	
	@Override
	public PaymentConfig getPaymentConfig(Context ctx, String cardTemplateCode) throws PxException {
		JSONObject response = null;
		try {
			
			response = RestClient.getPaymentConfig(ctx, url, version, merchantId, cardTemplateCode,getAccessToken(), clientId, clientSecret);
		} catch (PxException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (IOException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx,getCardNumber());
				response = RestClient.getPaymentConfig(ctx, url, version, merchantId, cardTemplateCode,getAccessToken(), clientId, clientSecret);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		}
		
		
		
		try {
			PaymentConfig config = null;
			
			// getString throws when "result" is missing, which ends in PxException. "success"
			// parses "config", "failure" raises errorMessage, and any other value returns null.
			if (response.getString("result").equals("success"))
			{
				try 
				{
					config = PaymentConfigJSON.fromJSON(response.getJSONObject("config"));
				} 
				catch (JSONException e)
				{
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				}
			}
			else if (response.getString("result").equals("failure"))
			{
				throw new PxException(response.getString("errorMessage"), response.toString());
			}
			
			return config;
			
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
	}
	
	
	/**
	 * Builds one display line from the recharge history. No refresh is attempted, and it returns
	 * null when there is no reply or no entry can be read.
	 */
	public String rechargeHistory(Context ctx, String failureLabel, String successLabel, String dollarSign) throws PxException {

		JSONObject response = null;
		String rechargeHistory = null;
		JSONArray ja = null;
		JSONObject jo = new JSONObject();


		try {

			response = RestClient.getRechargeHistory(ctx,url, version, merchantId, getCardNumber(), getAccessToken(), clientId, clientSecret);

			if (response != null) {
				try {
					ja = response.getJSONArray("history");
				} catch (JSONException e1) {
					throw new PxException(e1.getMessage(), response.toString());
				}

				// Starts one past the last index. That first getJSONObject throws, the handler
				// decrements i, and the loop walks backward from the last entry until one parses
				// fully. With three entries, index 3 fails, then index 2 is used; if every entry
				// fails, the loop ends at -1 with a null result.
				int i = ja.length();
				while (i >= 0) {
					try {
						jo = ja.getJSONObject(i);
					
						// transaction date and time, e.g. "2023-07-04 18:30:00"
						String transactionDatetime = jo.getString("transactionDatetime");
						String recharge_amount = jo.getString("amount");
						String recharge_state = jo.getString("transactionState");
						
						String[] dateParts, dayAndTimeParts;
						String year, month, dayAndTime, day, time;
						// A value shaped "YYYY-MM-DD hh:mm:ss" splits on '-' into year, month and
						// "DD hh:mm:ss", and the last part then splits on the space into day and
						// time.
						dateParts = transactionDatetime.split("-");
						year = dateParts[0];
						month = dateParts[1];
						dayAndTime = dateParts[2];

						dayAndTimeParts = dayAndTime.split(" ");
						day = dayAndTimeParts[0];
						time = dayAndTimeParts[1];
						String status_text;
						// Only the exact state "Failed" uses the failure label; every other state
						// counts as a success.
						if (recharge_state.equals("Failed"))
						{
							status_text = failureLabel;
						}else {
							status_text = successLabel;
						}
						// For example, labels "Declined" and "$" with amount "10.00" give
						// "Declined : $10.00 on MM/DD/YYYY at hh:mm:ss".
						rechargeHistory =  status_text + " : " + dollarSign + recharge_amount + " on " + month +"/"+ day + "/" + year+" at "+time;
						// Stops after the first readable entry, counting from the end.
						break;
					} catch (JSONException e) {
						e.printStackTrace();
						i--;
						continue;
					}
				}

			}
		} catch (PxException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (IOException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInvalidTokenException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		return rechargeHistory;
	}
	
	/**
	 * Requests the current card's referral data. Error handling matches recharge: a null reply,
	 * field errors for "invalidInputs", otherwise the server's errorMessage.
	 */
	public JSONObject referral(Context ctx) throws PxException, PxInvalidInputsException {
		JSONObject request = new JSONObject();
		JSONObject response = null;

		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());

			response = RestClient.referral(ctx, url, version, request.toString());
			Log.e("referrallink", "referral" + response);

		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx,getCardNumber());
				request.put("access_token", getAccessToken());
				response = RestClient.referral(ctx, url, version, request.toString());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
				throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		if (response == null) {
			throw new PxException("Server responded with null.", null);
		}
		
			String result = JSONUtil.optString(response, "result");

		
			if (!result.equalsIgnoreCase("success")) {

				if (result.equalsIgnoreCase("invalidInputs")) {
					Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
					JSONObject jsonErrorsByField = response.optJSONObject("errorsByField");
					JSONArray jsonErrorNames = jsonErrorsByField.names();

					try {
						for (int i = 0; i < jsonErrorNames.length(); i++) {
							List<String> errors = new ArrayList<String>();
							JSONArray fieldErrs = jsonErrorsByField.getJSONArray(jsonErrorNames.getString(i));

							for (int j = 0; j < fieldErrs.length(); j++) {
								errors.add(fieldErrs.getString(j));
							}

							errorsByField.put(jsonErrorNames.getString(i), errors);
						}
					} catch (JSONException e) {
						throw new PxException(e.getMessage(), e.toString());
					}

					throw new PxInvalidInputsException(errorsByField);
				} else {
					throw new PxException(JSONUtil.optString(response, "errorMessage"), response.toString());
				}
			}

		return response;
	}

	
	/**
	 * Fetches the user's messages from the server. There is no result check; after one
	 * invalid-token retry, every failure becomes PxException.
	 */
	public JSONObject getMyMessages(Context ctx, String username) throws PxException {

		JSONObject response = null;

		try {

			response = RestClient.getMyMessages(ctx, url, version, merchantId, username, getAccessToken(), clientId, clientSecret);
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());  // changes the value returned by get access token, which request is built with
				response = RestClient.getMyMessages(ctx, url, version, merchantId, username, getAccessToken(), clientId, clientSecret);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		return response;
	}
	
	
	/**
	 * Deletes a message on the server by its numeric code, sent as text. It is separate from
	 * deleteMessage(Context, String), which removes only the local row.
	 */
	public JSONObject  deleteMessage(Context ctx, String username,long messageCode) throws PxException {

		JSONObject response = null;
		String accessToken = this.getAccessToken();

		try {

			response = RestClient.deleteMessage(ctx, url, version, merchantId, username, String.valueOf(messageCode), accessToken, clientId, clientSecret);
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());  // changes the value returned by get access token, which request is built with
				// Reads the token again because refreshToken has replaced tokenInfo.
				accessToken = this.getAccessToken();
				response = RestClient.deleteMessage(ctx, url, version, merchantId, username, String.valueOf(messageCode), accessToken, clientId, clientSecret);
			} catch ( PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null );
			} catch (IOException e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			} catch (PxInvalidTokenException e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (IOException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		return response;
	}


	/**
	 * Charges amount to the payment method for the current card and sends a billing address.
	 * Otherwise it works the same as savedrecharge.
	 */
	public JSONObject recharge(Context ctx, Double amount, PaymentMethod paymentMethod, Address2 address) throws PxException, PxInvalidInputsException {
		JSONObject request = new JSONObject();
		JSONObject response = null;

		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());
			request.put("amount", amount);
			request.put("paymentMethod", PaymentMethodJSON.toJSON(paymentMethod));
			// Address2JSON turns the address into its nested JSON form.
			request.put("address", Address2JSON.toJSON(address));

			response = RestClient.recharge(ctx, url, version, request.toString());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx,getCardNumber());  // changes the value returned by get access token, which request is built with
				request.put("access_token", getAccessToken());
				response = RestClient.recharge(ctx, url, version, request.toString());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		if (response == null) {
			throw new PxException("Server responded with null.", null);
		}

			String result = JSONUtil.optString(response, "result");

		
			if (!result.equalsIgnoreCase("success")) {

				if (result.equalsIgnoreCase("invalidInputs")) {
					Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
					JSONObject jsonErrorsByField = response.optJSONObject("errorsByField");
					JSONArray jsonErrorNames = jsonErrorsByField.names();

					try {
						for (int i = 0; i < jsonErrorNames.length(); i++) {
							List<String> errors = new ArrayList<String>();
							JSONArray fieldErrs = jsonErrorsByField.getJSONArray(jsonErrorNames.getString(i));

							for (int j = 0; j < fieldErrs.length(); j++) {
								errors.add(fieldErrs.getString(j));
							}

							errorsByField.put(jsonErrorNames.getString(i), errors);
						}
					} catch (JSONException e) {
						throw new PxException(e.getMessage(), e.toString());
					}

					throw new PxInvalidInputsException(errorsByField);
				} else {
					throw new PxException(JSONUtil.optString(response, "errorMessage"), response.toString());
				}
			}

		return response;
	}
	
	@Override
	public TokenInfo getTokenInfo() {
	return tokenInfo;
	}

	@Override
	public List<Store> getStoresByStoreGroup(Context ctx, String storeGroupCode) throws PxException { 
		JSONObject response = null;
		
		try {
			response = RestClient.getStoreByStore(ctx, url, merchantId, version, storeGroupCode);
			
			JSONArray locationArray = response.optJSONArray("locations");
			
			List<Store> locations = null;
			
			if (locationArray != null && locationArray.length() != 0)
			{
				locations = new ArrayList<Store>();
				
				for (int i = 0; i < locationArray.length(); i++)
				{
					locations.add(LocationJSON.fromJSON(locationArray.getJSONObject(i)));
				}
			}

			return locations;
		
	} catch (JSONException e) {
		throw new PxException(e.getMessage(), response == null ? null : response.toString());
	} catch (IOException e) {
		throw new PxException(e.getMessage(), response == null ? null : response.toString());
	} catch (PxInsufficientTokenScopeException e) {
		throw new PxException(e.getMessage(), response == null ? null : response.toString());
	} catch (PxInvalidTokenException e) {
		throw new PxException(e.getMessage(), response == null ? null : response.toString());
	}
	}


	@Override
	public UserInformation getUserInformation(Context ctx, String username) throws IOException, PxException, PxInvalidTokenException{
		JSONObject response = null;
		UserInformation fields;
		try {
			response = RestClient.getUserInformation(ctx, url, merchantId, version, username, getAccessToken(), getClientId(), getClientSecret());
			fields = UserInformationJSON.fromJSON(response);
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getUserInformation(ctx, url, merchantId, version, username, getAccessToken(), getClientId(), getClientSecret());
				fields = UserInformationJSON.fromJSON(response);
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (JSONException j) {
				throw new PxException(j.getMessage(), response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		} catch (JSONException j) {
			throw new PxException(j.getMessage(), response.toString());
		}
		
		String errorMessage = JSONUtil.optString(response, "errorMessage");

		if (errorMessage != null && errorMessage != "") {
			throw new PxException(errorMessage, response.toString());
		}

		return fields;
	}

	@Override
	public String sendVerificationEmail(Context ctx, String username) throws IOException, PxException, PxInvalidTokenException{
		JSONObject response = null;
		try {
			JSONObject request = new JSONObject();
			request.putOpt("authentication", "oauth");
			request.putOpt("access_token", getAccessToken());
			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			request.putOpt("username", username);
			
			response = RestClient.sendVerificationEmail(ctx, url, version, request.toString());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber()); // changes the value returned by get access
												// token, which request is built
												// with
				JSONObject request = new JSONObject();
				request.putOpt("authentication", "oauth");
				request.putOpt("access_token", getAccessToken());
				request.putOpt("client_id", clientId);
				request.putOpt("client_secret", clientSecret);
				request.putOpt("merchantId", merchantId);
				request.putOpt("username", username);
				response = RestClient.sendVerificationEmail(ctx, url, version, request.toString());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (JSONException e1) {
				throw new PxException(e1.getMessage(), null);
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), null);
		}

		// A reply carrying errorMessage fails even if it also has other data.
		String errorMessage = JSONUtil.optString(response, "errorMessage");

		if (errorMessage != null && errorMessage != "") {
			throw new PxException(errorMessage, response.toString());
		}
		
		return JSONUtil.optString(response, "email");
	}
	
	@Override
	public EnrollmentConfig getEnrollmentConfig(Context ctx, String cardTemplateCode) throws PxException 
	{
		JSONObject response = null;
		try {
			response = RestClient.getEnrollConfig(ctx, url , version , merchantId , cardTemplateCode);		
		}catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());  // changes the value returned by get access token, which request is built with
				response = RestClient.getEnrollConfig(ctx, url , version , merchantId , cardTemplateCode);
			} catch (PxException ex) {
				throw ex;
			} catch (PxInsufficientTokenScopeException ex) {
				throw new PxException(ex.getMessage(), ex.getResponse() == null ? null : ex.getResponse());
			} catch (Exception ex) {
				throw new PxException(ex.getMessage(), null);
			}
		}catch (PxException e) {
			throw e;
		} catch (IOException e) {
				throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInsufficientTokenScopeException e) {
				throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
		try {
			EnrollmentConfig config = null;
			
			// Only "success" yields a config. Any other result returns null instead of throwing,
			// and a missing result throws through getString.
			if (response.getString("result").equals("success"))
			{
				try 
				{
					config = EnrollmentConfigJSON.fromJSON(response.getJSONObject("config"));
				} 
				catch (JSONException e)
				{
					throw new PxException(e.getMessage(), response == null ? null : response.toString());
				}
			} 
			
			return config;
			
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
	}
	
	@Override
	public JSONObject addreferral(Context ctx, String username, List<String> emails, String message,
								  String cardTemplateCode) throws PxException, PxInvalidInputsException {
		JSONObject request = new JSONObject();
		JSONObject response = null;
		JSONArray array = new JSONArray();
		if (emails != null) {
			for (int count = 0; count < emails.size(); count++) {
				array.put(emails.get(count));
			}
		}
		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("username", username);
			request.put("emails", array);
			request.put("message", message);
			request.put("cardTemplateCode", cardTemplateCode);
			// String.valueOf on a JSONObject gives the same text as toString.
			response = RestClient.addreferral(ctx, url, version, String.valueOf(request));
		} catch (PxInvalidTokenException e) {
            try {
                refreshToken(ctx, getCardNumber());
                request.put("access_token", getAccessToken());
                response = RestClient.addreferral(ctx, url, version, request.toString());
            } catch (PxInsufficientTokenScopeException e1) {
                throw new PxException(e1.getMessage(), null);
            } catch (Exception e1) {
                throw new PxException(e1.getMessage(), response == null ? null : response.toString());
            }
        } catch (PxInsufficientTokenScopeException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        } catch (Exception e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

		if (response == null) {
			throw new PxException("Server responded with null.", null);
		}

		String result = JSONUtil.optString(response, "result");

		if (!result.equalsIgnoreCase("success")) {
			if (result.equalsIgnoreCase("invalidInputs")) {
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject jsonErrorsByField = response.optJSONObject("errorsByField");
				JSONArray jsonErrorNames = jsonErrorsByField.names();

				try {
					for (int i = 0; i < jsonErrorNames.length(); i++) {
						List<String> errors = new ArrayList<String>();
						JSONArray fieldErrs = jsonErrorsByField.getJSONArray(jsonErrorNames.getString(i));

						for (int j = 0; j < fieldErrs.length(); j++) {
							errors.add(fieldErrs.getString(j));
						}

						errorsByField.put(jsonErrorNames.getString(i), errors);
					}
				} catch (JSONException e) {
					throw new PxException(e.getMessage(), e.toString());
				}

				throw new PxInvalidInputsException(errorsByField);
			} else {

				throw new PxException(JSONUtil.optString(response, "errorMessage"), response.toString());
			}
		}

		return response;
	}
	
	@Override
	public void deleteIdentity(Context ctx) {
		PxDatabase pxDb = new PxDatabase(ctx);

		try {
			Identity identity = pxDb.getIdentity(getUsername(), getCardNumber());

			if (identity != null) {
				pxDb.deleteIdentity(identity);
			}
		} finally {
			if (pxDb != null) {
				pxDb.close();
			}
		}
	}
	
	@Override
	public void deleteAllIdenties(Context ctx) {
		PxDatabase pxDb = new PxDatabase(ctx);

		try {
			pxDb.deleteAllIdentities();
			tokenInfo = null;
		} finally {
			if (pxDb != null) {
				pxDb.close();
			}
		}
	}
	
	@Override
	public void updateMessages(Context ctx, String messageCode, int messageState)
	{
	PxDatabase pxDb = new PxDatabase(ctx);
	pxDb.updateMessages(messageCode, messageState, this.getCardNumber());
	pxDb.close();	
	}
	
	@Override
	public void deleteMessage(Context ctx, String messageCode)
	{
	// Local-only delete; the finally block closes the database even if the delete throws.
	PxDatabase pxDb = new PxDatabase(ctx);
	try{
	pxDb.deleteMessageCode(messageCode, this.getCardNumber());
	}finally{
	pxDb.close();
	}
	}
	
	@Override
	public List<MessageCode> getAllMessages(Context ctx)
	{
	// Local message codes for the current card as PxDatabase returns them.
	PxDatabase pxDb = new PxDatabase(ctx);
	List<MessageCode> getMsg = pxDb.getAllMessageCodes(this.getCardNumber());
	pxDb.close();
	return getMsg;
	}
	
	@Override
	public int getUnreadMessageCount(Context ctx)
	{
	// Counted from the local store for the current card; no network call is made.
	PxDatabase pxDb = new PxDatabase(ctx);
	int count = pxDb.getUnreadCount(this.getCardNumber());
	pxDb.close();
	return count;
	}
	
	@Override
	public void setMessageAsRead(Context ctx, String msgCode)
	{
	// Read state changes only in the local message store for the current card.
	PxDatabase pxDb = new PxDatabase(ctx);
	pxDb.updateReadAndUnread(msgCode, this.getCardNumber());
	pxDb.close();
	}

	/* Function to get the stored short card number and expiration datetime for a store
	 * @param storeCode
	 * @return CheckinShortCardNumber
	 */
	public CheckinShortCardNumber getOneCheckinCode(Context ctx, String storeCode) {
		// Returns the cached check-in code row for this card and store, or null when none is
		// stored. The database is closed on both branches.
		PxDatabase pxDb = new PxDatabase(ctx);
		CheckinShortCardNumber checkin = new CheckinShortCardNumber();

		checkin =pxDb.getOneCheckinCode(this.getCardNumber(), storeCode);
		if(checkin == null){
			pxDb.close();
			checkin = null;
		}else{
			pxDb.close();
		}
		return checkin;
	}
	/* Function to get the stored check-in code with the latest closing time
	 * @param
	 * @return CheckinShortCardNumber
	 */
	public CheckinShortCardNumber getOneCheckinCode(Context ctx) {
		// Returns the stored check-in code with the latest closing time for the current card. The
		// list is sorted ascending by closing time and the last entry is taken. A null or empty
		// list gives null.
		CheckinShortCardNumber checkin = null ;
		PxDatabase pxDb = new PxDatabase(ctx);
		List<CheckinShortCardNumber> checkinCodeList = pxDb.getOneCheckinCode(this.getCardNumber());

		if(pxDb != null){
			pxDb.close();
		}
		if(checkinCodeList != null){
			Collections.sort(checkinCodeList,new ListComparator());
			if(checkinCodeList.size() > 0){
				checkin = checkinCodeList.get(checkinCodeList.size()-1);
			}
		}
		return checkin;
	}

	/**
	 * Orders check-in codes by closing time, earliest first. If either closing time is null, the
	 * pair compares as equal (0).
	 */
	public class ListComparator implements Comparator<CheckinShortCardNumber> {

		@Override
		public int compare(CheckinShortCardNumber lhs, CheckinShortCardNumber rhs) {
			int i = 0;
			if(lhs.getClosingTime() != null && rhs.getClosingTime() != null){
			Date date1 = lhs.getClosingTime();
			Date date2 = rhs.getClosingTime();
				// For example, a code closing at 10:00 against one closing at 12:00 gives -1, so
				// it sorts first.
				if(date1.compareTo(date2) < 0){
					i = -1;
				}else if( date1.compareTo(date2) > 0){
					i = 1;
				}
			}
			return i;
		}
	}
	/* Function to delete the stored check-in code for a store
	 * @param storeCode
	 */
	public void deleteCheckinCode(Context ctx, String storeCode) {
		// Deletes the stored check-in code for this card and store; the finally block closes the
		// database.
		PxDatabase pxDb = new PxDatabase(ctx);

		try {
			pxDb.deleteCheckinCode(getCardNumber(), storeCode);
		} finally {
			if (pxDb != null) {
				pxDb.close();
			}
		}
	}
	
	@Override
	public String createAndRegister(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode, boolean keepMeValue) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		// Same creation as createAndRegister without keepMeValue, but the keep-me choice decides
		// whether the new identity is saved.
		return doRegister(ctx, true, userFields, accountFields, uniqueFields, cardTemplateCode,keepMeValue);
	}
	
	/**
	 * Keep-me variant of doRegister. On success it clears the session, deletes every stored
	 * identity for all cards, adopts the returned tokens, and saves the new identity as registered
	 * only when keepMeValue is true. With keepMeValue false, nothing is stored, so a later
	 * refreshToken for this card fails.
	 */
	private String doRegister(Context ctx, boolean doCreate, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode, boolean keepMeValue) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		JSONObject response = null;
		
		try
		{
			JSONObject request = new JSONObject();
			
			if (doCreate)
			{
				request.putOpt("authentication", "anonymous");
				request.putOpt("cardTemplateCode", cardTemplateCode);
			}
			else
			{
				// On the oauth path the request is built from the current session before the
				// success branch wipes it.
				request.putOpt("authentication", "oauth");
				request.putOpt("printedCardNumber", getCardNumber());
				request.putOpt("access_token", getAccessToken());
			}

			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);
			request.putOpt("setUserFields", UserFieldsJSON.toJSON(userFields));
			request.putOpt("setAccountFields", AccountFieldsJSON.toJSON(accountFields));

			JSONObject integration = new JSONObject();
			
			integration.putOpt("identifier", clientId);
			integration.putOpt("secret", clientSecret);
			
			request.putOpt("integrationIdentifier", integration);

			JSONArray enforceUniqueFields = new JSONArray();
			
			if (uniqueFields != null)
			{
				for (String field : uniqueFields)
				{
					enforceUniqueFields.put(field);
				}
			}
			
			request.put("enforceUniqueFields", enforceUniqueFields);
			
			if (doCreate) {
				response = RestClient.postCreateAndRegister(ctx, url, version, request.toString());
			}
			else
			{
				try {
					response = RestClient.postRegister(ctx, url, version, request.toString());
				} catch (PxInvalidTokenException e) {
					try {
						refreshToken(ctx, getCardNumber()); 	// changes the value returned by get access token, which request is built with
						request.putOpt("access_token", getAccessToken());
						response = RestClient.postRegister(ctx, url, version, request.toString());
					} catch (PxInsufficientTokenScopeException e1) {
						throw new PxException(e.getMessage(), null);
					}
				} catch (PxInsufficientTokenScopeException e) {
					throw new PxException(e.getMessage(), null);
				}
			}

			String result = JSONUtil.optString(response, "result");

			if (result == null)
			{
				result = JSONUtil.optString(response, "error");
				throw new PxException(result, response.toString());
			}
			
			if (result.equals("success") || result.equals("cardCreatedSuccess"))
			{
				tokenInfo = null;
				// Also sets tokenInfo to null, so fillTokenInfo is the only source of the new
				// session.
				deleteAllIdenties(ctx);
				// regTokenInfo is not cleared in this variant, so it changes only if it was null.
				fillTokenInfo(response.optJSONObject("oauthTokens"));
				if (keepMeValue){
				updateIdentity(ctx,true);
				}
			}
			else if (result.equals("uniquenessConflict"))
			{
				JSONArray confields = response.getJSONArray("conflictingFields");
				
				throw new PxUniquenessException(confields.getString(0));
			}
			else if (result.equals("invalidInputs"))
			{
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject errs = response.optJSONObject("errorsByField");
				
				JSONArray names = errs.names();
				
				for (int i = 0; i < names.length(); i++)
				{
					String name = names.getString(i);
					List<String> errors = new ArrayList<String>();
					
					errorsByField.put(name, errors);
					
					JSONArray fieldErrs = errs.getJSONArray(name);
					
					for (int j = 0; j < fieldErrs.length(); j++)
					{
						errors.add(fieldErrs.getString(j));
					}
				}
				
				throw new PxInvalidInputsException(errorsByField);
			}
			else 
			{
			throw new PxException(response.optString("responseMessage"), response.toString());	
			}			
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
		
		return getCardNumber();
	}
	
	/**
	 * Registers the current card, saving its identity only when keepMeValue is true.
	 */
	public String register(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, boolean keepMeValue) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException
	{
		return doRegister(ctx, false, userFields, accountFields, uniqueFields, null,keepMeValue);
	}
	
	
	/**
	 * Lists stores in a state or province without distances or a "result" check, and returns null
	 * when none are listed.
	 */
	public List<Store> locationsForStateProvince(Context ctx, Integer maxLocations, String stateProvince, String country) throws IOException, PxException 
	{
		JSONObject response = null;
		
		try
		{
			try
			{
				response = RestClient.getLocationsForStateProvince(ctx, url, version, merchantId, maxLocations, stateProvince, country);
			}
			catch (PxInvalidTokenException e)
			{
				try
				{
					refreshToken(ctx,getCardNumber());
					response = RestClient.getLocationsForStateProvince(ctx, url, version, merchantId, maxLocations, stateProvince, country);
				}
				catch (PxException ex)
				{
					throw ex;
				}
				catch (PxInsufficientTokenScopeException ex)
				{
					throw new PxException(ex.getMessage(), ex.getResponse() == null ? null : ex.getResponse());
				}
				catch (Exception ex)
				{
					throw new PxException(ex.getMessage(), null);
				}
			}
			catch (PxException e)
			{
				throw e;
			}
			catch (PxInsufficientTokenScopeException e)
			{
				throw new PxException(e.getMessage(), e.getResponse() == null ? null : e.getResponse());
			}
			catch (Exception e)
			{
				throw new PxException(e.getMessage(), null);
			}
			
			JSONArray locationArray = response.optJSONArray("locations");
			
			List<Store> locations = null;
			
			if (locationArray != null && locationArray.length() != 0)
			{
				locations = new ArrayList<Store>();
				
				for (int i = 0; i < locationArray.length(); i++)
				{
					locations.add(LocationJSON.fromJSON(locationArray.getJSONObject(i)));
				}
			}
			
			return locations;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	
	}

	@Override
	public List<SavedCreditCardResponsePaymentMethod> getSavedCardDetails(Context ctx) throws IOException, PxException, PxInvalidTokenException {
		JSONObject response;

		try {
			response = RestClient.getSavedCardDetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getSavedCardDetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e.getMessage(), null);
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		}

		String resultField = JSONUtil.optString(response, "result");

		if (resultField == null || !resultField.equalsIgnoreCase("success"))
		{
			String errorMessage = JSONUtil.optString(response, "errorMessage");

			throw new PxException(errorMessage, response.toString());
		}

		List<SavedCreditCardResponsePaymentMethod> savedCards = new ArrayList<>();

		JSONArray savedCardArray = response.optJSONArray("savedCards");

		if (savedCardArray != null)
		{
			for (int i = 0; i < savedCardArray.length(); i++)
			{
				try
				{
					savedCards.add(SavedCreditCardResponsePaymentMethodJSON.fromJSON(savedCardArray.getJSONObject(i)));
				} catch (JSONException e) {
					throw new PxException(e.getMessage(), response.toString());
				}
			}
		}
		else
		{
			savedCards = null;
		}

		return savedCards;
	}

	@Override
	public JSONObject addPaymentDetails(Context ctx, String methodType, String lastFour, String savedCardCode, PaymentMethod paymentMethod, Address2 address, Boolean isAutoRechargeDefault, Boolean isPayMobiledefault, String nickName) throws PxException, PxInvalidInputsException {

		JSONObject request = new JSONObject();
		JSONObject response = null;

		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());
			request.put("isAutoRechargeDefault", isAutoRechargeDefault);
			request.put("isPayByMobileDefault", isPayMobiledefault);
			request.put("nickname", nickName);
			request.put("paymentMethod", PaymentMethodJSON.toJSON(paymentMethod));
			request.put("address", Address2JSON.toJSON(address));

			if (methodType.equals("save")) {
				response = RestClient.addPaymentDetails(ctx, url, version, request.toString());
			} else if (methodType.equals("update")) {
				request.put("lastFour", lastFour);
				request.put("savedCardCode", savedCardCode);
				response = RestClient.editPaymentDetails(ctx, url, version, request.toString());
			}
		} catch (PxInvalidTokenException e) {
			try {

				refreshToken(ctx, getCardNumber());
				request.put("access_token", getAccessToken());
				if (methodType.equals("save")) {
					response = RestClient.addPaymentDetails(ctx, url, version, request.toString());
				} else if (methodType.equals("update")) {
					// The update keys are put again on the retry; put overwrites, so the values
					// are the same as in the first attempt.
					request.put("lastFour", lastFour);
					request.put("savedCardCode", savedCardCode);
					response = RestClient.editPaymentDetails(ctx, url, version, request.toString());
				}
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		if (response == null) {
			throw new PxException("Server responded with null.", null);
		}

		String result = JSONUtil.optString(response, "result");
		String compareString = "";
		// The expected success value depends on the operation: "addSuccess" for save,
		// "editSuccess" for update, compared ignoring case.
		if (methodType.equals("save")) {
			compareString = "addSuccess";
		} else if (methodType.equals("update")) {
			compareString = "editSuccess";
		}

		if (!result.equalsIgnoreCase(compareString)) {
			if (result.equalsIgnoreCase("invalidInputs")) {
				Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
				JSONObject jsonErrorsByField = response.optJSONObject("errorsByField");
				JSONArray jsonErrorNames = jsonErrorsByField.names();

				try {
					for (int i = 0; i < jsonErrorNames.length(); i++) {
						List<String> errors = new ArrayList<String>();
						JSONArray fieldErrs = jsonErrorsByField.getJSONArray(jsonErrorNames.getString(i));

						for (int j = 0; j < fieldErrs.length(); j++) {
							errors.add(fieldErrs.getString(j));
						}

						errorsByField.put(jsonErrorNames.getString(i), errors);
					}
				} catch (JSONException e) {
					throw new PxException(e.getMessage(), e.toString());
				}

				throw new PxInvalidInputsException(errorsByField);
			} else {
				throw new PxException(JSONUtil.optString(response, "errorMessage"), response.toString());
			}
		}
		return response;
	}


	/**
	 * Fetches the open check for a check-in code at a store. A "success" reply is parsed from its
	 * "check" object, and any other result returns null. JSON errors are printed and also return
	 * null.
	 */
	public Check getOpenCheckDetails(Context ctx,String shortCardNumber, String storeCode) throws IOException, PxException {

		JSONObject response = null;
		Check check = null;

		try {
			response = RestClient.getOpenCheckDetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), shortCardNumber, storeCode, getClientId(), getClientSecret(), getAccessToken());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getOpenCheckDetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), shortCardNumber, storeCode, getClientId(), getClientSecret(), getAccessToken());
			}catch (PxInsufficientTokenScopeException e1) {
				e1.printStackTrace();
		}catch (Exception e1) {
					throw new PxException(e1.getMessage(), response == null ? null : response.toString());
		}
			// Printed after a successful retry as well, since this line runs whenever the retry
			// did not throw.
			e.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			e.printStackTrace();
		}

		try {
			if (response.optString("result").equals("success"))
			{
				JSONObject checkJson = response.getJSONObject("check");
				check = OpenCheckJSON.fromJSON(checkJson);
			}
			else
			{
				check = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return check;
	}// end of getOpenCheckDetails method.


	/**
	 * Fetches completed orders and returns the raw reply without a result check. Scope errors are
	 * printed rather than thrown.
	 */
	public JSONObject getCompletedOrders(Context ctx) throws IOException, PxException {

		JSONObject response = null;

		try {
			response = RestClient.getCompletedOrders(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getClientId(), getClientSecret(), getAccessToken());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getCompletedOrders(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getClientId(), getClientSecret(), getAccessToken());
			}catch (PxInsufficientTokenScopeException e1) {
				e1.printStackTrace();
			}catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
			e.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			e.printStackTrace();
		}

		return response;

	} // end of getCompletedOrders method.


	/**
	 * Fetches a closed check by its mobile payment code. A null reply or "failure" gives null.
	 */
	public Check getClosedCheckDetails(Context ctx, String mMobilePaymentCode) throws IOException, PxException {

		JSONObject response = null;
		Check check = null;

		try {
			response = RestClient.getClosedCheckDetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), mMobilePaymentCode, getClientId(), getClientSecret(), getAccessToken());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getClosedCheckDetails(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), mMobilePaymentCode, getClientId(), getClientSecret(), getAccessToken());
			}catch (PxInsufficientTokenScopeException e1) {
				e1.printStackTrace();
			}catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
			e.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			e.printStackTrace();
		}

		try {
			// Starts as an empty Check. If "check" is missing from a non-failure reply, the JSON
			// error is printed and this empty object is returned, not null.
			check = new Check();
			if (response == null || "failure".equals(JSONUtil.optString(response, "result")))
			{
				check = null;
			}
			else
			{
				JSONObject checkJson = response.getJSONObject("check");
				check = OpenCheckJSON.fromJSON(checkJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return check;
	}// end of getClosedCheckDetails method.


	/**
	 * Pays an open check with the given payment method, adding a tip only when it is greater than
	 * zero. The raw reply is returned.
	 */
	public JSONObject payCheck(Context ctx,String shortCardNumber, String checkNumber, String storeCode, PaymentMethod paymentMethod, Double amount, Double tip) throws PxException, PxInvalidInputsException {
		JSONObject request = new JSONObject();
		JSONObject response = null;

		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("client_id", clientId);
			request.put("client_secret", clientSecret);
			request.put("access_token", getAccessToken());
			request.put("printedCardNumber", getCardNumber());
			request.put("shortCardNumber", shortCardNumber);
			request.put("checkNumber", checkNumber);
			request.put("storeCode", storeCode);
			request.put("paymentMethod", PaymentMethodJSON.toJSON(paymentMethod));
			request.put("amount", amount);
			if (tip > 0){
				request.put("tip", tip);
			}

			response = RestClient.payCheck(ctx, url, version, request.toString());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx,getCardNumber());  // changes the value returned by get access token, which request is built with
				request.put("access_token", getAccessToken());
				response = RestClient.payCheck(ctx, url, version, request.toString());

			} catch (PxInsufficientTokenScopeException e1) {

				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), response == null ? null : response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		if (response == null) {
			throw new PxException("Server responded with null.", null);
		}

		// The result value is read and not used, so callers must check the returned reply's
		// "result" themselves.
		JSONUtil.optString(response, "result");


		return response;
	}

	/**
	 * Check-in that caches its code in the check-in code table, with store name, closing time and
	 * pay-by-mobile flag, instead of the short-card-number table used by checkIn. The request and
	 * retry are the same as in checkIn.
	 */
	public CheckinReply storeCheckIn(Context ctx,Store store) throws IOException, PxException, PxAlreadyCheckedInException, PxInvalidTokenException
	{
		JSONObject response = null;

		try
		{
			JSONObject request = new JSONObject();
			request.putOpt("authentication", "oauth");
			request.putOpt("access_token", getAccessToken());
			request.putOpt("client_id", clientId);
			request.putOpt("client_secret", clientSecret);
			request.putOpt("merchantId", merchantId);

			if (store != null)
			{
				request.putOpt("storeCode", store.getCode());
			}
			request.putOpt("username", getUsername());
			request.putOpt("printedCardNumber", getCardNumber());
			request.putOpt("checkinTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
			JSONObject account = new JSONObject();
			account.putOpt("printedCardNumber", getCardNumber());
			request.putOpt("account", account);

			try {
				response = RestClient.postCheckin(ctx, url, version, request.toString());
			} catch (PxInvalidTokenException e) {
				try {
					refreshToken(ctx, getCardNumber());
					request.putOpt("access_token", getAccessToken());
					response = RestClient.postCheckin(ctx, url, version, request.toString());
				} catch (PxInsufficientTokenScopeException e1) {
					throw new PxException(e.getMessage(), null);
				}
			} catch (PxInsufficientTokenScopeException e) {
				throw new PxException(e.getMessage(), null);
			}

			String result = JSONUtil.optString(response, "result");

			if (!result.equals("success"))
			{
				String errorCode = JSONUtil.optString(response, "errorCode");
				String errorMessage = JSONUtil.optString(response, "errorMessage");

				if (errorCode.equalsIgnoreCase("checkin.already_checked_in"))
				{
					PxDatabase cardDb = new PxDatabase(ctx);
					CheckinShortCardNumber scn = null;

					// Without a store there is no lookup, so the exception below carries a null
					// code and expiration.
					if (store != null)
					{
						scn = cardDb.getOneCheckinCode(getCardNumber(), store.getCode());
					}

					cardDb.close();

					String shortCardNumber = null;
					Date expiration = null;

					// As in checkIn, the cached code is passed on only while its closing time has
					// not passed.
					if (scn != null && !(scn.getClosingTime().before(new Date()))) {
						shortCardNumber = scn.getShortCardNumber();
						expiration = scn.getClosingTime();
					}

					throw new PxAlreadyCheckedInException(errorMessage, shortCardNumber, expiration);
				}
				else
				{
					throw new PxException(errorMessage, response.toString());
				}
			}

			CheckinReply ci = CheckinReplyJSON.fromJSON(response);
			if (ci.getShortCardNumber() != null) {
				PxDatabase cardDb = new PxDatabase(ctx);
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				c.add(Calendar.MINUTE, 30);
				Date expirationTime;
				try {
					expirationTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")).parse(ci.getExpirationTime());
				} catch (ParseException pe) {
					expirationTime = c.getTime();
					Log.e("PXAPI", "Unable to parse expiration time. Assuming 30 minutes.");
				}

				// The store's pay-by-mobile flag is saved with the code. Without a store it is
				// saved as false.
				cardDb.updateCheckinCode(getCardNumber(), ci.getStoreCode(),ci.getStoreName(),ci.getShortCardNumber(),expirationTime,store != null && store.getIsPayByMobileActive());
				cardDb.close();
			}

			return ci;
		}
		catch (JSONException e)
		{
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}


	/**
	 * Asks for a receipt to be sent for a mobile payment code using the given delivery method. A
	 * scope error on the first call is printed, and the method then returns null; a reply is
	 * returned raw.
	 */
	public JSONObject requestEmailReceipt(Context ctx, String mobilePaymentCode, String emailAddress, String deliveryMethod) throws IOException, PxException, PxInvalidTokenException{
		JSONObject response = null;
		JSONObject request = new JSONObject();
		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("printedCardNumber", getCardNumber());
			request.put("client_id", getClientId());
			request.put("client_secret", clientSecret);
			request.put("mobilePaymentCode", mobilePaymentCode);
			request.put("email", emailAddress);
			request.put("deliveryMethod", deliveryMethod);
			request.put("access_token", getAccessToken());
			response = RestClient.postEmailReceiptRequest(ctx, getUrl(), getVersion(), request.toString());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				request.put("access_token", getAccessToken());
				response = RestClient.postEmailReceiptRequest(ctx, getUrl(), getVersion(), request.toString());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e.getMessage(), null);
			} catch (Exception e2) {
				throw new PxException(e2.getMessage(), response == null ? null : response.toString());
			}
			e.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}

		return response;
	}


	/**
	 * Fetches the open check together with rewards that could apply to it. A "success" reply is
	 * parsed as a whole and anything else returns null. A JSON error is printed and leaves null.
	 */
	public CheckWithRewards getOpenCheckWithAvailableRewards(Context ctx,String shortCardNumber, String storeCode) throws IOException, PxException {
		JSONObject response = null;
		CheckWithRewards checkWithRewards = null;
		try {

			response = RestClient.getOpenCheckWithAvailableRewards(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), shortCardNumber, storeCode, getClientId(), getClientSecret(), getAccessToken());
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getOpenCheckWithAvailableRewards(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), shortCardNumber, storeCode, getClientId(), getClientSecret(), getAccessToken());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), null);
			}
			// Reached only after a successful retry; it prints the original invalid-token error.
			e.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		}
		try {
			if (response.optString("result").equals("success"))
			{
				checkWithRewards = CheckWithRewardsJSON.fromJSON(response);
			}
			else
			{
				checkWithRewards = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return checkWithRewards;
	}// end of getOpenCheckWithAvailableRewards method.

	
	
	/**
	 * Applies an amount from a reward wallet to the open check and returns the raw reply. Every
	 * failure becomes PxException without a reply attached.
	 */
	public JSONObject applyRewardsToCheck(Context ctx,String shortCardNumber, String storeCode, int walletCode, double amount) throws IOException, PxException {
		JSONObject response = null;
		JSONObject request = new JSONObject();

		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("printedCardNumber", getCardNumber());
			request.put("client_id", getClientId());
			request.put("client_secret", clientSecret);
			request.put("shortCardNumber", shortCardNumber);
			request.put("storeCode", storeCode);
			request.put("walletCode", walletCode);
			request.put("amount", amount);
			request.put("access_token", getAccessToken());

			response = RestClient.applyRewardsToCheck(ctx, getUrl(), getVersion(), request.toString());
		} catch (PxInvalidTokenException e) {
			e.printStackTrace();
			try {
				refreshToken(ctx, getCardNumber());
				request.put("access_token", getAccessToken());
				response = RestClient.applyRewardsToCheck(ctx, getUrl(), getVersion(), request.toString());
			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), null);
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		}catch (Exception e) {
			throw new PxException(e.getMessage(), null);
		}

		return response;
	}// end of applyRewardsToCheck method.

	@Override
	public List<Store> getFavStores(Context ctx, String cardTemplateCode) throws PxException {
		JSONObject response = null;

		try {
			response = RestClient.getFavStoresRestClient(ctx, url, merchantId, version, cardTemplateCode);
			JSONArray locationArray = response.optJSONArray("locations");

			List<Store> locations = null;

			if (locationArray != null && locationArray.length() != 0)
			{
				locations = new ArrayList<Store>();

				for (int i = 0; i < locationArray.length(); i++)
				{
					locations.add(LocationJSON.fromJSON(locationArray.getJSONObject(i)));
				}
			}

			return locations;

		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (IOException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		} catch (PxInvalidTokenException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	/**
	 * Asks the server for an authorization grant for another client id on behalf of the signed-in
	 * user. On success, the grant is stored in the card's third-party refresh-token slot, where
	 * oloSSOAccessToken reads it as the authorization code.
	 */
	public JSONObject requestAuthGrant(Context ctx, String oloClientId, String oloClientSecret)
			throws PxException, Exception {
		JSONObject response = null;

		try {

			response = RestClient.requestAuthGrant(ctx, url, version, merchantId, oloClientId, clientId, clientSecret,
					getAccessToken(), scope, getUsername());
		} catch (PxInvalidTokenException e) {
			e.printStackTrace();
			try {
				refreshToken(ctx, getCardNumber());

				response = RestClient.requestAuthGrant(ctx, url, version, merchantId, oloClientId, clientId,
						clientSecret, getAccessToken(), scope, getUsername());

			} catch (PxInsufficientTokenScopeException e1) {
				throw new PxException(e1.getMessage(), null);
			} catch (Exception e1) {
				throw new PxException(e1.getMessage(), null);
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		}catch (Exception e) {
			throw new PxException(e.getMessage(), null);
		}

		// A missing result or any value other than "success" raises the server's errorMessage.
		String resultField = JSONUtil.optString(response, "result");

		if (resultField == null || !resultField.equalsIgnoreCase("success"))
		{
			String errorMessage = JSONUtil.optString(response, "errorMessage");
			throw new PxException(errorMessage, response.toString());
		}

		// set the authorization grant in the offline refresh token.
		PxDatabase db = new PxDatabase(ctx);
		// getString throws if "authorizationGrant" is missing, which the method's declared
		// Exception covers.
		db.setThirdPartyRefreshToken(getTokenInfo().getPrintedCardNumber(), response.getString("authorizationGrant"));
		db.close();
		return response;
	}

	/**
	 * Exchanges the stored authorization grant for tokens using an authorization_code grant. It
	 * stores the returned refresh token in place of the grant and returns only the access token;
	 * tokenInfo is not changed.
	 */
	public String oloSSOAccessToken(Context ctx, String oloClientId, String oloClientSecret, String redirectUri, String mCardTemplateCode)
			throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {

		PxDatabase pxDb = new PxDatabase(ctx);
		// The grant is read using the session's card number, so requestAuthGrant must have run for
		// this card first.
		String ssoRefreshToken = pxDb.getThirdPartyRefreshToken(getTokenInfo().getPrintedCardNumber());
		if (ssoRefreshToken == null) {
			Log.e(this.toString(), "failed to find sso token in the db!");
			throw new PxException("SSO Refresh Token not found", null);
		}

		// Clear expiration time, so if this fails, we don't have an expires
		// time, or the previous one
		expirationTime = null;
		JSONObject response = null;

		try {
			JSONObject request = new JSONObject();
			request.putOpt("authentication", "anonymous");
			request.putOpt("grant_type", "authorization_code"); // guest OR
			// third-party
			// credentials
			request.putOpt("client_id", oloClientId + ";mid=" + merchantId + ";ctc=" + mCardTemplateCode); // guest OR
			// third-party
			// credentials
			request.putOpt("client_secret", oloClientSecret); // third-party
			// credentials
			request.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR
			// storeCode
			request.putOpt("scope", "user_read user_write account_read account_write"); // guest
			request.putOpt("code", ssoRefreshToken); // third party
			request.putOpt("redirect_uri", redirectUri);

			response = RestClient.oloRequestGuestToken(ctx, url, version, request.toString());

			String resultField = JSONUtil.optString(response, "result");

			// This reply must carry "result": a missing result counts as failure, and an "error"
			// value is also checked afterwards.
			if (resultField == null || resultField.equalsIgnoreCase("failure"))
			{
				String errorMessage = JSONUtil.optString(response, "errorMessage");
				throw new PxException(errorMessage, response.toString());
			}

			String error = JSONUtil.optString(response, "error");

			if (error != null) {
				throw new PxException(error, response.toString());
			}

			TokenInfo ti = TokenInfoJSON.fromJSON(response);

			// The grant is single-use in this flow: it is replaced by the refresh token from the
			// reply, stored under the card number that the reply names.
			pxDb.setThirdPartyRefreshToken(ti.getPrintedCardNumber(), ti.getRefreshToken());

			return ti.getAccessToken();

		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	@Override
	public SurveyDetails getSurveyDetails(Context ctx, String messageCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException {
		JSONObject response = null;
		SurveyDetails surveyDetails = new SurveyDetails();
		try {
			response = RestClient.getSurveyDetails(ctx, getUrl(),version,getMerchantId(), getUsername(), getClientId(), getClientSecret(), getAccessToken(),messageCode);
		} catch (PxInvalidTokenException e) {
			refreshToken(ctx, getCardNumber());
			response = RestClient.getSurveyDetails(ctx, getUrl(),version,getMerchantId(), getUsername(), getClientId(), getClientSecret(), getAccessToken(),messageCode);
		}
		if (response == null){
			surveyDetails = null;
		}else{
			if (response.optString("result").equals("success"))
			{
				surveyDetails = SurveyDetailsJSON.fromJSON(response.getJSONObject("details"));
				surveyDetails.setOptedInDateTime(JSONUtil.optString(response,"optedInDatetime"));
			}
			else{
				throw new PxException(response.optString("errorMessage"), response.toString());
			}
		}

		return surveyDetails;
	}

	@Override
	public JSONObject submitSurvey(Context ctx, String code, List<SurveyAnswers> answers) throws PxException, Exception {
		JSONObject response = new JSONObject();
		try {
			response = RestClient.submitSurvey(ctx, getUrl(), getVersion(), getAccessToken(), getClientId(), getClientSecret(), getMerchantId(), getUsername(), code, SurveyAnswersJSON.toJSON(answers));
		} catch (PxInvalidTokenException e) {
			refreshToken(ctx, getCardNumber());
			response = RestClient.submitSurvey(ctx, getUrl(), getVersion(), getAccessToken(), getClientId(), getClientSecret(), getMerchantId(), getUsername(), code, SurveyAnswersJSON.toJSON(answers));
		}
		if (response == null){
			response = null;
		}else {
			if (!response.getString("result").equals("success"))
			{
				throw new PxException(response.optString("errorMessage"), response.toString());
			}
		}
		return response;
	}

	@Override
	public Program getSaleConfigForAccount(Context ctx, String imgUrl) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException {
		JSONObject response = null;
		Program program = new Program();
		try {
			response = RestClient.getSaleConfigForAccount(ctx, getUrl(), getVersion(), getMerchantId(), getClientId(), getClientSecret(), getAccessToken(), getCardNumber());
		} catch (PxException e) {
			throw e;
		} catch (PxInvalidTokenException e) {
			refreshToken(ctx, getCardNumber());
			try {
				response = RestClient.getSaleConfigForAccount(ctx, getUrl(), getVersion(), getMerchantId(), getClientId(), getClientSecret(), getAccessToken(), getCardNumber());
			} catch (PxException e1) {
				throw e1;
			} catch (PxInvalidTokenException e1) {
				throw e1;
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw e;
		}
		if (!response.optString("result").equals("success")){
			throw new PxException(response.optString("errorMessage"), response.toString());
		}
		program = ProgramJSON.fromJSON(response.optJSONObject("program"), ctx, imgUrl);
		return program;
	}

	@Override
	public JSONObject executeSaleForAccount(Context ctx, String email, RewardItemConfig selectedItem, int itemPosition, int groupNumber, int quantity, String totalprice,Contact contact,Address address) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException {
		JSONObject response = null;
		try {
			response = RestClient.executeSaleForAccount(ctx, getUrl(), getVersion(), getMerchantId(), getAccessToken(), getClientId(), getClientSecret(), getCardNumber(), selectedItem, itemPosition, groupNumber, quantity, totalprice,contact,address);
		} catch (PxInvalidTokenException e) {
			refreshToken(ctx, getCardNumber());
			response = RestClient.executeSaleForAccount(ctx, getUrl(), getVersion(), getMerchantId(), getAccessToken(), getClientId(), getClientSecret(), getCardNumber(), selectedItem, itemPosition, groupNumber, quantity, totalprice,contact,address);

		}
		if (response == null){
			response = null;
		}else {
			if (!response.optString("result").equals("success"))
			{
				throw new PxException(response.optString("errorMessage"), response.toString());
			}
		}
		return response;
	}

	@Override
	public TransactionHistory getTransactionHistory(Context ctx, String dateTime) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException {
		JSONObject response = null;
		TransactionHistory history = new TransactionHistory();
		try {
			response = RestClient.getTransactionHistory(ctx, getUrl(), getVersion(),getCardNumber(),getMerchantId(), getClientId(), getClientSecret(), getAccessToken(), dateTime);
		} catch (PxInvalidTokenException e) {
			refreshToken(ctx, getCardNumber());
			response = RestClient.getTransactionHistory(ctx, getUrl(), getVersion(),getCardNumber(),getMerchantId(), getClientId(), getClientSecret(), getAccessToken(), dateTime);
		}
		if (response == null){
			history = null;
		}else {
			if (!response.getString("result").equals("success"))
			{
				throw new PxException(response.getString("errorMessage"), response.toString());
			}
			history = TransactionHistoryJSON.fromJSON(response);
		}
		return history;
	}

	@Override
	public JSONObject transferBalances(Context ctx, String fromPrintedCardNumber, String integrationIdentifier) throws JSONException, PxException, IOException, PxInsufficientTokenScopeException {
		JSONObject response = null;
		try {
			response = RestClient.transferBalances(ctx, getUrl(), getVersion(), getClientId(), getClientSecret(), getAccessToken(), getMerchantId(),getCardNumber() ,fromPrintedCardNumber, integrationIdentifier);
		} catch (PxInvalidTokenException e) {
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.transferBalances(ctx, getUrl(), getVersion(), getClientId(), getClientSecret(), getAccessToken(), getMerchantId(),getCardNumber() ,fromPrintedCardNumber, integrationIdentifier);
			} catch (PxInvalidTokenException e1) {
				e1.printStackTrace();
			}
		}
		if (response == null){
			response = null;
		}else {
			if (!response.optString("result").equals("success"))
			{
				throw new PxException(response.optString("errorMessage"), response.toString());
			}
		}
		return response;
	}

	@Override
	public AccountInformation getAccountInformationFTG(Context ctx, String accessToken, String printedCardNumber) throws IOException, PxException, PxInvalidTokenException {
		JSONObject response = null;
		AccountInformation result;

		try	{
			response = RestClient.getAccountInformationFTG(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), accessToken, getClientId(), getClientSecret(),printedCardNumber);
			result = AccountInformationJSON.fromJSON(response);
		} catch (PxInvalidTokenException e) {
			Log.e("PxInvalidTokenException", "PxInvalidTokenException" + e);
			try {
				refreshToken(ctx, getCardNumber());
				response = RestClient.getAccountInformationFTG(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(),printedCardNumber);
				result = AccountInformationJSON.fromJSON(response);
			} catch (PxInsufficientTokenScopeException e2) {
				throw new PxException(e.getMessage(), null);
			} catch (JSONException j) {
				throw new PxException(j.getMessage(), response.toString());
			}
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		} catch (JSONException j) {
			throw new PxException(j.getMessage(), response.toString());
		}

		String resultField = JSONUtil.optString(response, "result");

		if (resultField == null || !resultField.equalsIgnoreCase("success"))
		{
			String errorMessage = JSONUtil.optString(response, "errorMessage");

			throw new PxException(errorMessage, response.toString());
		}

		if (result.getTierLabel().contains("UNREG'D"))
		{
			updateGuestPBM(ctx, true);
		}
		else
		{
			updateGuestPBM(ctx, false);
		}

		return result;
	}

	@Override
	public TokenInfo generateAccessToken(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields, String client_id, String client_secret, String ssoScope) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
		JSONObject response = null;
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt("authentication", "anonymous");
			jo.putOpt("grant_type", "http://jalvivio.com/oauth/fieldset"); // guest OR
			// third-party
			// credentials
			jo.putOpt("client_id", client_id); // guest OR third-party
			// credentials
			jo.putOpt("merchantId", merchantId); // guest OR cardTemplateCode OR
			// storeCode
			jo.putOpt("scope", ssoScope); // guest
			jo.putOpt("cardTemplateCode", cardTemplateCode); // guest
			jo.putOpt("fields", GuestAuthenticationFieldsJSON.toJSON(fields)); // guest

			response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

			String error = JSONUtil.optString(response, "error");

			if (error != null) {
				if (error.equals("insufficient_information_to_authenticate")) {
					List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();

					JSONArray tryMethods = response.optJSONArray("tryMethods");

					if (tryMethods != null) {
						for (int i = 0; i < tryMethods.length(); i++) {
							methods.add(AuthenticationMethodJSON.fromJSON(tryMethods.getJSONObject(i)));
						}
					}

					throw new PxInsufficientAuthInfoException(methods);
				}
				else if (error.equals("invalid_request")) {
					Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
					JSONObject errs = response.optJSONObject("errorsByField");

					JSONArray names = errs.names();

					for (int i = 0; i < names.length(); i++) {
						String name = names.getString(i);
						List<String> errors = new ArrayList<String>();

						errorsByField.put(name, errors);

						JSONArray fieldErrs = errs.getJSONArray(name);

						for (int j = 0; j < fieldErrs.length(); j++) {
							errors.add(fieldErrs.getString(j));
						}
					}

					throw new PxInvalidInputsException(errorsByField);
				} else {
					throw new PxException(error, response.toString());
				}
			}
			// Field errors and other sign-in methods are reported the same way as in signIn.
			return TokenInfoJSON.fromJSON(response);
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), response == null ? null : response.toString());
		}
	}

	@Override
	public Identity getTokenIfNull (Context ctx) {
		if (hasSavedCard(ctx)) {
			PxDatabase pxDb = new PxDatabase(ctx);
			Identity identity = pxDb.getFirstIdentity();
			TokenInfo ti = new TokenInfo();
			ti.setAccessToken(identity.accessToken);
			ti.setPrintedCardNumber(identity.cardNum);
			ti.setRefreshToken(identity.refreshToken);
			tokenInfo = ti;
			pxDb.close();
		}
		return null;
	}


	@Override
	public List<NeedSomethingItems> getOrderItems(Context ctx, String integrationIdentifier, String  shortCardNumber, String storeCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
		JSONObject response = null;
		List<NeedSomethingItems> needItems = null;
		try {
			try {
				response = RestClient.getOrderableItemsByCategory(ctx, url, version, merchantId, getCardNumber(), getAccessToken(), clientId, clientSecret, integrationIdentifier, shortCardNumber, storeCode);
				Log.e("getOrderItemssssssssss", "" + response);
			} catch (PxInsufficientTokenScopeException e) {
				e.printStackTrace();
			}
			if (response.optString("result").equals("success"))
			{
				JSONArray categories  = response.optJSONArray("orderableCategories");
				Log.e("a","" + categories);
				needItems = new ArrayList<NeedSomethingItems>();
				if (categories != null) {
					for (int i = 0; i < categories.length(); i++) {
						needItems.add(NeedSomethingItemsJSON.fromJSON(categories.optJSONObject(i)));
					}
				}
			}
		} catch(JSONException e){
			e.printStackTrace();
		}

		String error = JSONUtil.optString(response, "errorCode");

		if (error != null) {

			// Each test runs on the current value of error. After one substitution, later tests
			// see the English text rather than the code, so the first matching code decides the
			// message. An unknown code is passed through unchanged, for example, "invalid_store"
			// becomes "Pay By Mobile not available at this location."
			if (error.contains("server_error")) {
				error = "An error has occurred. Please ask your server for assistance.";
			}
			if (error.contains("invalid_merchant")) {
				error = "An error has occurred. Please ask your server for assistance.";
			}
			if (error.contains("not_available_for_merchant")) {
				error = "An error has occurred. Please ask your server for assistance.";
			}
			if (error.contains("no_orderable_items_for_request")) {
				error = "We're sorry, this item is not able to be ordered yet. Please ask your server for this item.";
			}
			if (error.contains("invalid_store")) {
				error = "Pay By Mobile not available at this location.";
			}
			if (error.contains("not_available_at_location")) {
				error = "We're sorry, your check is not ready to be viewed. Plese make sure you've checked in at the correct location.";
			}
			if (error.contains("not_checked_in")) {
				error = "We're sorry, your check is not ready to be viewed. Plese make sure you've checked in at the correct location";
			}
			if (error.contains("check_not_associated_with_checkin")) {
				error = "We're sorry, we your check in not ready to be viewed. Please ask your server to enter your check-in code to Pay by Mobile.";
			}
			throw new PxException(error, response.toString());
		}
		return needItems;
	}// end of getOrderItems.

	@Override
	public JSONObject submitItems(Context ctx,String integrationIdentifier, String shortCardNumber, String storeCode, JSONArray getItemID) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
		JSONObject response = null;
		JSONObject request = new JSONObject();
		try {
			request.put("authentication", "oauth");
			request.put("merchantId", merchantId);
			request.put("printedCardNumber", getCardNumber());
			request.put("client_id", getClientId());
			request.put("client_secret", clientSecret);
			request.put("shortCardNumber", shortCardNumber);
			request.put("storeCode", storeCode);
			request.put("itemCodes", getItemID);
			request.put("access_token", getAccessToken());

			response = RestClient.submitCatagoryItems(ctx, getUrl(), getVersion(), request.toString());
			Log.e("Submit Response","" + response);

		} catch (PxInvalidTokenException e) {
			e.printStackTrace();
			try {
				refreshToken(ctx, getCardNumber());
				request.put("access_token", getAccessToken());
				response = RestClient.submitCatagoryItems(ctx, getUrl(), getVersion(), request.toString());
			} catch (PxInsufficientTokenScopeException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e.printStackTrace();
			}
		} catch (PxInsufficientTokenScopeException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		String error = JSONUtil.optString(response, "errorCode");

		if (error != null) {

			// Same substitution rule as getOrderItems: the first matching code sets the message,
			// later tests see that text, and an unknown code is used as the message as is.
			if (error.contains("check_not_associated_with_checkin")) {
				error = "We're sorry, we your check in not ready to be viewed. Please ask your server to enter your check-in code to Pay by Mobile";
			}
			if (error.contains("no_items_ordered")) {
				error = "We're sorry, your check is not ready to be viewed. Plese make sure you've checked in at the correct location.";
			}
			if (error.contains("not_checked_in")) {
				error = "We're sorry, your check is not ready to be viewed. Plese make sure you've checked in at the correct location.";
			}
			if (error.contains("invalid_merchant")) {
				error = "An error has occurred. Please ask your server for assistance.";
			}
			if (error.contains("not_available_for_merchant")) {
				error = "An error has occurred. Please ask your server for assistance.";
			}
			if (error.contains("not_available_at_location")) {
				error = "We're sorry, we your check in not ready to be viewed. Please ask your server to enter your check-in code to Pay by Mobile";
			}
			if (error.contains("check_closed")) {
				error = "We're sorry, we your check in not ready to be viewed. Please ask your server to enter your check-in code to Pay by Mobile.";
			}
			if (error.contains("order_item_failed")) {
				error = "Sorry! Your request couldn't be processed. Please ask your server for assistance.";
			}
			if (error.contains("item_not_orderable")) {
				error = "Sorry! Your request couldn't be processed. Please ask your server for assistance";
			}

			throw new PxException(error, response.toString());
		}

		return response;

	}//end of submit items.

}
