/*
 * Feeds a list view with one row per RewardsListItem, reusing recycled rows. Each row shows the
 * item's image, name and balance, plus one line per expiration entry.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.app.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RewardListAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList<RewardsListItem> rewardsList;    
    public Context ctx1;
    
    /**
     * Keeps the given list by reference. getCount and getView read it at call time.
     */
    public RewardListAdapter(Context ctx1,ArrayList<RewardsListItem> rewardsList) {
        this.ctx1 = ctx1;
        this.rewardsList = rewardsList;
    }    
    @Override
    public int getCount() {
        return rewardsList.size() ;
    }

    @Override
    public Object getItem(int position) {
        return rewardsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the list position.
        return position;
    } 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when no recycled view is offered. Every field below is then reset, so text
        // from a previous row does not remain.
        if(convertView==null)
        {
            // Create new instance of RewardsListItemView
            LayoutInflater mInflater = (LayoutInflater) ctx1.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate (R.layout.rewards_list,null);
        }
        // Get reference for all views contained in RewardsListItemView
        TextView rewards_name = (TextView) convertView.findViewById(R.id.rewards_name);
        TextView rewards_expiredate = (TextView) convertView.findViewById(R.id.rewards_expiredate);
        TextView rewards_balence = (TextView) convertView.findViewById(R.id.rewards_balence);
        
        // Set thumb image to RewardsListItemView
        ImageView thumb_image = (ImageView) convertView.findViewById(R.id.rewards_image);
        thumb_image.setImageBitmap(rewardsList.get(position).getWalletDrawable());
        
        
        
        // Set Title to RewardsListItemView        
        rewards_name.setText(rewardsList.get(position).getWalletName());
        rewards_balence.setText(rewardsList.get(position).getWalletBal());
        // Cleared first, so a row without expirations shows no date.
        rewards_expiredate.setText("");
        
        String expirationDate = "";
        if(rewardsList.get(position).getWalletExpire() != null)
        {	
        		for (Expiration expiration: rewardsList.get(position).getWalletExpire()) {
        		    String suffix = "s";
        		    // The suffix is "" for amounts above 1 and "s" otherwise. For example, 5 gives
        		    // "5 expire on …", while 1 or 0.5 gives "1 expires on …".
        		    int res = expiration.getAmount().compareTo(new BigDecimal(1));        		    
        		    if(res>0) {
        		        suffix = "";
        		    }
        			// A single expiration gives one line. Several are joined with newlines in list
        			// order.
        			if(rewardsList.get(position).getWalletExpire().size()==1){
        				expirationDate = expiration.getAmount()+" expire"+suffix+" on " + expiration.getExpirationDate().toString();
        			}else {
        				if(expirationDate != ""){
        					expirationDate += "\n" +expiration.getAmount()+" expire"+suffix+" on " + expiration.getExpirationDate().toString();
        				}else{
        					expirationDate = expiration.getAmount()+" expire"+suffix+" on " + expiration.getExpirationDate().toString();
        				}
        				
        			}
        		}	
        		// Only non-empty text replaces the cleared value.
        		if(expirationDate!=""){
        			rewards_expiredate.setText(expirationDate);
        		}
          
        }       
        return convertView;
    }
}
