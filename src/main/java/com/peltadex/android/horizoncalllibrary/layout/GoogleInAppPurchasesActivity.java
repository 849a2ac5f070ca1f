/*
 * Binds to the Google Play in-app billing service, and on connection either lists products whose
 * SKUs come from a preference, or, when started with EXTRA_COMPLETE_PURCHASE set true, handles
 * purchases the user already owns. Tapping a product requests a buy intent with a random developer
 * payload and launches the Play flow with request code 1001, whose result onActivityResult parses.
 * Each purchase goes to NotifyGEConsumeProduct, which shows a progress dialog while its base task
 * reports the purchase and, on an OK response, consumes the token. The billing service, list views
 * and adapter are static fields shared by these steps.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.billing.GoogleProduct;
import com.peltadex.android.horizoncalllibrary.billing.NotifyGEGoogleInAppPurchaseTask;
import com.peltadex.android.horizoncalllibrary.billing.PurchasedGoogleProduct;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppPurchasesActivity extends HorizonActivity {

	private static GoogleInAppPurchasesActivity	             instance;

	protected static TextView                                textViewEmpty;
	protected static ListView		                         listViewProducts;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; static so the static
	 * ConsumeItem can use it.
	 */
	protected static IInAppBillingService	                 billingService;
	protected ServiceConnection	                     serviceConnection = new ServiceConnection() {
			
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;			
		}
			
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
				
			// Keeps the first binder if one is already stored.
			if(billingService==null){
				billingService = IInAppBillingService.Stub.asInterface(service);
			}
			try {
				// Chooses the path from the intent extra read in onCreate.
				if(completePurchase){
					GetPurchases();
				}
				else{
					QueryPurchaseItems();
				}
			} catch (RemoteException e) {
				AlertDialogError error = new AlertDialogError(instance,"Google Billing","Unable to retrieve items");
				error.Show();
			} catch (JSONException e) {
				AlertDialogError error = new AlertDialogError(instance,"Google Billing","Server response error");
				error.Show();
			}
		}

	};
	protected static ProductsAdapter			             productsAdapter;
	public final static String EXTRA_COMPLETE_PURCHASE = "EXTRA_COMPLETE_PURCHASE";

	protected boolean completePurchase = false;

	protected ProgressDialog                progressDialog;
	protected String                 Text_Verify_Purchase;
	/**
	 * Replaced with a fresh random value on every PurchaseItem call.
	 */
	static protected String DeveloperPayload = null;
	protected Button			  buttonBack;

	{
		activityType = "E1";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_in_app_purchases);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Stays false unless the extra is present, so the default path lists products.
			if (getIntent().hasExtra(EXTRA_COMPLETE_PURCHASE)) {
				completePurchase = extras.getBoolean(EXTRA_COMPLETE_PURCHASE);
			}
		}

	    Text_Verify_Purchase = getResources().getString(R.string.Text_Verify_Purchase);
	    Text_Verify_Purchase = Session.ReplaceAppName(Text_Verify_Purchase);
			
		// The package is set explicitly because recent Android versions reject implicit intents
		// for bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
		// The connection callback is delivered later on the main thread, so instance and the views
		// below are set before GetPurchases or QueryPurchaseItems use them.
		instance = this;

		textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);
		listViewProducts = (ListView) findViewById(R.id.listViewProducts);

		buttonBack = (Button) findViewById(R.id.buttonBack);

		buttonBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		

	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

	}

	protected void GetPurchases() throws RemoteException{
		// Uses billing API version 3, type inapp and a null continuation token, so only the first
		// page of owned items is read.
		Bundle ownedItems = billingService.getPurchases(3, Session.PackageName, "inapp", null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		// Zero is the billing API's OK code; any other code leaves the screen as it is.
		if (response == 0) {
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        	ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        	
        	// With no owned items, the pending flag is cleared and the screen finishes; the loop
        	// below then runs zero times.
        	if(purchaseDataList.size()==0){
				Preferences.setBoolean(Preference.HasPendingGooglePurchases, false);
        		finish();
        	}

        	// Purchase data and signature lists are read by the same index; an entry that fails to
        	// parse is skipped.
        	for (int i = 0; i < purchaseDataList.size(); ++i) {
        	   try {
        		   String purchaseData = purchaseDataList.get(i);
        		   JSONObject object = new JSONObject(purchaseData);
                   PurchasedGoogleProduct product = new PurchasedGoogleProduct(object,signatureList.get(i));
                   // Each purchase creates its own task, and each task overwrites the shared
                   // progressDialog field, so it ends up holding the last one.
                   new NotifyGEConsumeProduct(this,product.productId,product.purchaseToken);

        	   } catch (JSONException e) {
        		
        	   }
        	}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Matches the request code passed to startIntentSenderForResult in PurchaseItem.
	    if (requestCode == 1001) { 
	         int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	         String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	         String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        	 Session.logMessage("Google IAP","Purchase returned with result: " + responseCode);
        	 Session.logMessage("Google IAP","PurchaseData: " + purchaseData);
	         
	    	 // Only a successful flow is parsed; a cancelled flow produces only the two log lines.
	    	 if (resultCode == RESULT_OK) {
	        	try {
 		    	    JSONObject object = new JSONObject(purchaseData);
 		    	    PurchasedGoogleProduct product = new PurchasedGoogleProduct(object,dataSignature);
 		    	    new NotifyGEConsumeProduct(this,product.productId,product.purchaseToken);

 	    	    } catch (JSONException e) {
 	    			AlertDialogOk dialog = new AlertDialogOk(instance, "Google Purchase Failed", "Invalid Response");
 	    			dialog.Show();
		    	}
	    	 }
	    }
	}

	@Override
	public void onDestroy() { 
	    super.onDestroy();
	    // Unbinds only while a service binder is held.
	    if (billingService != null) {
	        unbindService(serviceConnection);
	    }
	}

	protected void QueryPurchaseItems() throws RemoteException, JSONException{
        ArrayList<String> skuList = new ArrayList<String> ();		
		String skuItemIds = Preferences.getString(Preference.GoogleItemIDs);
		
		// For example "a,b" becomes SKUs "a" and "b"; parts are not trimmed, so "a, b" yields "
		// b", and "," splits to an empty array, so nothing is queried and the empty view is not
		// shown.
		if(!Strings.isNullOrEmpty(skuItemIds))
		{
		    String[] skus = skuItemIds.split(",");
		    
		    if(skus.length!=0){
		    	for(String sku:skus){
		    		skuList.add(sku);
		    		Session.logMessage("Google IAP", "SKU: " + sku);
		    	}
		    	
		    	Bundle querySkus = new Bundle();
		    	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		    	Bundle skuDetails = billingService.getSkuDetails(3, Session.PackageName,
		                     "inapp", querySkus);
		    	 
		    	int response = skuDetails.getInt("RESPONSE_CODE");
		    	if (response == 0) {
		    	   ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		    	   // A non-empty details list fills the list; an empty list or a non-zero response
		    	   // shows the empty text instead.
		    	   if (responseList.size()>0) {
		    		   productsAdapter = new ProductsAdapter(instance, R.layout.google_product_listitem, responseList);
		    		   listViewProducts.setAdapter(productsAdapter);
		    		   textViewEmpty.setVisibility(View.GONE);
		    	   }
		    	   else{
		    		   ShowNoItems();
		    	   }
		    	}
		    	else{
		    		ShowNoItems();
		    	}
		    	 
		    }
		}
	}
	
	protected void ShowNoItems(){
		textViewEmpty.setVisibility(View.VISIBLE);
		// The empty text also becomes the list's empty view, so it shows whenever the adapter has
		// no rows.
		listViewProducts.setEmptyView(textViewEmpty);
	}
	
	protected static int ConsumeItem(String token) throws RemoteException{
		Session.logMessage("Google IAP", "Consuming purchase with token: " + token);
		// Returns -1 when no service is bound; otherwise it returns the service's response code.
		int response  = -1;
		if(billingService != null){
			response = billingService.consumePurchase(3, Session.PackageName, token);
		}
		return response;
	}


	
	protected void PurchaseItem(String sku) throws RemoteException,
	  IntentSender.SendIntentException{
		  
		  DeveloperPayload = GenerateRandomToken();
		  // The payload is logged together with the SKU, so a purchase can be matched to its
		  // payload in the logs.
		  Session.logMessage("Google IAP" , "Purchasing sku: " + sku + " with payload: " + DeveloperPayload);
		  
	      Bundle buyIntentBundle = billingService.getBuyIntent(3, instance.getPackageName(), 
	         sku, "inapp", DeveloperPayload);

	      Session.logMessage("Google IAP" , "Package name: " + instance.getPackageName());
	      
	      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	      
	      // With no buy intent returned, owned purchases are processed instead of launching the
	      // flow.
	      if(pendingIntent==null){
	    	  GetPurchases();
	      }
	      else{
		      // The result comes back through onActivityResult with request code 1001; the three
		      // zeros add no fill-in intent flags or extra flags.
		      instance.startIntentSenderForResult(pendingIntent.getIntentSender(),
			         1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
			         Integer.valueOf(0));
	      }//if(pendingIntent==null) ... else
	  }

	/**
	 * Builds a 20-character string, each character drawn uniformly by SecureRandom from the
	 * characters string.
	 */
	public static String GenerateRandomToken(){
		int length = 20;
	    char[] text = new char[length];
	    SecureRandom random = new SecureRandom();
	    String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\ufffd$%^&*()_+";
	    for (int i = 0; i < length; i++) {
	        text[i] = characters.charAt(random.nextInt(characters.length()));
	    }
	    return new String(text);
	}
		
	/**
	 * Each item is a JSON string from DETAILS_LIST; a row shows the product ID and "title
	 * (price)", and a tap starts the purchase. Recycled row views get fresh text and a fresh
	 * listener each time a row is bound.
	 */
	protected class ProductsAdapter extends ArrayAdapter<String>{

		public ProductsAdapter(Context context, int resource, List<String> responseList) {
			super(context, resource, responseList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
		        convertView = LayoutInflater.from(getContext()).inflate(R.layout.google_product_listitem, parent, false);
		    }
			 
			LinearLayout linearLayoutListRow = (LinearLayout) convertView.findViewById(R.id.linearLayoutListRow);
			TextView textViewProductID = (TextView) convertView.findViewById(R.id.textViewProductID);
			TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
			
			String item = getItem(position);
			try {
				JSONObject object = new JSONObject(item);
				final GoogleProduct product = new GoogleProduct(object);
				textViewProductID.setText(product.productId);
				textViewName.setText(product.title + " (" + product.price + ")");

				linearLayoutListRow.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
					    try {
							PurchaseItem(product.productId);
						} catch (RemoteException | IntentSender.SendIntentException e) {
							
						}
					}

				});
			
			
			} catch (JSONException e) {

			}
			return convertView;
		}
	}


	/**
	 * An inner class, so it writes the enclosing activity's progressDialog and calls its
	 * ConsumeItem.
	 */
	public class	NotifyGEConsumeProduct extends NotifyGEGoogleInAppPurchaseTask{
		
		public NotifyGEConsumeProduct(Activity activity,String productId,String token){
			super(activity,productId,token);
			Session.logMessage("Google IAP","Consuming productID " + productId + " with token " + token);
			
		    progressDialog = new ProgressDialog(activity);
		    progressDialog.setIndeterminate(true);
		    progressDialog.setCanceledOnTouchOutside(false);
		    progressDialog.setMessage(Text_Verify_Purchase);
		    
		    // The dialog is shown only while the activity is not finishing, which avoids showing
		    // it on a closing screen.
		    if((activity!=null) && (activity.isFinishing()==false) && 
		    		(progressDialog!=null)){
		    	progressDialog.show();
		    }

		}
		
		@Override
		protected void Shutdown() {
			super.Shutdown();

	        // Cancels the dialog only if one exists and is still showing.
	        if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.cancel();
			}

		}

		@Override
		protected void HandleOKResponse(String[] values) {
			super.HandleOKResponse(values);

			try {
				// Consumes the token held by the base task only after the base class has handled
				// the OK response.
				ConsumeItem(productToken);
			} catch (RemoteException e) {

			}
		}

	}

}
