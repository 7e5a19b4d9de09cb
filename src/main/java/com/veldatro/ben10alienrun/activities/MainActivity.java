/*
 * Runs the whole game in one activity that keeps a single current view, focus. It swaps that view
 * between splash screens, menus, shop screens and gameplay, and destroys the old view before each
 * swap. onCreate sets up bitmap sampling, the asset loader thread, preferences, music, fonts,
 * tutorial flags, analytics and ad sessions, the billing binding and remotely tuned Params values.
 * A second thread (run) reads store prices, collects unconsumed purchase tokens, consumes them to
 * credit crystals, and resumes the app once the lock screen is gone. The numbered tutorial dialog
 * methods load, fit, draw, hit-test and chain dialogs, and mark each dismissed one as seen in
 * preferences.
 */
package com.veldatro.ben10alienrun.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.graphics.AssetLoader;
import com.veldatro.ben10alienrun.graphics.CachedAssetLoader;
import com.veldatro.ben10alienrun.graphics.Scene;
import com.veldatro.ben10alienrun.models.GameModel;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.ben10alienrun.sounds.MenuMusic;
import com.veldatro.ben10alienrun.views.CrateView;
import com.veldatro.ben10alienrun.views.CrystalView;
import com.veldatro.ben10alienrun.views.GadgetView;
import com.veldatro.ben10alienrun.views.GameplayView;
import com.veldatro.ben10alienrun.views.MenuView;
import com.veldatro.ben10alienrun.views.MissionCompleteView;
import com.veldatro.ben10alienrun.views.MissionView;
import com.veldatro.ben10alienrun.views.OmnitrixView;
import com.veldatro.ben10alienrun.views.OptionsView;
import com.veldatro.ben10alienrun.views.OverView;
import com.veldatro.ben10alienrun.views.PlumberView;
import com.veldatro.ben10alienrun.views.SelectView;
import com.veldatro.ben10alienrun.views.SplashCNView;
import com.veldatro.ben10alienrun.views.SplashGameView;
import com.veldatro.ben10alienrun.views.SplashIntroView;
import com.veldatro.ben10alienrun.views.SplashRelianceView;
import com.veldatro.ben10alienrun.views.SplashRocktasticView;
import com.veldatro.ben10alienrun.views.XView;
import com.veldatro.plugins.pricingtool.ItemCollection;
import com.veldatro.plugins.pricingtool.OnItemCollectionReceiveListener;
import com.veldatro.plugins.pricingtool.PricingToolManager;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the Runnable for mthread, the billing and resume polling loop started in onCreate
 * and stopped through mthread_end in onDestroy.
 */
public class MainActivity extends Activity implements Runnable {
	/**
	 * Points at this activity so that anonymous listeners, such as the placement listener, can
	 * pass it as a Context.
	 */
	public MainActivity my_activity;
	/**
	 * Receiver for "pokkt_receiver" broadcasts, created at the end of onCreate and unregistered in
	 * onDestroy.
	 */
	public BroadcastReceiver pokkt;
	
	private Typeface piekos, earthman;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null once the activity is gone.
	 */
	public static MainActivity current_activity;
	/**
	 * The one view currently on screen; every open* method destroys it through removeAll before
	 * assigning a new one, and onResume re-attaches it.
	 */
	private XView focus=null;
	private Paint paint, tutorial_paint;
	private GameplayView gameview;
	private GameModel game;
	private MenuMusic sounds;
	/**
	 * inlevel is true only between startLevel and stopLevel, and onPause, onResume and the
	 * broadcast receiver rely on it to cast focus to GameplayView; menu_shown becomes true after
	 * the first MenuView is built.
	 */
	private boolean inlevel=false, minimized = false, menu_shown=false;
	private SharedPreferences shared_pref;
	private SharedPreferences.Editor pref_editor;
	private AssetLoader assetloader;
	private Thread assetthread, mthread;
	/**
	 * app_live is raised by onPause and cleared by resumeApp, so the resume work runs once per
	 * pause; infg tracks whether the activity is between onResume and onPause.
	 */
	private boolean mthread_end=false, app_live=false, infg=true;

	/**
	 * Shared decode options whose inSampleSize is fixed in onCreate from the screen height.
	 */
	public static BitmapFactory.Options bfo;
	
	//----------- dialog info
	private String[] dialog_lines;
	/**
	 * Text size chosen by the last fitTextToBox call and reused by drawDialog.
	 */
	private float dialog_text_size;
	/**
	 * Time the first dialog of a chain was loaded; chained loads do not reset it, because
	 * loadDialog only stamps it when no dialog is open.
	 */
	private long dialog_time = 0;
	/**
	 * Index 0 means no dialog; the other fields hold drawable ids for the dialog parts, or -1 when
	 * that part is absent.
	 */
	private int tutorial_index=0, tutorial_canvas=-1,tutorial_image=-1, tutorial_button=-1, tutorial_cancel=-1;
	private boolean dialog_loaded=false, dialog_button_pressed=false, dialog_cancel_pressed=false;
	/**
	 * Screen size passed to loadDialog, used for layout and hit-testing until the next load.
	 */
	private float screen_width, screen_height;
	//-------------- end dialog info
	
	public String[] purchase_waiting = new String[4];
	/**
	 * Null until the billing service connects and again after it disconnects, so run() and
	 * onDestroy check it before use.
	 */
	private IInAppBillingService iabs;
	private ServiceConnection iabconn = new ServiceConnection() {
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        iabs = null;
	    }

	    @Override
	    public void onServiceConnected(ComponentName name, 
	        IBinder service) {
	            iabs = IInAppBillingService.Stub.asInterface(service);
	    }
	};
	/**
	 * Product-id list "crystals_1" to "crystals_4" under ITEM_ID_LIST, built in onCreate and
	 * queried by run().
	 */
	private Bundle query_sku;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		my_activity = this;
		bfo = new BitmapFactory.Options();
		
		// With r = BASE_HEIGHT / screen height, the sample size is max(1, min(2, round(r-0.2)),
		// round(r-0.4)); for r = 1 it is 1, for r = 2 it is 2, for r = 3 it is 3, and for screens
		// taller than BASE_HEIGHT it stays 1.
		bfo.inSampleSize = Math.max(1,Math.max(Math.min(2,Math.round(Params.BASE_HEIGHT/getResources().getDisplayMetrics().heightPixels-0.2f)),Math.round(Params.BASE_HEIGHT/getResources().getDisplayMetrics().heightPixels-0.4f)));
		
		setContentView(R.layout.activity_main);
		
		// The cached loader is used from API 12 upward, and the plain AssetLoader below that.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1){
			assetloader = new CachedAssetLoader(this);
		}else{
			assetloader = new AssetLoader(this);
		}
		// The loader runs on its own maximum-priority thread; onPause interrupts that thread and
		// resumeApp starts a new one if it has died.
		assetthread = new Thread(assetloader);
		assetthread.setPriority(Thread.MAX_PRIORITY);
		assetthread.start();
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);
		
		// Activity-private preferences with one shared editor; every change below is saved only by
		// an explicit commit.
		shared_pref = this.getPreferences(MODE_PRIVATE);
        pref_editor = shared_pref.edit();
        
        sounds = new MenuMusic(this, 50, 50);
        sounds.startMusic();
		
		piekos = Typeface.createFromAsset(getAssets(), "PiekosFXBB-Basic.ttf"); 
		earthman = Typeface.createFromAsset(getAssets(), "EarthmanHvyBB.ttf"); 
		
		focus = new SplashCNView(this);
		setContentView(focus);
		
		current_activity = this;
		
		// Until tutorial 16 is marked done, the first sixteen tutorial flags are cleared and
		// max_world is reset to 0 on every launch.
		if(!getSharedPref().getBoolean("tutorial_16", false)) {
			for(int i=1;i<=16;i++){
				this.getPrefEditor().putBoolean("tutorial_"+i, false);
			}
			this.getPrefEditor().putInt("max_world",0);
			this.getPrefEditor().commit();
		}
		pref_editor.commit();
		
		// Only the first matching branch runs, so menu tutorials are re-armed one stage at a time:
		// before 21 is seen, 20 is cleared; before 25, 23 and 24 are cleared and 22 is set; before
		// 28, 27 is cleared and 26 is set.
		if(!getSharedPref().getBoolean("tutorial_21", false)){
			this.getPrefEditor().putBoolean("tutorial_20", false);			
			this.getPrefEditor().commit();
		}else if (!getSharedPref().getBoolean("tutorial_25",false)){
			this.getPrefEditor().putBoolean("tutorial_23", false);
			this.getPrefEditor().putBoolean("tutorial_24", false);
			this.getPrefEditor().putBoolean("tutorial_22", true);
			this.getPrefEditor().commit();
		}else if (!getSharedPref().getBoolean("tutorial_28", false)){
			this.getPrefEditor().putBoolean("tutorial_27", false);			
			this.getPrefEditor().putBoolean("tutorial_26", true);
			this.getPrefEditor().commit();
		}
		
		
		// Analytics session that onDestroy closes with onEndSession.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		try {
					// PlayHaven is configured from string resources and sends an open request; a
					// PlayHavenException is only printed, and startup continues.
					PlayHaven.configure(this, R.string.token, R.string.secret);				
					new OpenRequest().send(this);
				} catch (PlayHavenException e) {
					e.printStackTrace();
				}
		
		// Binding is asynchronous: iabs stays null until onServiceConnected runs, which is why
		// run() tests it on every pass.
		bindService(new 
				Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),	iabconn, Context.BIND_AUTO_CREATE);
		ArrayList<String> iapsku = new ArrayList<String>();
		
		
    	// Prices start as the "network unavailable" text in slots 0, 1, 4 and 5 (i = 2 writes slot
    	// 4, i = 3 writes slot 5), the same slots run() later fills for crystals_3, crystals_4,
    	// crystals_1 and crystals_2.
    	for(int i=0;i<4;i++){
    		if(i<2){
        		Params.IAP_PRICES[i] = getString(R.string.network_unavailable);
    		}else{
        		Params.IAP_PRICES[i+2] = getString(R.string.network_unavailable);    			
    		}
    		iapsku.add("crystals_"+(i+1));
    	}
		query_sku = new Bundle();
		query_sku.putStringArrayList("ITEM_ID_LIST", iapsku);
		// The polling thread starts only after query_sku exists, because run() reads it.
		mthread = new Thread(this);
		mthread.start();

		try{
			// The listener overwrites Params tuning values with items looked up by name, using
			// 1-based key suffixes, e.g. MISSION_BONUS_1 goes into MISSION_BONUS[0]; any exception
			// thrown by the call is swallowed, so the built-in Params values stay in use.
			PricingToolManager.GetAllItems(this, 3000, 3000, new OnItemCollectionReceiveListener() {
								
								@Override
				public void OnItemCollectionReceive(ItemCollection ic) {
					Log.d("dtw", "RG price response");
					
					// set up gameplay variables from the received item collection
					for(int i=0;i<Params.TOTAL_MISSIONS;i++){
						Params.MISSION_BONUS[i] = ic.getItem("MISSION_BONUS_"+(i+1)).getQuantity();
					}
					for(int i=0;i < 5; i++){
						Params.BACKGROUND_TRANSITION_DISTANCES[i] = ic.getItem("BACKGROUND_TRANSITION_DISTANCES_"+(i+1)).getQuantity();
					}
					for(int i=0;i < 7; i++){
						// Crate probabilities arrive as whole percentages, so a quantity of 25
						// becomes 0.25f.
						Params.CRATE_CONTENTS_PROBABILITY[i] = (float)ic.getItem("CRATE_CONTENTS_PROBABILITY_"+(i+1)).getQuantity()/100f;
					}
					for(int i=0;i < 6; i++){
						Params.GADGET_PRICE[i] = ic.getItem("GADGET_PRICE_"+(i+1)).getQuantity();
					}
					for(int i=0;i < 6; i++){
						Params.CRYSTAL_SCREEN_QUANTITIES[i] = ic.getItem("CRYSTAL_SCREEN_QUANTITIES_"+(i+1)).getQuantity();
					}
					// Only CRYSTAL_SCREEN_PRICES slots 2 and 3 are updated, from keys _3 and _4.
					for(int i=2;i<4;i++){
						Params.CRYSTAL_SCREEN_PRICES[i] = ic.getItem("CRYSTAL_SCREEN_PRICES_"+(i+1)).getQuantity();
					}
					// Two-level keys follow the array shape, e.g. UPGRADE_VALUE_2_3 fills
					// UPGRADE_VALUE[1][2].
					for(int i=0;i < Params.UPGRADE_VALUE.length; i++){
						for(int j=0;j<Params.UPGRADE_VALUE[i].length;j++){
							Params.UPGRADE_VALUE[i][j] = ic.getItem("UPGRADE_VALUE_"+(i+1)+"_"+(j+1)).getQuantity();
						}
					}
					for(int i=0;i < Params.UPGRADE_PRICES.length; i++){
						for(int j=0;j<Params.UPGRADE_PRICES[i].length;j++){
							Params.UPGRADE_PRICES[i][j] = ic.getItem("UPGRADE_PRICES_"+(i+1)+"_"+(j+1)).getQuantity();
						}
					}
					
					Params.INSTANT_REVIVE_FACTOR = ic.getItem("INSTANT_REVIVE_FACTOR").getQuantity();
					Params.COIN_BONUS = ic.getItem("COIN_BONUS").getQuantity();
					Params.CRYSTAL_BONUS = ic.getItem("CRYSTAL_BONUS").getQuantity();
					Params.RUNS_BEFORE_CRATEBASH  = ic.getItem("RUNS_BEFORE_CRATEBASH").getQuantity();
					Params.COIN_CRATE_REWARD = ic.getItem("COIN_CRATE_REWARD").getQuantity();
					Params.HOVERBOARD_DISTANCE = ic.getItem("HOVERBOARD_DISTANCE").getQuantity();
					Params.PROTOTRUK_DISTANCE = ic.getItem("PROTOTRUK_DISTANCE").getQuantity();
					Log.d("dtwrgp", "all prices loaded");
					
				}
							});
			}catch(Exception e){
				
			}
		pokkt = new PokktReceiver();
	}

	/**
	 * Handles a reward broadcast: it closes an in-game dialog and, when the reward succeeded
	 * during a live level, grants a continue; every exception is swallowed.
	 */
	public class PokktReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        try {            
	            if (intent.getExtras() != null) {
	                if (intent.getAction().equals("pokkt_receiver")){

	                	// Dismissing the dialog here marks it as seen and restarts the game if it
	                	// was an in-game dialog.
	                	if(focus.getClass()==GameplayView.class) 
	                	unloadDialog();
						Bundle b = intent.getExtras();					
						String coinStatus = b.getString("coin_status");
						String coins = b.getString("coins");
						String message = b.getString("message");
	                	
	                	// Continue is only granted when coin_status is "1", the gameplay view is
	                	// showing, a level is running and the model exists.
	                	if(coinStatus.equals("1") && focus.getClass()==GameplayView.class && inlevel && game!=null){
							// The continue cost is first added to gadgets_1 (default 1),
							// presumably so that useContinue can then spend it.
							getPrefEditor().putInt("gadgets_1", getSharedPref().getInt("gadgets_1",1)+game.getContinueCost());
							getPrefEditor().commit();
							game.useContinue();
	                	}

			               // The sticky broadcast is removed so that it is not delivered again.
			               removeStickyBroadcast(intent);	
	                }
	            }   
	        } catch (Exception ex) {}   
	    }

	}

	
	
	/**
	 * Launches the store purchase flow for one crystal pack; the result comes back to
	 * onActivityResult with request code 4749.
	 */
	public void buyCrystals(int type){
		// Maps the screen slot to a product number, e.g. 0 becomes crystals_3, 1 becomes
		// crystals_4, 4 becomes crystals_1 and 5 becomes crystals_2, matching the price slots
		// filled in run().
		type = ((type+2) % 6)+1;
		try {
		    // Billing API version 3, "inapp" type, with an empty developer payload.
		    Bundle buyIntentBundle = iabs.getBuyIntent(3, getPackageName(),
		                         "crystals_"+(type), "inapp", "");
		    if(buyIntentBundle!=null){
		        PendingIntent pendingIntent = 
		            buyIntentBundle.getParcelable("BUY_INTENT");

		        if(pendingIntent!=null){
		            startIntentSenderForResult(pendingIntent.getIntentSender(), 4749, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		        }
		    }
		    

		} catch (RemoteException e) {
		    e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * A successful purchase only stores its token; crystals are credited later, when run()
	 * consumes the token.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    if(requestCode == 4749){
	        if(data!=null){
	            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            // Purchase data is read before the result is checked, but it is only parsed on
	            // RESULT_OK.
	            if(resultCode==RESULT_OK){
	                try {
	                    JSONObject jo = new JSONObject(purchaseData);
	                    String sku = jo.getString("productId");
	                    if(sku.equalsIgnoreCase("crystals_1")){
	                    	purchase_waiting[0]= jo.getString("purchaseToken");// store this value
	                    }else if(sku.equalsIgnoreCase("crystals_2")){
	                    	purchase_waiting[1]= jo.getString("purchaseToken");// store this value
	                    }else if(sku.equalsIgnoreCase("crystals_3")){
	                    	purchase_waiting[2]= jo.getString("purchaseToken");// store this value
	                    }else if(sku.equalsIgnoreCase("crystals_4")){
	                    	purchase_waiting[3]= jo.getString("purchaseToken");// store this value
	                    }
	                    
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }else if(resultCode==RESULT_CANCELED){
	            	// A cancelled purchase is reported to the crystal screen only if that screen
	            	// is still the current view.
	            	if((focus!=null) && focus.getClass() == CrystalView.class){
	            		((CrystalView)focus).onPurchaseCancelled();
	            	}
	            }
	        }
	    }
	}
	/**
	 * Called from the polling thread after onPause has set app_live; it is synchronized and clears
	 * app_live first, so the work runs once per pause even if calls overlap.
	 */
	private synchronized void resumeApp(){
		if(app_live){
			app_live=false;
    		
    		// onPause interrupts the asset thread, so a new thread is started here when the old
    		// one has ended.
    		if(assetthread==null || !assetthread.isAlive()){
    			assetthread = new Thread(assetloader);
    			assetthread.start();
    		}
    		
			minimized = false;
			this.sounds.startMusic();
			
			if(focus!=null && focus.getClass()==SplashIntroView.class){
				((SplashIntroView)focus).resume();
			}
		}
	}
	
	/**
	 * Each outer pass queries prices and owned purchases; the inner loop then polls every 500 ms,
	 * repeating only while the price query succeeded, so a failed query retries both queries after
	 * one poll.
	 */
	@Override
	public void run() {
		while(!mthread_end){
			boolean iap_ready = false;
			if (iabs != null) {
		            Bundle skuDetails;
		            int response=-1;
					try {
						// On RESPONSE_CODE 0, each returned price is stored in its display slot
						// and the loop is marked ready.
						skuDetails = iabs.getSkuDetails(3, 
								                                    getPackageName(), "inapp", query_sku);
						if(skuDetails !=null ) response = skuDetails.getInt("RESPONSE_CODE");
						
						if(response==0){
		                    ArrayList<String> responseList
		                       = skuDetails.getStringArrayList("DETAILS_LIST");

		                    for (String thisResponse : responseList) {
		                        JSONObject object = new JSONObject(thisResponse);
		                        String sku = object.getString("productId");
		                        String price = object.getString("price");
		                        if(sku.equalsIgnoreCase("crystals_1")){
		                        	Params.IAP_PRICES[4] =price;
		                        }else if(sku.equalsIgnoreCase("crystals_2")){
		                        	Params.IAP_PRICES[5] =price;
		                        }else if(sku.equalsIgnoreCase("crystals_3")){
		                        	Params.IAP_PRICES[0] =price;
		                        }else if(sku.equalsIgnoreCase("crystals_4")){
		                        	Params.IAP_PRICES[1] =price;
		                        }
		                        Log.d("dtw", "sku: "+sku+", price: "+price);
		                    }
		                    Log.d("dtw","iap ready: "+getPackageName());
		                    iap_ready=true;
						} 
						// Owned purchases are checked even when the price query failed, so an
						// unconsumed purchase from an earlier session is queued for consumption.
						Bundle ownedItems = iabs.getPurchases(3, getPackageName(), "inapp", null);								
						int start_response = ownedItems.getInt("RESPONSE_CODE");
						if ( start_response  == 0) {
							ArrayList<String> ownedSkus =
							ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList =
							ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
							String continuationToken =
							ownedItems.getString("INAPP_CONTINUATION_TOKEN");

							// Purchase data and product lists are read by the same index, and each
							// token goes into the slot for its product id.
							for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);							
							String sku = ownedSkus.get(i);
							JSONObject jo;
							jo = new JSONObject(purchaseData);
		                    if(sku.equalsIgnoreCase("crystals_1")){
		                    	purchase_waiting[0]= jo.getString("purchaseToken");// store this value
		                    }else if(sku.equalsIgnoreCase("crystals_2")){
		                    	purchase_waiting[1]= jo.getString("purchaseToken");// store this value
		                    }else if(sku.equalsIgnoreCase("crystals_3")){
		                    	purchase_waiting[2]= jo.getString("purchaseToken");// store this value
		                    }else if(sku.equalsIgnoreCase("crystals_4")){
		                    	purchase_waiting[3]= jo.getString("purchaseToken");// store this value
		                    }
							}

						}
		        } catch (RemoteException e) {
		            e.printStackTrace();
		        } catch (JSONException e) {
		                    e.printStackTrace();
				}
			}
			do{
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {}

				// Resume work waits until the activity is in the foreground and the keyguard no
				// longer restricts input, so music does not restart on the lock screen.
				if(app_live && infg) {
					KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					if( !myKM.inKeyguardRestrictedInputMode()) {
						resumeApp();
					}

				}
				
				// Each pending token is consumed before crediting; only response 0 clears the
				// slot, so a failed consume is retried on the next poll.
				for(int i=0;i<purchase_waiting.length;i++){
					if(purchase_waiting[i]!=null){
						Log.d("dtwiap","running iap");
						boolean pirated = false;
						if(!pirated){
							try {
								// consume the purchase, then credit the crystals
								int response_code = iabs.consumePurchase(3, getPackageName(), purchase_waiting[i]);
								
								Log.d("dtwiap","response code: "+response_code);
								if(response_code==0){
									purchase_waiting[i] = null;
									// Maps purchase slot to crystal quantity slot, e.g. slot 0
									// (crystals_1) becomes 4 and slot 2 (crystals_3) becomes 0,
									// the same layout as IAP_PRICES.
									int type = (i+4)%6;
									getPrefEditor().putInt("crystals", getSharedPref().getInt("crystals", 0)+Params.CRYSTAL_SCREEN_QUANTITIES[type]);
									getPrefEditor().commit();
									
									RGAManager.sendEvent(new RGAEvent("Crystals","Crystals_"+(i+1),"3",""+Params.CRYSTAL_SCREEN_QUANTITIES[type],""+getSharedPref().getInt("crystals", 0),""));
									if((focus!=null) && focus.getClass() == CrystalView.class){
									((CrystalView)focus).onPurchaseSuccess();
									}
								}
							}catch(RemoteException e){

								e.printStackTrace();								
							} 	
						}
					}
				}
			} while(!mthread_end && iap_ready);
		}
		
	}

	/**
	 * Tears down the SDK sessions, stops the polling thread and releases the billing binding.
	 */
	@Override
	public void onDestroy(){
		
		// Unregistering is wrapped because it throws when the receiver was never registered.
		try{
			unregisterReceiver(pokkt);
		}catch(Exception e){
		}
		FlurryAgent.onEndSession(this);
		RGAManager.destroy();
		
		// The polling loop sees this flag at its next check, after at most one 500 ms sleep.
		mthread_end=true;
		
		current_activity = null;
		
			Scene.kill();

		super.onDestroy();
		// The service is unbound only if it connected, since iabs is set only by the connection
		// callback.
		if(iabs!=null) this.unbindService(iabconn);
	}
	
	/**
	 * Preloads the named placement; the listener opens it full screen once its content has loaded.
	 */
	public void startPlayhaven(String plname){
		Placement p = new Placement(plname);
		p.setListener(playhavenListener);
		p.preload(this);
	}
	
	/**
	 * Only a successful load does anything; failures and dismissals are ignored.
	 */
	public PlacementListener playhavenListener = new PlacementListener() {

		@Override
		public void contentLoaded(Placement placement) {
			MainActivity.this.startActivity(FullScreen.createIntent(my_activity, placement));
		}

		@Override
		public void contentFailed(Placement placement, PlayHavenException exception) {
			
		}

		@Override
		public void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle dismissData) {
			
		}
	};
	
	/**
	 * The splash sequence runs SplashCNView, Reliance, Rocktastic, Intro and Game, with each
	 * callback destroying the previous view before showing the next.
	 */
	public void onSplashOneComplete(){
		focus.destroy();
		focus = new SplashRelianceView(this);
		setContentView(focus);
	}
	
	public void onSplashTwoComplete(){
		focus.destroy();
		focus = new SplashRocktasticView(this);
		setContentView(focus);
	}
	
	public void onSplashThreeComplete(){
		focus.destroy();
		focus = new SplashIntroView(this);
		setContentView(focus);
	}
	
	public void onIntroComplete(){
		focus.destroy();
		focus = new SplashGameView(this);
		setContentView(focus);
	}
	
	/**
	 * The opening menu art is queued before the menu is built, and stopLevel reloads it after each
	 * level.
	 */
	public void onSplashFourComplete(){
		focus.destroy();
		
		
		getAssetLoader().load(R.drawable.opening_background,1);
		getAssetLoader().load(R.drawable.opening_toppattern,1);
		getAssetLoader().load(R.drawable.opening_bubbles,1);
		
		openMenu();
		sounds.startMusic();
	}
	
	public SharedPreferences getSharedPref(){
		return shared_pref;
	}
	
	public SharedPreferences.Editor getPrefEditor(){
		return pref_editor;
	}
	public Typeface getPiekos(){
		    return piekos;		
	}
	public Typeface getEarthman(){
		return earthman;
}
	
	//-------------------- TUTORIAL FUNCTIONS -----------------
	public int getTutorialIndex(){
		return tutorial_index;
	}

	
	/**
	 * Returns false without changes if this dialog is already showing. Otherwise it closes any
	 * open dialog, which marks that one as seen, picks the drawables for the type, fits the text
	 * from string resource "tutorial_N", and queues the bitmaps. In-game dialogs (tutorial_canvas)
	 * pause the game, so they need a live GameModel.
	 */
	public boolean loadDialog(int type, float screenwidth, float screenheight, Paint sub_paint){
		if(type==tutorial_index) return false;
		// Unloading first resets tutorial_index to 0, so the new type is stored afterwards.
		if(dialog_loaded) unloadDialog();
		else dialog_time = System.currentTimeMillis(); 
		tutorial_paint = sub_paint;
		
		dialog_button_pressed = false;
		dialog_cancel_pressed = false;
		tutorial_index = type;
		screen_width = screenwidth;
		screen_height = screenheight;
		dialog_loaded = true;
		String current_phrase;
		// Three canvas styles set the layout: tutorial_canvas for in-game dialogs,
		// tutorial_canvas_formenu for centered menu dialogs and tutorial_canvas_shrunkformenu for
		// compact corner dialogs; the button and cancel ids choose which buttons are drawn and
		// tested.
		switch(type){
		case 1:
		case 3:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gesture_taphold;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 2:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = -1;
			tutorial_button = R.drawable.button_414_next;
			tutorial_cancel = -1;
			break;
		case 16:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = -1;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 4:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = -1;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 5:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gesture_powercore;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = -1;
			break;
		case 7:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gesture_smoothie;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = -1;
			break;
		case 8:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gestures_omnitrix;
			tutorial_button = R.drawable.button_414_next;
			tutorial_cancel = -1;
			break;
		case 9:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gestures_omnitrix;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 10:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gestures_omnitrixselect;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 11:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gestures_fourarmscharge;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = -1;
			break;
		case 12:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gestures_omnitrix;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 13:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gestures_bloxxbridge;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = -1;
			break;
		case 15:
		case 14:
		case 39:
			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = R.drawable.tutorial_gesture_taphold;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = -1;
			break;
		case 17:
			tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
			tutorial_image = -1;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 44:
			tutorial_canvas = R.drawable.tutorial_canvas_formenu;
			tutorial_image = -1;
			tutorial_button = R.drawable.buttons_414_back;
			tutorial_cancel = -1;
			break;
		case 34:
		case 29:
		case 36:
		case 40:
		case 41:
		case 42:
		case 45:
			tutorial_canvas = R.drawable.tutorial_canvas_formenu;
			tutorial_image = -1;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = -1;
			break;
		case 38:
		case 37:
		case 43:
			tutorial_canvas = R.drawable.tutorial_canvas_formenu;
			tutorial_image = -1;
			tutorial_button = R.drawable.button_414_ok;
			tutorial_cancel = R.drawable.button_414_continue_no;
			break;
		case 18:
		case 19:
		case 24:
		case 33:
		case 35:
			tutorial_canvas = R.drawable.tutorial_canvas_formenu;
			tutorial_image = -1;
			tutorial_button = R.drawable.button_414_next;
			tutorial_cancel = -1;
			break;
		case 20:
		case 21:			
		case 22:		
		case 23:
		case 25:
		case 26:
		case 27:
		case 28:
			tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
			tutorial_image = -1;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		case 32:

			tutorial_canvas = R.drawable.tutorial_canvas;
			tutorial_image = -1;
			tutorial_button = -1;
			tutorial_cancel = -1;
			break;
		default: 
			
			break;
		}
		// Dialog 44 uses the Earthman face, and every other dialog uses Piekos, as drawDialog
		// does.
		if(type == 44){
			sub_paint.setTypeface(getEarthman());
		}else{
			sub_paint.setTypeface(getPiekos());
		}
		current_phrase = getString(getResources().getIdentifier("tutorial_"+tutorial_index, "string", getPackageName()));
		// Dialog 21 has an X_X placeholder that is replaced by the current crystal count.
		if(type==21){
			current_phrase = current_phrase.replace("X_X", shared_pref.getInt("crystals", 0)+"");
		}
		// Box sizes are fractions of screen height, e.g. at 720 px high the in-game box is 855 by
		// 161.7 px, shrinking to 585 px wide when a gesture image takes the space.
		if(tutorial_canvas==R.drawable.tutorial_canvas){ 
			if(tutorial_image==-1)
			dialog_lines = fitTextToBox(current_phrase, 1.1875f*screenheight, 0.22460938f*screenheight, sub_paint);
			else
			dialog_lines = fitTextToBox(current_phrase, 0.8125f*screenheight, 0.22460938f*screenheight, sub_paint);
			game.pause();
		}else if(tutorial_canvas==R.drawable.tutorial_canvas_formenu) {
			dialog_lines = fitTextToBox(current_phrase, 1.1041666f*screenheight, 0.27083334f*screenheight, sub_paint);
		}else if(tutorial_canvas==R.drawable.tutorial_canvas_shrunkformenu){
			dialog_lines = fitTextToBox(current_phrase, 1.0625f*screenheight, 0.1875f*screenheight, sub_paint);
		}
		// Each present part is loaded with the same call that unloadDialog pairs with unload.
		if(tutorial_canvas!=-1) getAssetLoader().load(tutorial_canvas, 1);
		if(tutorial_image!=-1)  getAssetLoader().load(tutorial_image, 1);
		if(tutorial_button!=-1) getAssetLoader().load(tutorial_button, 1);
		if(tutorial_cancel!=-1) getAssetLoader().load(tutorial_cancel, 1);
		
		return true;
	}
	/**
	 * Does nothing when no dialog is open. Otherwise it records "tutorial_N" as seen, restarts the
	 * game for in-game dialogs, frees the bitmaps and resets every dialog field to its empty
	 * state.
	 */
	public void unloadDialog(){
		if(!dialog_loaded ) return;
		this.getPrefEditor().putBoolean("tutorial_"+tutorial_index ,true);
		Log.d("dtw","unload dialog "+tutorial_index);
		this.getPrefEditor().commit();
		if(tutorial_canvas==R.drawable.tutorial_canvas) game.start();
		if(tutorial_canvas!=-1) getAssetLoader().unload(tutorial_canvas);
		if(tutorial_image!=-1)  getAssetLoader().unload(tutorial_image);
		if(tutorial_button!=-1) getAssetLoader().unload(tutorial_button);
		if(tutorial_cancel!=-1) getAssetLoader().unload(tutorial_cancel);
		
		tutorial_canvas=-1;
		tutorial_image=-1;
		tutorial_button=-1;
		tutorial_cancel=-1;
		tutorial_index=0;
		dialog_loaded=false;
		dialog_button_pressed=false;
		dialog_cancel_pressed = false;
	}
	/**
	 * Hit-tests the main button. Coordinates are fractions of screen height, shifted by the aspect
	 * difference from 16:9: the full difference for the right-anchored in-game canvas, and half of
	 * it for the centered menu canvas.
	 */
	public boolean dialogInRange(float x_screen, float y_screen){
		if(!dialog_loaded) return false;
		// When a cancel button exists, drawDialog draws the main button 0.1953125 heights further
		// left, so the touch point is moved right by the same amount before the test.
		if(tutorial_cancel!=-1) x_screen = x_screen+0.1953125f*screen_height;
		if(tutorial_canvas==R.drawable.tutorial_canvas){
		// At 1280x720 the offset is 0, so the in-game button covers x 747 to 941 and y 180 to 273.
		if(x_screen > (1.0377604f+(screen_width/screen_height-1.7777778f))*screen_height){
			if(x_screen < (1.3072916f+(screen_width/screen_height-1.7777778f))*screen_height){
				if(y_screen > 0.25f*screen_height){
					if(y_screen < 0.37955728f*screen_height){
						return true;
					}
				}
			}
		}
		}else{
			// At 1280x720 the menu button covers x 543 to 737 and y 453 to 546.
			if(x_screen > (0.75390625f+(screen_width/screen_height-1.7777778f)/2f)*screen_height){
				if(x_screen < (1.0234375f+(screen_width/screen_height-1.7777778f)/2f)*screen_height){
					if(y_screen > 0.62890625f*screen_height){
						if(y_screen < 0.75846356f*screen_height){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * The cancel button sits at 0.94921875 heights, exactly 0.1953125 to the right of the menu
	 * button, so moving x left by that amount reuses the menu button rectangle.
	 */
	public boolean cancelInRange(float x_screen, float y_screen){
		if(!dialog_loaded) return false;
		if(tutorial_cancel==-1) return false;
		x_screen = x_screen-0.1953125f*screen_height;
		if(x_screen > (0.75390625f+(screen_width/screen_height-1.7777778f)/2f)*screen_height){
			if(x_screen < (1.0234375f+(screen_width/screen_height-1.7777778f)/2f)*screen_height){
				if(y_screen > 0.62890625f*screen_height){
					if(y_screen < 0.75846356f*screen_height){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Press and release are split so that drawDialog can darken the button while it is held;
	 * offDialogButton drops the press when the finger leaves.
	 */
	public void pressDialogButton(){
		if(!dialog_loaded) return ;
		dialog_button_pressed=true;
		getSounds().playEffect(R.raw.standard_click);
	}
	public void offDialogButton(){
		dialog_button_pressed=false;
	}
	/**
	 * Returns true only if the button was pressed. Chained dialogs load the next index, dialog 10
	 * goes back to 9, and any other dialog is closed.
	 */
	public boolean releaseDialogButton(){
		if(!dialog_button_pressed) return false;
		// For example, releasing on dialog 2 loads dialog 3; since loadDialog closes 2 first,
		// dialog 2 is marked as seen.
		if(tutorial_index==2 ||tutorial_index==8||tutorial_index==9||tutorial_index==11||tutorial_index==18
				||tutorial_index==19||tutorial_index==21||tutorial_index==24||tutorial_index==25||tutorial_index==28||
				tutorial_index==33||tutorial_index==35){
			loadDialog(tutorial_index+1, screen_width, screen_height, tutorial_paint);
		}else if(tutorial_index ==10){
			loadDialog(tutorial_index-1, screen_width, screen_height, tutorial_paint);
		}else{
			unloadDialog();
		}
		dialog_button_pressed=false;
		return true;
	}
	public void pressDialogCancel(){
		if(!dialog_loaded) return ;
		dialog_cancel_pressed=true;
		getSounds().playEffect(R.raw.standard_click);
	}
	public void offDialogCancel(){
		dialog_cancel_pressed=false;
	}
	/**
	 * A cancel release is turned into a main-button release, so it follows the same chain or close
	 * path as OK.
	 */
	public boolean releaseDialogCancel(){
		if(!dialog_cancel_pressed) return false;
		dialog_button_pressed=true;
		dialog_cancel_pressed=false;
		return releaseDialogButton();
	}
	/**
	 * Returns false when no dialog is open. Otherwise it returns true, even when the canvas bitmap
	 * is still loading, in which case nothing else is drawn this frame.
	 */
	public boolean drawDialog(Canvas c, Paint p){
		if(!dialog_loaded) return false;
		if(tutorial_index==44){
			p.setTypeface(getEarthman());
		}else{
			p.setTypeface(getPiekos());
		}
		Bitmap temp_img;
		Bitmap cx_img = null;
		p.setColor(Color.WHITE);
		// The in-game and shrunk canvases are drawn against the right edge, and the menu canvas is
		// centered.
		if(tutorial_canvas==R.drawable.tutorial_canvas || tutorial_canvas==R.drawable.tutorial_canvas_shrunkformenu){
			temp_img = getAssetLoader().get(tutorial_canvas);
			if(temp_img!=null) c.drawBitmap(temp_img, screen_width-temp_img.getWidth(), 0, p);
			
			else return true;
		}else{
			temp_img = getAssetLoader().get(tutorial_canvas);
			if(temp_img!=null) c.drawBitmap(temp_img, (screen_width-temp_img.getWidth())/2f, (screen_height-temp_img.getHeight())/2f, p);
			else return true;
		}
		if(tutorial_button!=-1) {
			temp_img = getAssetLoader().get(tutorial_button);
			// The cancel button is drawn first, then the canvas is shifted left so that the main
			// button lands beside it; the restore below undoes that shift.
			if(tutorial_cancel!=-1) {
				cx_img = getAssetLoader().get(tutorial_cancel);
				if(cx_img!=null) {
					if(dialog_cancel_pressed){
						// Params.filter_dark darkens a held button and is cleared right after, so
						// that later draws with this Paint are not tinted.
						p.setColorFilter(Params.filter_dark);
					}
					c.drawBitmap(cx_img, (0.94921875f+(screen_width/screen_height-1.7777778f)/2f)*screen_height, 0.62890625f*screen_height, p);
					if(dialog_cancel_pressed){
						p.setColorFilter(null);
					}
				}
				c.save();
				c.translate(-0.1953125f*screen_height, 0);
			}	
			if(temp_img!=null) {
				
				if(dialog_button_pressed){
					p.setColorFilter(Params.filter_dark);
				}
				if(tutorial_canvas == R.drawable.tutorial_canvas) 
					c.drawBitmap(temp_img, (1.0377604f+(screen_width/screen_height-1.7777778f))*screen_height, 0.25f*screen_height, p);
				else
					c.drawBitmap(temp_img, (0.75390625f+(screen_width/screen_height-1.7777778f)/2f)*screen_height, 0.62890625f*screen_height, p);
				if(dialog_button_pressed){
					p.setColorFilter(null);
				}
				
			}
			if(tutorial_cancel!=-1) {
				c.restore();
			}
		}
		// Text is centered on an x anchor and uses the size fitTextToBox chose.
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(dialog_text_size);
		
		if(tutorial_image!=-1) {
			temp_img = getAssetLoader().get(tutorial_image);
			if(temp_img!=null) 	c.drawBitmap(temp_img, screen_width-temp_img.getWidth(), 0f, p);
			
		}
		// An empty last line means the text fit in fewer lines than were allotted, so the text is
		// moved down by half a line to look centered.
		if(dialog_lines[dialog_lines.length-1].length()==0){
			c.save();
			c.translate(0, p.getTextSize()/2f);
		}
		if(tutorial_canvas == R.drawable.tutorial_canvas){
		for(int i =0;i<dialog_lines.length;i++){
			if(tutorial_image==-1){
				c.drawText(dialog_lines[i], (1.15625f+(screen_width/screen_height-1.7777778f))*screen_height, 0.03125f*screen_height+p.getTextSize()*(i+0.61f), p);
			}else{
				c.drawText(dialog_lines[i], (0.96875f+(screen_width/screen_height-1.7777778f))*screen_height, 0.03125f*screen_height+p.getTextSize()*(i+0.61f), p);
			}
		}}else if(tutorial_canvas==R.drawable.tutorial_canvas_formenu) {
			for(int i =0;i<dialog_lines.length;i++){
				c.drawText(dialog_lines[i], (0.8886719f+(screen_width/screen_height-1.7777778f)/2f)*screen_height, 0.359375f*screen_height+p.getTextSize()*(i+0.61f), p);
			}
		}else if(tutorial_canvas==R.drawable.tutorial_canvas_shrunkformenu){
			for(int i =0;i<dialog_lines.length;i++){
				// The shrunk canvas measures its offset from a 4:3 ratio instead of 16:9.
				c.drawText(dialog_lines[i], (0.78125f+(screen_width/screen_height-1.3333334f))*screen_height, 0.03125f*screen_height+p.getTextSize()*(i+0.61f), p);
			}
		}
		if(dialog_lines[dialog_lines.length-1].length()==0){
			c.restore();
		}
		
		return true;
	}
	
	//----------- convert text to multiple lines
	public String[] fitTextToBox(String text, float width, float height, Paint p){
		// Tries 1, 2, 3 and more lines, each with text size height/lines, and fills them word by
		// word until every word fits; this also sets dialog_text_size. For example, a 161.7 px box
		// tries size 161.7 on one line, then 80.9 on two lines, and so on. Because the size
		// shrinks, the words may need fewer lines than allotted, leaving trailing empty strings.
		String[] words = text.split(" ");
		String[] lines;
		boolean maxed = false;
		int num_lines=0;
		int reading_line=0;
		do{
			num_lines++;
			lines = new String[num_lines];
			for(int i=0;i<lines.length;i++){
				lines[i]="";
			}
			p.setTextSize(height/num_lines);
			
			maxed = false;
			reading_line =0;
			for(int i=0;i<words.length;i++){
					// Each word keeps a trailing space, so a line is measured with the spaces of
					// the words already on it.
					if(p.measureText(lines[reading_line]+words[i])<width){
						lines[reading_line]+=words[i]+" ";	
					}else{
						reading_line++;
						if(reading_line>=lines.length){
							maxed = true;
							break;
						}else if(p.measureText(words[i])<width){
							lines[reading_line]=words[i]+" ";
						}else{
							maxed=true;
							break;
						}
					}
			}
			
		}while(maxed);
		dialog_text_size=p.getTextSize();
		return lines;
	}
	// ---------- end tutorial functions --------------------
	public Scene getScene(){
		// Valid only during a level, since stopLevel sets gameview to null.
		return gameview.getScene();
	}
	public MenuMusic getSounds(){
		return sounds;
	}
	public boolean isMinimized(){
		return minimized;
	}
	
	@Override
	public void onPause(){
		this.sounds.stopMusic();

		minimized=true;
		this.assetloader.pause();
		this.assetthread.interrupt();
		if(inlevel){
			game.pause();
			((GameplayView)focus).getScene().pauseLoad();
		}else if(focus!=null && focus.getClass()==SplashIntroView.class){
			((SplashIntroView)focus).pause();
		}
		setContentView(R.layout.activity_main);
		app_live=true;
		infg=false;
		super.onPause();
	}
	@Override
	public void onResume(){
		
		infg=true;
		super.onResume();
		setContentView(focus);
		RGAManager.initilize(this);
		if(focus!=null)	{
			focus.invalidate();
		}
		if(inlevel){
			((GameplayView) focus).getScene().resumeLoad();
		}
	}
	
	
	@Override
	public void onBackPressed(){
		
		// The app closes only when the current view's onBack returns true; in that case assets and
		// music are released before finish.
		if(this.focus!=null && focus.onBack()){
			assetloader.destroy();
			sounds.stopMusic();
			setContentView(R.layout.activity_main);
			System.gc();
			finish();
		}
		
	}
	public Paint getPaint(){
		return paint;
	}
	
	/**
	 * MenuView is told whether the menu was shown before, which is false only for the first menu
	 * of this activity.
	 */
	public void openMenu(){
		removeAll();
		
		getSounds().playMusic(R.raw.opening_menus);
		
		focus = new MenuView(this, menu_shown);
		menu_shown=true;
		setContentView(focus);
		// Screen placements are shown only once tutorial 28 has been seen, except on the missions
		// screen, which requests one on every open.
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("main_menu");
		}
		
	}
	
	public void openOptions(){
		removeAll();
		focus = new OptionsView(this);
		setContentView(focus);
	}
	public void openMissions(){
		removeAll();
		focus = new MissionView(this);
		
		setContentView(focus);
		startPlayhaven("missions");
	}
	public void openShop(int[] data){
		removeAll();
		focus = new PlumberView(this, data);
		setContentView(focus);
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("plumber_hq");
		}
	}
	public void openCrystals(int[] data){
		removeAll();
		focus = new CrystalView(this, data);
		setContentView(focus);
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("crystals");
		}
	}
	public void openOmnitrixStation(int[] data){
		removeAll();
		focus = new OmnitrixView(this, data);
		setContentView(focus);
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("omnitrix_station");
		}
	}
	public void openGadgetCentral(int[] data){
		removeAll();
		focus = new GadgetView(this, data);
		setContentView(focus);
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("gaget_central");
		}
	}
	public void openSelectScreen(){
		removeAll();
		focus = new SelectView(this);
		setContentView(focus);
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("select_starting_location_screen");
		}
	}
	/**
	 * Coming from the crate screen, the level was already stopped by openCrateView, so stopLevel
	 * and the music change are skipped.
	 */
	public void openMissionComplete(int distance, int coins, int completed_level, int char_index, int world_index) {
		if(focus.getClass()!=CrateView.class){
			stopLevel();
			getSounds().playMusic(R.raw.continue_and_gameover);
		}
		removeAll();

		focus = new MissionCompleteView(this, distance, coins, completed_level, char_index, world_index);
		setContentView(focus);
	}
	public void openGameOver(int distance, int coins, int completed_level, int char_index, int world_index) {
		// Game over can also follow the crate, shop or mission-complete screens, where no level is
		// running, so stopLevel is skipped there too.
		if(focus.getClass()!=CrateView.class && focus.getClass()!=PlumberView.class && focus.getClass()!=MissionCompleteView.class){
			stopLevel();
			getSounds().playMusic(R.raw.continue_and_gameover);
		}
		removeAll();
		focus = new OverView(this, distance, coins, completed_level, char_index, world_index);
		setContentView(focus);
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("results_screen");
		}
	}
	
	public void openCrateView(int distance, int coins, int char_index, int world_index){
		// The background type is read before stopLevel, which sets game to null.
		final int background = game.getBackgroundType();
		stopLevel();
		removeAll();
		focus = new CrateView(this, distance, coins, char_index, world_index, background);
		setContentView(focus);
		getSounds().playMusic(R.raw.continue_and_gameover);
	}
	public void restartLevel(){
		final int background = game.getBackgroundType();
		stopLevel();
		getSounds().playMusic(R.raw.opening_menus);
		// The new level starts 1 ms later on this thread's Handler, after the current call has
		// returned.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startLevel(background);
			}
		}, 1);
		
	}
	
	/**
	 * Replaces the game model with one that carries the current run's state into another world and
	 * returns it; it does not change the view.
	 */
	public GameModel progressToWorld(int actual_world, int distance, float arms_charge, int current_character, 
			float current_speed, float target_speed, long runtime, int num_hops, int coin_total,
			int[] distances_all, int buddy_power_cooldown,float cost_continue, boolean magnet_powerup, boolean coin_multiplier, 
			boolean hoverboard_powerup, boolean prototruk_powerup, int jump_count, int fourarms_bash_count, int obstacle_collide_count, 					
			int no_collision_distance, int max_no_collide, int ledge_collide_count, 
			boolean prototruk_level_used, boolean hoverboard_level_used, int heatblast_level_destroy_count, int crashhopper_level_count) {
		game = new GameModel(this, 0, actual_world, distance, arms_charge, current_character, current_speed, target_speed, runtime, num_hops, coin_total, distances_all,
				buddy_power_cooldown,cost_continue, magnet_powerup, coin_multiplier, hoverboard_powerup, 
				prototruk_powerup,jump_count, fourarms_bash_count, obstacle_collide_count,no_collision_distance, max_no_collide,
				ledge_collide_count,prototruk_level_used,hoverboard_level_used, heatblast_level_destroy_count, crashhopper_level_count);
		return game;
	}
	
	public void startLevel(final int background){
		// Until tutorial 16 is seen, each level start re-arms the first sixteen tutorials and
		// sends a first-time event.
		if(!getSharedPref().getBoolean("tutorial_16", false)) {
			for(int i=1;i<=16;i++){
				this.getPrefEditor().putBoolean("tutorial_"+i, false);
			}
			this.getPrefEditor().commit();
			RGAManager.sendEvent(new RGAEvent("FTUE","NewMission"));
		}

		removeAll();
		// Menu art is unloaded here and reloaded by stopLevel, and the loading and mission bitmaps
		// are queued for the level.
		getAssetLoader().unload(R.drawable.opening_background);
		getAssetLoader().unload(R.drawable.opening_toppattern);
		getAssetLoader().unload(R.drawable.opening_bubbles);
		
		System.gc();
		
		getAssetLoader().load(R.drawable.loadingimage_empty, 1);
		getAssetLoader().load(R.drawable.loadingimage_full, 1);
		
		
		getAssetLoader().load(R.drawable.missionscreen_missiontab, 1);
		getAssetLoader().load(R.drawable.missionscreen_tab_crystals, 1);

		
		// A new run starts with zeroed stats, a continue cost of 1 and no power-ups, using the
		// background index for both world arguments.
		game = new GameModel(this, background, background, 0, 0, 0,0, 0, 0, 0, 0, null,0, 1f,false,false,false,false,0,0,0,0,0,0,false,false,0,0);
		gameview = new GameplayView(this, game);
		setContentView(gameview);
		inlevel=true;
		// focus and gameview point to the same view while inlevel is true.
		focus = gameview;
		Log.d("dtw","starting level");
		if(shared_pref.getBoolean("tutorial_28", false)){
			startPlayhaven("loading_screen");
		}
	}
	/**
	 * Must only run while a level is live, since it calls destroy on gameview; it clears the level
	 * state and queues the menu art again.
	 */
	public void stopLevel(){
		Log.d("dtw","stopping level");
		inlevel=false;
		gameview.destroy();
		
		gameview=null;
		game=null;
		System.gc();
		
		getAssetLoader().load(R.drawable.opening_bubbles,1);
		getAssetLoader().load(R.drawable.opening_background, 1);
		getAssetLoader().load(R.drawable.opening_toppattern,1);
	}
	/**
	 * Adds thousands separators and pads inner groups with zeros, e.g. 1005 becomes "1,005" and
	 * 1234567 becomes "1,234,567". Each finished group adds four characters, so the length mod 4
	 * shows how many zeros the newest group needs.
	 */
	public String formatWithCommas(int num) {
		String s = ""+(num%1000);
		int temp = num/1000;
		while(temp>0){
			if(s.length()%4==1){
				s = "00"+s;
			}else if(s.length()%4==2){
				s = "0"+s;	
			}
			s = (temp%1000)+","+s;
			temp = temp/1000;
		}
		return s;
		
	}
	/**
	 * Leaves focus null, so each caller assigns a new view right after.
	 */
	public void removeAll(){
		if(focus!=null){
			focus.destroy();
			focus=null;
		}
		System.gc();
	}
	public AssetLoader getAssetLoader(){
		return assetloader;
	}

	
}
