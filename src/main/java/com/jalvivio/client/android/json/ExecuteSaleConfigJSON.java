/*
 * Static helpers build the shipping address and shipping contact JSON objects from model objects,
 * each on its own with no shared state.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Contact;
import com.jalvivio.client.android.api.RewardItemConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteSaleConfigJSON {
	

    public static JSONObject orderItemToJSON(RewardItemConfig rewardConfig) {
        return null;
    }
    
    /**
     * Convert a shipping {@link Address} into a {@link JSONObject}.
     */
    public static JSONObject shippingAddressToJSON(Address address) throws JSONException 
    {
       
        
        // putOpt skips null values, so an address part that is null is absent from the result
        // rather than written as JSON null.
        JSONObject addressObject = new JSONObject();

        addressObject.putOpt("address1", address.getAddress1());

        addressObject.putOpt("address2", address.getAddress2());

        addressObject.putOpt("stateProvince", address.getStateProvince());

        addressObject.putOpt("country", address.getCountry());

        addressObject.putOpt("city", address.getCity());

        addressObject.putOpt("postalCode", address.getPostalCode());

        addressObject.putOpt("phone", address.getPhone());

        // "street" is also filled from getAddress1, so the output carries the first address line
        // under both "address1" and "street".
        addressObject.putOpt("street", address.getAddress1());

    
        return addressObject;
    }
    
    
    /**
     * Convert a shipping {@link Contact} into a {@link JSONObject}.
     */
    public static JSONObject shippingContactToJSON(Contact shippingContact) throws JSONException {
        
       

        // Built the same way as the address: each contact property that is null is left out of the
        // object.
        JSONObject contactObject = new JSONObject();
        
        contactObject.putOpt("firstName", shippingContact.getFirstName());

        contactObject.putOpt("lastName", shippingContact.getLastName());

        contactObject.putOpt("email", shippingContact.getEmail());

        contactObject.putOpt("phone", shippingContact.getPhone());

        return contactObject;
    }
    
}
