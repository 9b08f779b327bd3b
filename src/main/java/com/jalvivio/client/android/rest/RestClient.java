/*
 * Static HTTP client that turns app calls into requests against a versioned REST service and
 * returns each reply as a JSONObject. Every endpoint method builds its URL as base url + version +
 * fixed path. It then either gathers query parameters into a map for get or delete, through
 * buildSanitizedRequest, or hands a JSON string to post or postWithHeaders. All four senders end
 * in execute, which runs the request, turns matching 401 replies into token exceptions, wraps
 * other failures in PxException and parses the body. The static fields bool_account_info and
 * account_status let some account calls make execute keep the raw reply text, and request and
 * reply bodies are logged through masking helpers.
 */
package com.jalvivio.client.android.rest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Contact;
import com.jalvivio.client.android.api.RewardItemConfig;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.json.ExecuteSaleConfigJSON;
import com.jalvivio.client.android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the two static fields below are shared by every caller and every
 * thread that uses this class.
 */
public class RestClient {

    /**
     * Set to true by getAccountInformation, getsavecarddetails, getSavedCardDetails and
     * getAccountInformationFTG just before their request, and read by execute after each reply. No
     * shown code sets it back to false, so once any of those runs, every later reply that execute
     * reads, from any endpoint, is stored in account_status.
     */
    private static boolean bool_account_info = false;

    /**
     * Raw reply text kept by execute while bool_account_info is true, and null until the first
     * such capture. It can hold an error body, because 4xx and 5xx bodies are stored too unless an
     * exception is thrown first, and it can be empty or null.
     */
    private static String account_status = null;

    static {
        // Runs once when the class loads, before any request. On API level 7 (ECLAIR_MR1) and
        // below it turns off HTTP keep-alive for the whole process through a system property, and
        // newer devices keep the default. Build.VERSION.SDK is a string, hence the parseInt.
        if ( Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1 ) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Returns the last body kept by execute, or null if none has been kept yet; reading it does
     * not clear it.
     */
    public static String getAccountStatus() {
        return account_status;
    }
     
    /**
     * Supplies the version part of the User-Agent header set by get, post and postWithHeaders. If
     * the package lookup fails, the error is logged and the empty string is returned, so the
     * header value ends in a bare space.
     */
    private static String getAPIVersionNumber(Context context) {
        String app_ver = "";
        try {
            app_ver = context.getPackageManager()
                             .getPackageInfo(context.getPackageName(), 0)
                             .versionName;
            // This keeps only the part of the versionName before the last dot, so "3.4.1" becomes
            // "3.4". A versionName with no dot is kept whole. A null versionName throws
            // NullPointerException, which is not caught here.
            if ( app_ver.lastIndexOf(".") >= 0 )
                app_ver=app_ver.substring(0,app_ver.lastIndexOf("."));                 
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("Jalvivio-API Version", e.getMessage()) ;
        }
        return app_ver;
    }

    /**
     * Fetches account data for one card. A null printedCardNumber returns null at once with no
     * request, so callers must handle a null result as well as exceptions. Before the request it
     * sets bool_account_info, so execute stores the raw reply in account_status.
     */
    public static JSONObject getAccountInformation(Context ctx, String url, String version, String mid, String printedCardNumber, String token, String id, String secret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        if ( printedCardNumber==null )
            return null;

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("printedCardNumber", printedCardNumber);
        m.put("access_token", token);

        // The URL is plain concatenation, so url must end with the separator and version must not:
        // url "base/" with version "v1" gives "base/v1/guest/accountInformation.json".
        String surl = url + version + "/guest/accountInformation.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        // This credential choice recurs across the class. With no secret, the client id travels as
        // the client_id query parameter, which is masked in logs. With a secret, "id:secret" is
        // UTF-8 encoded, Base64 encoded and sent as a Basic Authorization header, and client_id is
        // left out of the query.
        if ( secret == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+secret;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        // Set before get because execute checks the flag only after the reply arrives; it then
        // stays set for all later calls.
        bool_account_info = true;
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }
    
    /**
     * Same parameters, null guard and credential handling as getAccountInformation, but it does
     * not set bool_account_info itself.
     */
    public static JSONObject getRegionDefinitions(Context ctx, String url, String version, String mid, String printedCardNumber, String token, String id, String secret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        if ( printedCardNumber==null )
            return null;

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("printedCardNumber", printedCardNumber);
        m.put("access_token", token);

        String surl = url + version + "/regionevent/regionDefinitions.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( secret == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+secret;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }

    /**
     * Posts the caller's JSON string unchanged. No credentials or headers besides User-Agent are
     * added, so any token or client id must already be in jobj.
     */
    public static JSONObject postRegionEvent(Context ctx, String url, String version, String jobj) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/regionevent/regionEvent.json";

        return post(ctx, surl, jobj);
    }
    
    /**
     * Reads savedCard.json, while getSavedCardDetails further down reads savedCards.json with the
     * same parameters. Both set bool_account_info, so their replies end up in account_status.
     */
    public static JSONObject getsavecarddetails(Context ctx, String url, String version, String mid, String printedCardNumber, String token, String id, String secret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        if ( printedCardNumber==null )
            return null;

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("printedCardNumber", printedCardNumber);
        m.put("access_token", token);

        String surl = url + version + "/payment/savedCard.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( secret == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+secret;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        bool_account_info = true;
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }

    /**
     * Anonymous store search around a point. Missing limits default to a distance of 10 and 100
     * locations, sent as text, and coordinates go through Double.toString, so 40.5 is sent as
     * "40.5". storeGroupCode is sent only when given, and no headers are passed, so get adds only
     * User-Agent.
     */
    public static JSONObject getNearbyLocations(Context ctx, String url, String version, String mid, double latitude, double longitude, Double maxDistance, Integer maxLocations, String StoreGroupCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "anonymous");
        m.put("merchantId", mid);
        m.put("latitude", Double.toString(latitude));
        m.put("longitude", Double.toString(longitude));
        m.put("maxDistance", maxDistance == null ? "10" : maxDistance.toString() );
        m.put("maxLocations", maxLocations == null ? "100" : maxLocations.toString() );
        if (StoreGroupCode!=null)
        {
            m.put("storeGroupCode",StoreGroupCode.toString());
        }
        String surl = url + version + "/store/nearbyLocations.json";

        return get(ctx, buildSanitizedRequest(surl,m), null);
    }

    /**
     * Looks up one store by its code. Unlike the other store calls it sends no authentication
     * parameter, and with a null StoreIdentity the query carries only merchantId.
     */
    public static JSONObject getFavoriteStore(Context ctx, String url, String version, String mid,String StoreIdentity) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Map<String, String> m = new HashMap<String, String>();
        m.put("merchantId", mid);
        if(StoreIdentity!=null)
        {
            m.put("storeIdentity.code",StoreIdentity.toString());
        }
        String surl = url + version + "/store/store.json";
        return get(ctx, buildSanitizedRequest(surl,m), null);
    }

    /**
     * Same defaults and optional storeGroupCode as getNearbyLocations, keyed by postal code
     * instead of coordinates.
     */
    public static JSONObject getNearbyLocationsForPostalCode(Context ctx, String url, String version, String mid, String postalCode, Double maxDistance, Integer maxLocations, String StoreGroupCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "anonymous");
        m.put("merchantId", mid);
        m.put("postalCode", postalCode);
        m.put("maxDistance", maxDistance == null ? "10" : maxDistance.toString() );
        m.put("maxLocations", maxLocations == null ? "100" : maxLocations.toString() );
        if (StoreGroupCode!=null) {
            m.put("storeGroupCode",StoreGroupCode.toString());
        }
        String surl = url + version + "/store/nearbyLocationsForPostalCode.json";

        return get(ctx, buildSanitizedRequest(surl,m), null);
    }
    
    /**
     * Regex alternation of the query keys whose values must not reach the log. maskQueryParameters
     * embeds it in a larger pattern. buildSanitizedRequest uses String.matches, which must match
     * the whole key, so "access_token" is masked but a key such as "access_token2" is not.
     */
    private static final String MASKED_QUERY_PARAMETERS = "access_token|printedCardNumber|shortCardNumber|client_id";

    /**
     * Replaces each listed parameter's value, up to the next & or the end of the string, with
     * asterisks. The lookbehind needs a preceding ? or &, so only whole parameter names match.
     * Example: "p?merchantId=5&access_token=abc&x=1" becomes
     * "p?merchantId=5&access_token=******&x=1".
     */
    private static String maskQueryParameters(String url) {
        return url.replaceAll("(?<=[?&])(" + MASKED_QUERY_PARAMETERS + ")=[^&]*", "$1=******");
    }

    /**
     * Caller headers are set first and User-Agent last, so setHeader replaces any User-Agent given
     * in h. A null h just means no extra headers.
     */
    private static JSONObject get(Context ctx, String url, Map<String, String> h ) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Log.d("get", maskQueryParameters(url));
        HttpGet httpget = new HttpGet(url);
        if ( h!= null ) {
            for ( Map.Entry<String, String> e : h.entrySet() )
                httpget.setHeader(e.getKey(), e.getValue());
        }
        httpget.setHeader("User-Agent", "JalvivioAPI-Android " + getAPIVersionNumber(ctx));
        return execute(ctx,httpget);
    }

    /**
     * Same flow as get, except that no User-Agent header is set here.
     */
    private static JSONObject delete(Context ctx, String url, Map<String, String> h) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Log.d("delete", maskQueryParameters(url));
        HttpDelete httpDelete = new HttpDelete(url);

        if(h != null) {
            for ( Map.Entry<String, String> e : h.entrySet() )
                httpDelete.setHeader(e.getKey(), e.getValue());
        }
        return execute(ctx, httpDelete);
    }

    /**
     * Posts body unchanged to the guest token path. Because post adds only User-Agent, the body
     * must already hold every field the request needs.
     */
    public static JSONObject requestGuestToken(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/oauth/requestGuestToken.json";

        return post(ctx, surl, body);
    }
    
    /**
     * Unlike the other posts, this one folds PxInvalidTokenException and
     * PxInsufficientTokenScopeException into a plain PxException carrying only the message.
     * Callers therefore see just IOException or PxException, and the insufficient-scope reply body
     * is not passed on.
     */
    public static JSONObject postCreateAndRegister(Context ctx, String url, String version, String body) throws IOException, PxException {

        String surl = url + version + "/enrollment/createAndRegister.json";

        JSONObject ret=null;
        try {
            ret = post(ctx, surl, body);
        } catch ( PxInvalidTokenException e ) {
            throw new PxException(e.getMessage(),null);
        } catch ( PxInsufficientTokenScopeException e ) {
            throw new PxException(e.getMessage(),null);
        }

        return ret;
    }

    /**
     * Same path pattern without the exception folding: token errors reach the caller as their own
     * types.
     */
    public static JSONObject postRegister(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException{
        String surl = url + version + "/enrollment/register.json";
        return post(ctx, surl, body);
    }

    /**
     * The simple wrappers from here follow one shape: a fixed path appended to url + version, with
     * the body sent unchanged through post.
     */
    public static JSONObject createAndEdit(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/enrollment/createAndEdit.json";

        return post(ctx, surl, body);
    }

    public static JSONObject postEditAccount(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/enrollment/editAccount.json";

        return post(ctx, surl, body);
    }

    public static JSONObject postCheckin(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/checkin/checkinAccount.json";

        return post(ctx, surl, body);
    }

    public static JSONObject postEditExternalAccounts(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/enrollment/editExternalAccounts.json";

        return post(ctx, surl, body);
    }

    /**
     * Shared body sender for the wrappers above. The URL is logged unmasked and the body through
     * sanitizeJSONBody, so a null body throws NullPointerException there before any request. The
     * body is sent as UTF-8 text, and StringEntity's UnsupportedEncodingException is rethrown as
     * PxException. No caller headers are accepted, so a Basic header needs postWithHeaders.
     */
    private static JSONObject post(Context ctx, String url, String body) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Log.d("post", url);
        Log.d("post-body", sanitizeJSONBody(body));
        HttpPost httppost = new HttpPost(url);

        try {
            httppost.setEntity(new StringEntity(body, "UTF-8"));
            httppost.setHeader("User-Agent", "JalvivioAPI-Android "+ getAPIVersionNumber(ctx));
        } catch (UnsupportedEncodingException e) {
            throw new PxException(e.getMessage(),null);
        }

        return execute(ctx,httppost);
    }
    
    /**
     * Masks secrets in JSON text for logging only, and the result is not valid JSON. It works on
     * the raw string, so it matches only the compact form "key":"value" with no spaces around the
     * colon. Example: {"password":"abc"} is logged as {"password":******}.
     */
    private static String sanitizeJSONBody(String body) {
        if ( body.contains("password") ) {
            body = body.replaceAll("\"password\":\"[^\"]+\"", "\"password\":******");
        }
        
        // Card fields are masked only when the text holds both paymentMethod and cardNumber, and
        // only values made of digits match these patterns.
        if ( body.contains("paymentMethod") && body.contains("cardNumber") ) {
            body = body.replaceAll("\"cardNumber\":\"[0-9]{1,}\"", "\"cardNumber\":******");
            body = body.replaceAll("\"cardSecurityCode\":\"[0-9]{1,}\"", "\"cardSecurityCode\":******");
        }

        // Tokens, the client secret and the listed card-number fields are masked in every body,
        // regardless of the checks above; $1 keeps the original key name.
        body = body.replaceAll("\"(access_token|refresh_token|client_secret)\":\"[^\"]+\"", "\"$1\":******");
        body = body.replaceAll("\"(printedCardNumber|fromPrintedCardNumber|shortCardNumber)\":\"[^\"]+\"", "\"$1\":******");
        
        return body;
    }
    
    /**
     * Central request runner used by get, delete, post and postWithHeaders. A new
     * DefaultHttpClient is made for each call, so no connection or cookie state carries over
     * between requests.
     */
    private static JSONObject execute(Context ctx, HttpUriRequest method) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        String res;
        HttpClient client = new DefaultHttpClient();

        try {
            HttpResponse r = client.execute(method);

            dumpResponse(r);

            int code = r.getStatusLine().getStatusCode();
            // Error replies with status 400 and up are read directly as UTF-8 text so their body
            // reaches the caller. If that body is empty, BasicResponseHandler is used only for its
            // status check. It throws for any status of 300 and up, and that
            // ClientProtocolException subclass is caught below and rethrown as PxException.
            if ( code >= 400 ) {
                String s = EntityUtils.toString(r.getEntity(), "UTF-8");
                if ( s == null || s.length() == 0 ) {
                    ResponseHandler<String> rh = new BasicResponseHandler();
                    s = rh.handleResponse(r);
                }

                res = s;

                // For 401 the WWW-Authenticate header is split into name/value elements. A value
                // of the form Bearer realm="...", error="invalid_token", error_description="..."
                // parses into the keys "Bearer realm", "error" and "error_description", which is
                // why the realm is looked up under that two-word key.
                if ( code == 401 ) {
                    Map<String, String> hm = parseHeader(r.getFirstHeader("WWW-Authenticate"));
                    if ( "Jalvivio REST".equals(hm.get("Bearer realm")) ) {
                        String error = hm.get("error");
                        String es = hm.get("error_description");
                        // Only invalid_token and insufficient_scope with the expected realm become
                        // exceptions. Any other 401, and every other 4xx or 5xx with a body, falls
                        // through and is returned as a parsed JSONObject, so callers must inspect
                        // error replies themselves.
                        if ( "invalid_token".equals(error) )
                            throw new PxInvalidTokenException(es);
                        else if ( "insufficient_scope".equals(error) )
                            throw new PxInsufficientTokenScopeException(es, res);
                    }
                }
            } else {
                // For codes below 400, BasicResponseHandler returns the body text, or null when
                // the reply has no entity. For codes 300 to 399 it throws, and this reaches the
                // caller as PxException.
                ResponseHandler<String> rh = new BasicResponseHandler();
                res = rh.handleResponse(r);
            }
            Log.d("body", res == null ? "" : sanitizeJSONBody(res) );

            // The body is stored before the empty-body check, so an empty or null reply still
            // overwrites account_status while the flag is set.
            if ( bool_account_info ) {
                account_status = res;
            }
        } catch ( ClientProtocolException e ) {
            throw new PxException(e.getMessage(),null);
        }

        // A null or empty body, including a 2xx reply with no entity, ends as PxException "No
        // response".
        if ( res==null || res.length() == 0 )
            throw new PxException("No response",null);

        // Only a top-level JSON object is accepted. A JSON array or plain text fails parsing and
        // is rethrown as PxException, with the raw body attached as the second argument.
        try {
            //Return the new response object
            return new JSONObject(res);
              
        } catch ( JSONException e ) {
            throw new PxException(e.getMessage(), res);
        }
    }

    /**
     * Logs the status code and every header. The values of Set-Cookie, Set-Cookie2 and
     * Authorization, matched ignoring case, are replaced by asterisks.
     */
    private static void dumpResponse( HttpResponse r ) throws IOException {

        Log.d("responseCode", String.valueOf(r.getStatusLine().getStatusCode()));
        Header headers[] = r.getAllHeaders();
        for ( Header h : headers ) {
            String name = h.getName();
            boolean masked = "Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name);
            Log.d("Header", name + " = " + (masked ? "******" : h.getValue()) );
        }
    }

    /**
     * Turns a header's comma-separated elements into a name-to-value map. A missing header yields
     * an empty map, so the realm check in execute fails and no token exception is thrown. If a
     * name repeats, the later element's value wins.
     */
    private static Map<String, String> parseHeader( Header h ) {
        Map<String, String> m = new HashMap<String, String>();
        if ( h == null || h.getElements() == null )
            return m;

        for ( HeaderElement e : h.getElements() )
            m.put(e.getName(), e.getValue());

        return m;
    }
    
    /**
     * Downloads and decodes an image with a plain URL connection outside execute, so no
     * User-Agent, logging or PxException wrapping applies. BitmapFactory.decodeStream returns null
     * when the bytes are not a decodable image, and a badly formed sUrl throws
     * MalformedURLException.
     */
    public  static Bitmap fetchBitMapImage(Context ctx,String sUrl) throws IOException,MalformedURLException
    {
        URL url = new URL(sUrl);
        return BitmapFactory.decodeStream(url.openConnection().getInputStream());
    }
    
    
    
   /**
    * Posts the prepared reset request unchanged. The same fixed-path-plus-post shape is used by
    * recharge, addreferral, referral and the two auto-recharge calls below.
    */
   public static JSONObject requestResetPassword(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
    {
    	String surl = url + version + "/guest/resetPassword.json";
    		return post(ctx, surl, body);	
    }
   
   public static JSONObject recharge(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
   {
   	String surl = url + version + "/payment/recharge.json";
   		return post(ctx, surl, body);	
   }
   public static JSONObject addreferral(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
   {
   	String surl = url + version + "/guest/addReferrals.json";
   		return post(ctx, surl, body);	
   }
   
   public static JSONObject referral(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
   {
   	String surl = url + version + "/guest/createReferralCode.json";
   		return post(ctx, surl, body);	
   }
   
   
   public static JSONObject autoRechargeEnable(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
   {
   	String surl = url + version + "/payment/autoRechargeEnable.json";
   		return post(ctx, surl, body);	
   }
   
   public static JSONObject autoRechargeDisable(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
   {
   	String surl = url + version + "/payment/autoRechargeDisable.json";
   		return post(ctx, surl, body);	
   }
   
   /**
    * Removes one saved card with an HTTP DELETE whose parameters all travel in the query string,
    * including lastFour and savedCardCode. A null printedCardNumber returns null with no request.
    */
   public static JSONObject deleteSavedCreditCard(Context ctx, String url, String version, String mid, String printedCardNumber, String token, String id, String secret, String lastFour, String savedCardCode) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
   {
	   if ( printedCardNumber==null )
           return null;

       Map<String, String> m = new HashMap<String, String>();
       m.put("authentication", "oauth");
       m.put("merchantId", mid);
       m.put("printedCardNumber", printedCardNumber);
       m.put("lastFour", lastFour);
       m.put("savedCardCode", savedCardCode);
       m.put("access_token", token);

       String surl = url + version + "/payment/savedCreditCard.json";
       
       Map<String, String> hdr = new HashMap<String, String>();
       if ( secret == null ) {
           m.put("client_id", id);
       } else {
           String idString = id+":"+secret;
           hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
       }
       return delete(ctx, buildSanitizedRequest(surl,m), hdr);
   }
    /**
     * Unlike the account calls, a null cardTemplateCode is an error (PxException) rather than a
     * null return. The query says anonymous, yet client credentials are still added, as header or
     * client_id.
     */
    public static JSONObject getPaymentConfig(Context ctx, String url, String version, String mid, String cardTemplateCode, String tok, String id, String sec) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException {
        if ( cardTemplateCode==null ) {
            throw new PxException("cardTemplateCode is null",null);
        }
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "anonymous");
        m.put("merchantId", mid);
        m.put("cardTemplateCode", cardTemplateCode );
       

        String surl = url + version + "/payment/paymentConfig.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if ( sec == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+sec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8"));    
        }

        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }

    /**
     * Recharge history for one card. A null printedCardNumber returns null without a request.
     */
    public static JSONObject getRechargeHistory(Context ctx, String url, String version, String mid, String printedCardNumber, String tok, String id, String sec) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException {
        if(printedCardNumber==null)
            return null;

        Map<String, String> m = new HashMap<String, String>();        
        m.put("authentication", "oauth");
        m.put("merchantId", mid );
        m.put("printedCardNumber", printedCardNumber );
        m.put("access_token",tok);

        String surl = url + version + "/payment/rechargeHistory.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if ( sec == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+sec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8"));    
        }
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }

    /**
     * Message list keyed by username instead of card number. A null userName returns null with no
     * request.
     */
    public static JSONObject getMyMessages(Context ctx, String url, String version, String mid, String userName, String tok, String id, String sec) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException {

        if (userName == null){
            return null;
        }

       Map<String, String> m = new HashMap<String, String>();
       
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("username", userName);
        m.put("access_token",tok);

        String surl = url + version + "/message/myMessages.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if(sec == null ){
           m.put("client_id", id);
        } else {
           String idString = id+":"+sec;
           hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8"));
        }
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }

    /**
     * Deletes one message by its code with an HTTP DELETE. There is no null check here, so the
     * arguments go into the query map as given.
     */
    public static JSONObject deleteMessage(Context ctx, String url, String version, String mid, String userName, String msgCode, String tok, String id, String sec) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException {

       Map<String, String> m = new HashMap<String, String>(); 

       m.put("authentication", "oauth");
       m.put("merchantId", mid);
       m.put("username", userName);
       m.put("messageCode", msgCode);
       m.put("access_token", tok);

       String surl = url + version + "/message/deleteMessage.json";

       Map<String, String> hdr = new HashMap<String, String>();

       if(sec == null) {
           m.put("client_id", id);
       } else {
           String idString = id + ":" + sec;
           hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8"));
       }
       return delete(ctx, buildSanitizedRequest(surl,m), hdr);
    }

    /**
     * Parameter order here is (url, mid, version), unlike the (url, version, mid) order of most
     * methods; swapping the two builds a wrong path. The call is anonymous and sends no extra
     * headers.
     */
    public static JSONObject getStoreByStore(Context ctx, String url,String mid,String version,String StoreGroupCode)throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
    {
        Map<String,String> m = new HashMap<String, String>();
        m.put("authentication","anonymous");
        m.put("merchantId",mid);
        m.put("storeGroupCode",StoreGroupCode);

        String surl = url + version +"/store/storesByStoreGroup.json";

        return get(ctx, buildSanitizedRequest(surl,m),null);

    }

    /**
     * Also takes mid before version. Unlike getMyMessages, a null userName is not caught here and
     * goes into the query.
     */
    public static JSONObject getUserInformation(Context ctx, String Url, String mid, String version, String userName, String token, String id, String secret) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
    {
        Map<String,String> m = new HashMap<String, String>();
        m.put("authentication","oauth");
        m.put("merchantId",mid);
        m.put("username",userName);
        m.put("access_token",token);

        String surl = Url + version +"/guest/userInformation.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if ( secret == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+secret;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        return get(ctx, buildSanitizedRequest(surl,m), hdr);

    }

    /**
     * The authentication flag is fixed in the URL's query string rather than in the body, and post
     * logs this URL as is.
     */
    public static JSONObject sendVerificationEmail(Context ctx, String url, String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
    {
        String surl = url + version + "/enrollment/sendVerificationEmail.json?authentication=oauth";

        return post(ctx, surl, body);

    }

    /**
     * Rejects both a null and an empty cardTemplateCode with PxException, whereas getPaymentConfig
     * rejects only null.
     */
    public static JSONObject getEnrollConfig(Context ctx, String url, String version, String mid, String cardTemplateCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        if ( cardTemplateCode==null ||  cardTemplateCode.isEmpty()) {
            throw new PxException("cardTemplateCode is null/empty",null);
        }
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "anonymous");
        m.put("merchantId", mid);
        m.put("cardTemplateCode", cardTemplateCode );

        String surl = url + version + "/enrollment/enrollmentConfig.json";

        return get(ctx, buildSanitizedRequest(surl,m), null);
    }

    /**
     * Turns a base URL and a parameter map into the final request string. The whole base, scheme
     * included, is set as an already-encoded path, so it is emitted unchanged, while
     * appendQueryParameter percent-encodes each key and value, e.g. username "a b" becomes
     * username=a%20b. Parameters come out in HashMap iteration order, not insertion order, and
     * each pair is logged with listed keys masked.
     */
    private static String buildSanitizedRequest(String url, Map<String,String> mapOfStrings) throws PxException {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(url);
        for (Map.Entry<String, String> entry : mapOfStrings.entrySet()) {
            boolean masked = entry.getKey() != null && entry.getKey().matches(MASKED_QUERY_PARAMETERS);
            Log.d("buildSanitizedRequest","key: " + entry.getKey() + " value: " + (masked ? "******" : entry.getValue()));
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        // build once so that any failure surfaces as a PxException
        try {
            uriBuilder.build().toString();
        } catch ( Exception e ) {
            throw new PxException(e.getMessage(),null);
        }        
        return uriBuilder.build().toString();  
    }

    /**
     * StateProvinceCode is required: a null value throws NullPointerException at toString before
     * any request. country is sent only when given, and maxLocations defaults to 100.
     */
    public static JSONObject getLocationsForStateProvince(Context ctx, String url, String version, String mid, Integer maxLocations, String StateProvinceCode, String CountryName) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "anonymous");
        m.put("merchantId", mid);
        m.put("maxLocations", maxLocations == null ? "100" : maxLocations.toString() );
        m.put("stateProvince", StateProvinceCode.toString());
        
        if (CountryName!=null)
        {
            m.put("country",CountryName.toString());
        }
        String surl = url + version + "/store/locationsForStateProvince.json";

        return get(ctx, buildSanitizedRequest(surl,m), null);
    }

    /**
     * The body goes through post unchanged. In the log, its cardNumber and cardSecurityCode are
     * masked only if the body also contains paymentMethod.
     */
    public static JSONObject addPaymentDetails(Context ctx,String url,String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
    {
        String surl = url + version + "/payment/addSavedCreditCard.json";

		return post(ctx, surl, body);
    	
    }

    /**
     * Same shape as addPaymentDetails, for editing an existing saved card.
     */
    public static JSONObject editPaymentDetails(Context ctx,String url,String version, String body) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException
    {
        String surl = url + version + "/payment/editSavedCreditCard.json";

		return post(ctx, surl, body);
    	
    }

    /**
     * The first parameter, named surl, holds the base URL, and surl2 is the full path. This call
     * lists saved cards and sets bool_account_info like getsavecarddetails.
     */
    public static JSONObject getSavedCardDetails(Context ctx, String surl, String version, String mid, String printedCardNumber, String tok, String id, String sec) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        if ( printedCardNumber == null )
            return null;

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("printedCardNumber", printedCardNumber);
        m.put("access_token", tok);

        String surl2 = surl + version + "/payment/savedCards.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( sec == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+sec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        bool_account_info = true;
        return get(ctx, buildSanitizedRequest(surl2,m), hdr);
    }

    /**
     * Open check for a card at one store. shortCardNumber and storeCode join the query, and
     * shortCardNumber is masked in the log along with printedCardNumber and access_token. There is
     * no null guard, so missing values go in as given.
     */
    public static JSONObject getOpenCheckDetails(Context ctx, String surl,String version, String merid, String cardNumber, String shortcardNumber, String storeCode, String pxid, String pxsec, String tok) throws IOException,PxException,PxInvalidTokenException,PxInsufficientTokenScopeException
    {
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", merid);
        m.put("printedCardNumber", cardNumber);
        m.put("shortCardNumber", shortcardNumber);
        m.put("storeCode", storeCode);
        m.put("access_token", tok);

        String surl2 = surl + version + "/mobilepayment/openCheck.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            m.put("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        return get(ctx, buildSanitizedRequest(surl2,m), hdr);
    }

    /**
     * Completed mobile payments for a card, with the same credential pattern and no null check on
     * cardNumber.
     */
    public static JSONObject getCompletedOrders(Context ctx, String surl,String version, String merid, String cardNumber, String pxid, String pxsec, String tok) throws IOException,PxException,PxInvalidTokenException,PxInsufficientTokenScopeException
    {
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", merid);
        m.put("printedCardNumber", cardNumber);
        m.put("access_token", tok);

        String surl2 = surl + version + "/mobilepayment/completedMobilePayments.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            m.put("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        return get(ctx, buildSanitizedRequest(surl2,m), hdr);
    }
    /**
     * Details of one closed check, picked by its mobilePaymentCode.
     */
    public static JSONObject getClosedCheckDetails(Context ctx, String surl,String version, String merid, String cardNumber, String MmobilePaymentCode, String pxid, String pxsec, String tok) throws IOException,PxException,PxInvalidTokenException,PxInsufficientTokenScopeException
    {
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", merid);
        m.put("printedCardNumber", cardNumber);
        m.put("mobilePaymentCode", MmobilePaymentCode);
        m.put("access_token", tok);

        String surl2 = surl + version + "/mobilepayment/closedCheck.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            m.put("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        return get(ctx, buildSanitizedRequest(surl2,m), hdr);
    }

    /**
     * Posts the prepared payment request. postEmailReceiptRequest and applyRewardsToCheck below
     * also send their bodies unchanged through post.
     */
    public static JSONObject payCheck(Context ctx, String url, String version, String reqBody) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException {

        String surl = url + version + "/mobilepayment/payCheck.json";
        return post(ctx, surl, reqBody);

    }

    public static JSONObject postEmailReceiptRequest(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/mobilepayment/requestReceiptMessage.json";
        return post(ctx, surl, body);

    }

    /**
     * Same query and credential handling as getOpenCheckDetails, sent to a different path.
     */
    public static JSONObject getOpenCheckWithAvailableRewards(Context ctx,String url, String version, String merid, String cardNumber, String shortcardNumber, String storeCode,String pxid, String pxsec, String tok) throws IOException,PxException,PxInvalidTokenException,PxInsufficientTokenScopeException
    {
        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", merid);
        m.put("printedCardNumber", cardNumber);
        m.put("shortCardNumber", shortcardNumber);
        m.put("storeCode", storeCode);
        m.put("access_token", tok);
        String surl2 = url + version + "/mobilepayment/openCheckWithAvailableRewards.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            m.put("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        return get(ctx, buildSanitizedRequest(surl2,m), hdr);

    }

    public static JSONObject applyRewardsToCheck(Context ctx, String url, String version,String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        String surl = url + version + "/mobilepayment/applyRewardToCheck.json";
        return post(ctx, surl, body);
    }

    /**
     * Takes mid before version again. The call is anonymous, and a null cardTemplateCode is not
     * checked here.
     */
    public static JSONObject getFavStoresRestClient(Context ctx, String url, String mid, String version, String cardTemplateCode) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException {


        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "anonymous");
        m.put("merchantId", mid);
        m.put("cardTemplateCode", cardTemplateCode );

        String surl = url + version + "/store/favoriteStores.json";

       
        return get(ctx, buildSanitizedRequest(surl,m), null);
    }

    /**
     * Builds the grant request as a JSON body rather than a query. putOpt skips null values, so an
     * absent scope, username or client id leaves that key out. The Basic header needs
     * postWithHeaders, which is why post is not used.
     */
    public static JSONObject requestAuthGrant(Context ctx, String url,String version, String merchantID, String oloClientId,String pxid,String pxsec, String tok,String scope, String username) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException {

        JSONObject reqJobj = new JSONObject();
        reqJobj.putOpt("authentication", "oauth");
        reqJobj.putOpt("merchantId",merchantID);
        reqJobj.putOpt("access_token", tok);
        reqJobj.putOpt("response_type", "code");
        reqJobj.putOpt("thirdPartyIntegration", oloClientId);
        reqJobj.putOpt("scope", scope);
        reqJobj.putOpt("username", username);

        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            reqJobj.putOpt("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        String surl = url + version + "/oauth/requestAuthorizationGrant.json";
        return postWithHeaders(ctx, surl, reqJobj.toString(), hdr);
    }

    /**
     * Like post, but caller headers are applied before the entity and the User-Agent, so a
     * User-Agent in hdr is replaced. A null hdr is allowed.
     */
    private static JSONObject postWithHeaders(Context ctx, String url, String body,
            Map<String, String> hdr) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Log.d("post", url);
        Log.d("post-body", sanitizeJSONBody(body));
        HttpPost httppost = new HttpPost(url);

        try {
            if(hdr != null){
                 for ( Map.Entry<String, String> e : hdr.entrySet() )
                    httppost.setHeader(e.getKey(), e.getValue());
            }
            
            httppost.setEntity(new StringEntity(body, "UTF-8"));
            httppost.setHeader("User-Agent", "JalvivioAPI-Android "+ getAPIVersionNumber(ctx));           
        } catch (UnsupportedEncodingException e) {
            throw new PxException(e.getMessage(),null);
        }

        return execute(ctx,httppost);
    }

    /**
     * Posts jobj unchanged to a guest-token path separate from the one requestGuestToken uses.
     */
    public static JSONObject oloRequestGuestToken(Context ctx, String url, String version, String jobj) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {


        String surl = url + version + "/olo/requestGuestToken.json";

        return post(ctx, surl, jobj);
    }

    /**
     * The message code travels under the query key code, and the credentials follow the usual
     * header-or-parameter choice.
     */
    public static JSONObject getSurveyDetails(Context ctx, String url, String version, String mid, String userName, String pxid, String pxsec, String tok, String Msgcode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException{

        Map<String, String> m = new HashMap<String, String>();

        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("username", userName);
        m.put("code",Msgcode);
        m.put("access_token", tok);

        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            m.put("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        String surl = url + version + "/survey/surveyDetails.json";
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }
    
    /**
     * answer is embedded as the answers array. Like requestAuthGrant, this uses postWithHeaders so
     * the Basic header can go with a POST.
     */
    public static JSONObject submitSurvey(Context ctx, String url, String version, String tok, String pxid, String pxsec, String merid, String username, String msgcode, JSONArray answer) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException, JSONException {

        JSONObject reqJobj = new JSONObject();
        reqJobj.putOpt("authentication", "oauth");
        reqJobj.putOpt("access_token", tok);
        reqJobj.putOpt("merchantId",merid);
        reqJobj.putOpt("username", username);
        reqJobj.putOpt("code", msgcode);
        reqJobj.putOpt("answers", answer);

        String surl = url + version + "/survey/submitResponse.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            reqJobj.putOpt("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        return postWithHeaders(ctx, surl, reqJobj.toString(), hdr);
    }

    /**
     * Always asks for programType REWARDS_FROM_POINTS, and there is no null guard on
     * printedCardNumber.
     */
    public static JSONObject getSaleConfigForAccount(Context ctx, String sUrl, String version,
            String merchantId, String pxid, String pxsec, String tok,String printedCardNumber) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        Map<String, String> m = new HashMap<String, String>();

        m.put("authentication", "oauth");
        m.put("merchantId", merchantId);
        m.put("programType", "REWARDS_FROM_POINTS");
        m.put("printedCardNumber", printedCardNumber);
        m.put("access_token", tok);

        String s = sUrl + version + "/sale/saleConfigForAccount.json";

        Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            m.put("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        return get(ctx, buildSanitizedRequest(s,m), hdr);
    }

    /**
     * Builds one order with exactly one group holding exactly one item. With groupNo 1, itemNo 2
     * and quantity 3, the body gets orderItemGroups [{groupNumber 1, orderItems [{itemNumber 2,
     * code from rs, quantity 3}]}]. rs must not be null. A null shipping address or contact leaves
     * that key out, because putOpt skips nulls, and payment is a nested object of type POINTS.
     */
    public static JSONObject executeSaleForAccount(Context ctx, String sUrl, String version,String merchantId, String tok, String pxid, String pxsec, String printedCardNumber,RewardItemConfig rs,int  itemNo,int groupNo,int quantity,String totalPrice,Contact mShippingContact,Address mShippingAddress) throws JSONException, PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException
    

    {
        JSONObject reqJobj = new JSONObject();
        reqJobj.putOpt("authentication", "oauth");
        reqJobj.putOpt("merchantId", merchantId);
        reqJobj.putOpt("access_token", tok);
        reqJobj.putOpt("programType", "REWARDS_FROM_POINTS");
        reqJobj.putOpt("printedCardNumber", printedCardNumber);
        reqJobj.putOpt("shippingAddress", mShippingAddress != null ? ExecuteSaleConfigJSON.shippingAddressToJSON(mShippingAddress):null);
        reqJobj.putOpt("shippingContact", mShippingContact != null ? ExecuteSaleConfigJSON.shippingContactToJSON(mShippingContact):null);

        JSONObject payment = new JSONObject();
        payment.putOpt("paymentMethodType", "POINTS");
        reqJobj.putOpt("paymentMethod", payment);
        reqJobj.putOpt("totalPrice", totalPrice);

        JSONArray groups = new JSONArray();

        JSONArray items = new JSONArray();
                  JSONObject item = new JSONObject();
                  item.putOpt("itemNumber", itemNo);
                  item.putOpt("code", rs.getCode());
                  item.putOpt("quantity",quantity);
                  items.put(item);

               JSONObject group = new JSONObject();
               group.putOpt("groupNumber",groupNo);
               group.putOpt("orderItems", items);
               groups.put(group);            
        reqJobj.putOpt("orderItemGroups", groups);

        String s = sUrl + version + "/sale/executeSaleForAccount.json";

         Map<String, String> hdr = new HashMap<String, String>();
        if ( pxsec == null ) {
            reqJobj.putOpt("client_id", pxid);
        } else {
            String idString = pxid+":"+pxsec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        return postWithHeaders(ctx, s, reqJobj.toString(), hdr);
    }
    /**
     * Parameter order is (surl, version, printedCardNumber, mid, ...). fromDate is sent as
     * dateStart with no format check here, and surl is reused to hold the full path.
     */
    public static JSONObject getTransactionHistory(Context ctx, String surl, String version, String printedCardNumber, String mid, String id, String sec, String tok, String fromDate) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        Map<String, String> m = new HashMap<String, String>();
        
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("printedCardNumber", printedCardNumber);
        m.put("dateStart", fromDate);
        m.put("access_token", tok);

        surl += version + "/guest/transactionHistory.json";
        Map<String, String> hdr = new HashMap<String, String>();
        if ( sec == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+sec;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }
    /**
     * Unlike the other body builders, client_id and client_secret always go into the body, and no
     * Basic header is used. The log masks client_secret, access_token and both card fields. put
     * with a null pointsSystem leaves integrationIdentifier out, as putOpt would.
     */
    public static JSONObject transferBalances(Context ctx, String surl, String version, String id, String sec, String tok,String merchantId, String toPrintedCardNumber,String fromPrintedCardNumber,String pointsSystem)  throws JSONException, PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException
    {
    	JSONObject reqObj = new JSONObject();
    	reqObj.putOpt("authentication", "oauth");
        reqObj.putOpt("merchantId",merchantId);  
        reqObj.putOpt("client_id",id);
        reqObj.putOpt("client_secret",sec);
        
        reqObj.put("integrationIdentifier", pointsSystem);
        reqObj.putOpt("access_token", tok);
        reqObj.putOpt("printedCardNumber", toPrintedCardNumber);
        reqObj.putOpt("fromPrintedCardNumber", fromPrintedCardNumber);
        surl += version + "/balancetransfer/transferBalances.json";
    return	post(ctx,surl,reqObj.toString());
    }
    /**
     * The card number that is checked for null and sent as printedCardNumber is strPCN. This call
     * sets bool_account_info like getAccountInformation, so its reply is kept in account_status.
     */
    public static JSONObject getAccountInformationFTG(Context ctx, String url, String version, String mid, String printedCardNumber, String token, String id, String secret,String strPCN) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

        if ( strPCN==null ){
            Log.e("RestClient", "RestClient"+strPCN);
        	return null;
    		
    	}

        Map<String, String> m = new HashMap<String, String>();
        m.put("authentication", "oauth");
        m.put("merchantId", mid);
        m.put("printedCardNumber", strPCN);
        m.put("access_token", token);

        String surl = url + version + "/guest/accountInformation.json";
        
        Map<String, String> hdr = new HashMap<String, String>();
        if ( secret == null ) {
            m.put("client_id", id);
        } else {
            String idString = id+":"+secret;
            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
        }

        bool_account_info = true;
        return get(ctx, buildSanitizedRequest(surl,m), hdr);
    }
	/**
	 * Orderable items for a card at one store. integrationIdentifier carries pointsSystem, and
	 * shortCardNumber is masked in the log.
	 */
	public static JSONObject getOrderableItemsByCategory(Context ctx,
			String surl, String version, String mid, String printedCardNumber,String token, String id, String secret,String pointsSystem,String ShortCardNumber,String StoreCode) throws IOException,
			PxException, PxInsufficientTokenScopeException,
			PxInvalidTokenException {
		Map<String, String> m = new HashMap<String, String>();
		 m.put("authentication", "oauth");
	        m.put("merchantId", mid);
	        m.put("integrationIdentifier",pointsSystem);
	        m.put("access_token", token);
	        m.put("printedCardNumber",printedCardNumber);
	        m.put("shortCardNumber",ShortCardNumber);
	        m.put("storeCode",StoreCode);

	        String surl2 = surl + version + "/mobilepayment/orderableItemsByCategory.json";
	        
	        Map<String, String> hdr = new HashMap<String, String>();
	        if ( secret == null ) {
	            m.put("client_id", id);
	        } else {
	            String idString = id+":"+secret;
	            hdr.put("Authorization", "Basic " + new String(Base64.encode(idString.getBytes("UTF-8")), "UTF-8")); 
	        }

	        return get(ctx, buildSanitizedRequest(surl2,m), hdr);
	}
    /**
     * Posts the prepared order body unchanged through post.
     */
    public static JSONObject submitCatagoryItems(Context ctx, String url, String version, String body) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException

    {
        String surl = url + version + "/mobilepayment//orderItems.json";
        return post(ctx, surl, body);
    }
    /**
     * Builds the order body itself and, like transferBalances, puts client_id and client_secret in
     * the body. The item id list goes under the key getItemmID.
     */
    public static JSONObject submitCategory(Context ctx, String surl, String version, String id, String sec, String tok,String merchantId, String toPrintedCardNumber,String fromPrintedCardNumber,String pointsSystem,String ShortCardNumber,String StoreCode,List<String> getItemmID)  throws JSONException, PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException
    {
    	JSONObject reqObj = new JSONObject();
    	reqObj.putOpt("authentication", "oauth");
        reqObj.putOpt("merchantId",merchantId);  
        reqObj.putOpt("client_id",id);
        reqObj.putOpt("client_secret",sec);
        
        reqObj.put("integrationIdentifier", pointsSystem);
        reqObj.putOpt("access_token", tok);
        reqObj.putOpt("integrationIdentifier", pointsSystem);
        reqObj.putOpt("shortCardNumber", ShortCardNumber);
        reqObj.putOpt("storeCode",StoreCode);
        reqObj.putOpt("getItemmID",getItemmID);
        surl += version + "//mobilepayment/orderItems.json";
    return	post(ctx,surl,reqObj.toString());
    }
}
