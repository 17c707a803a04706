/*
 * Backs a list of saved account names, showing each name with a user-type icon and a delete
 * button. getView builds or reuses each row, with layouts, ids and drawables resolved by name
 * through ResourcesUtils, and reads each account's type from DBUtils. Tapping delete removes the
 * account from the database and from the shared list, then refreshes the view. It clears the input
 * fields and stored preference credentials that match the deleted name. When the list becomes
 * empty, it reacts according to the host screen name.
 */
package com.ralvelix.umarksdk.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.activity.RegisterActivity;
import com.ralvelix.umarksdk.utils.DBUtils;
import com.ralvelix.umarksdk.utils.PreferenceUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

import java.util.ArrayList;

public class RecordAccountAdapter extends BaseAdapter {

	private Activity mContext;
	/**
	 * The caller's list object itself, so a delete also shrinks the list the caller holds.
	 */
	private ArrayList<String> mAccounts;
	private EditText mEtAccount;
	private EditText mEtPassword;
	// name of the screen hosting this list, decides what happens when the last account is deleted
	private String mRelyOnUI="";
	
	public RecordAccountAdapter(Activity context, ArrayList<String> accounts, EditText etAccount,EditText etPassword,String relyOnUI) {
		super();
		this.mContext = context;
		this.mAccounts = accounts;
		this.mEtAccount = etAccount;
		this.mEtPassword = etPassword;
		this.mRelyOnUI = relyOnUI;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of throwing.
		return mAccounts == null ? 0 : mAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordAccountHolder holder;
		// A freshly inflated row gets its child views looked up once and cached in its tag, and
		// recycled rows reuse that holder.
		if (convertView == null) {
			convertView = View.inflate(mContext, ResourcesUtils.getIdByName(mContext, "layout","umark_item_list_recordaccount"), null);
			holder = new RecordAccountHolder();
			holder.tvAccount = (TextView) convertView.findViewById(ResourcesUtils.getIdByName(mContext, "id", "tv_account"));
			holder.ivDelete = (ImageView) convertView.findViewById(ResourcesUtils.getIdByName(mContext, "id", "iv_delete"));
			holder.ivUserType=(ImageView)convertView.findViewById(ResourcesUtils.getIdByName(mContext, "id", "iv_usertype"));

			convertView.setTag(holder);
		} else {
			holder = (RecordAccountHolder) convertView.getTag();
		}
		// Final so the click listener captures this row's name; the listener is reset on every
		// bind because a recycled row would otherwise keep the previous name.
		final String userName = mAccounts.get(position);
		holder.tvAccount.setText(userName);
		
		// The type is queried from the database on every bind, using the SDK's current activity
		// rather than mContext.
		int nType=DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), userName);		
		if(nType==1){// trial account
			holder.ivUserType.setImageResource(ResourcesUtils.getIdByName(mContext, "drawable", "umark_usertype_tryregister"));
		}else if(nType==3){// phone account
			holder.ivUserType.setImageResource(ResourcesUtils.getIdByName(mContext, "drawable", "umark_usertype_phone"));
		}else{// regular account
			holder.ivUserType.setImageResource(ResourcesUtils.getIdByName(mContext, "drawable", "umark_usertype_umarkaccount"));
		}

		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBUtils.deleteUser(RalveLixSdk.getInstance().getActivity(), userName);
				// indexOf returns -1 for a missing name, and remove(-1) would throw, hence the
				// guard.
				if(mAccounts.contains(userName)){
					mAccounts.remove(mAccounts.indexOf(userName));
				}
				// Redraws the list so it reads the shortened count from getCount.
				notifyDataSetChanged();
				// clear the input fields if they show the deleted account
				if(TextUtils.equals(userName, mEtAccount.getText().toString().trim())){
					mEtAccount.setText("");
					mEtPassword.setText("");
				}
				// forget the stored credentials if they belong to the deleted account
				String preUserName=PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(),"userName","");
				if(TextUtils.equals(preUserName,userName)){
					PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"userName","");
					PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"passWord","");
				}
			    // Null, empty and unrecognised screen names all skip the empty-list handling
			    // below.
			    if(mRelyOnUI!=null){
			    	if(!TextUtils.equals("", mRelyOnUI)){
				    	if(TextUtils.equals("AccountListActivityUI", mRelyOnUI)){
				    		// For example, deleting the only account leaves size 0, so the saved
				    		// credentials are wiped, registration opens and this activity is
				    		// finished.
				    		if(mAccounts.size()==0){
				    			PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"userName","");
				    			PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"passWord","");
				    			// no accounts left, go to registration
				    			Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
				    			mContext.startActivity(intent);
				    			mContext.finish(); 
				    		}
				    	}
				    	if(TextUtils.equals("LoginActivityUI", mRelyOnUI)){
				    	   // On the login screen only the stored credentials are wiped; the screen
				    	   // stays open.
				    	   if(mAccounts.size()==0){
				    			PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"userName","");
				    			PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"passWord","");
				    	   }
				    	}
			    	}
			    }
			}
		});
		return convertView;
	}

	static class RecordAccountHolder {
		TextView tvAccount;
		ImageView ivDelete;
		ImageView ivUserType;
	}

}
