/*
 * Lets the user pick one of the device's Google accounts from a list, and returns the chosen
 * account name to the caller in the account extra with RESULT_OK.
 */
package com.tormevan.android.DoItTomorrow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public class ChooseAccountActivity extends ListActivity 
    implements AdapterView.OnItemClickListener 
{
	private Account[] accounts;
		
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_choose_account);
        
        AccountManager accountManager = AccountManager.get(this);
        
        // Only accounts of type com.google are listed; if there are none, the list is empty. The
        // names array follows the same order as accounts.
        accounts = accountManager.getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for(int i = 0; i < accounts.length; i++)
        {
        	names[i] = accounts[i].name;
        }
        
        ListAdapter adapter = new ArrayAdapter<String>(this, 
        		android.R.layout.simple_list_item_1, names);
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, 
			long id)
	{
		View textView = view.findViewById(android.R.id.text1);
		// The name is read back from the row's text1 view, which simple_list_item_1 fills with
		// names[position], and this name becomes the result.
		String accountName = ((TextView)textView).getText().toString();
		Intent i = new Intent();
		i.putExtra("account", accountName);
		setResult(RESULT_OK, i);
		finish();
	}
}
