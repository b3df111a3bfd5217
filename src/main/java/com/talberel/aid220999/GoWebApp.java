/*
 * Runs a web app inside one activity made of stacked WebViews: a main view that shows index2.html,
 * a menu view with menu2.html, a navigation bar view, and a browse view that opens links. Page
 * script calls back into Java through the NavJavaScriptInterface bridge, which posts work to the
 * UI thread to swap which view is visible, clear history, start scanners or the camera, store
 * key/value data and switch the beacon service on or off. Java answers by loading javascript: URLs
 * into the pages. currentView records which view the Back key drives. On each start while online,
 * UpdateAppTask fetches a version number and, if it is newer, downloads page files and moves
 * dataPath to app storage. Push registration, loyalty scans and photos come back through
 * onActivityResult and shared preferences.
 */
package com.talberel.aid220999;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Its fields are shared by the lifecycle methods, the bridge objects and the two WebView clients,
 * so a view switch made in one place is seen by all the others.
 */
@SuppressLint("DefaultLocale")
public class GoWebApp extends Activity
{
	private static final String LOGTAG = "GoWebApp";
	WebView 		WebViewSplash; 
	WebView 		WebViewMenu;
    WebView 		WebViewBrowse;
    WebView 		WebViewNav;
    /**
     * The main page view. GoWebViewClient never lets it navigate by link, so it keeps index2.html,
     * and every path that leaves the browse view returns here.
     */
    WebView	 		mWebView; 
    /**
     * The view onKeyDown sends Back to. Every path that makes mWebView or WebViewBrowse the
     * visible view assigns it here.
     */
    WebView 		currentView; 
	private AlbumStorageDirFactory 	mAlbumStorageDirFactory = null;
	/**
	 * Set from the album directory in dispatchTakePictureIntent only when getAlbumDir returns
	 * non-null.
	 */
	private Uri 					outputFileUri;
	String 			startTab = null;
	/**
	 * Path of the last photo. setUpPhotoFile sets it for the camera and onActivityResult sets it
	 * for a gallery pick. The camera branch decodes this file and rewrites it in place.
	 */
	private String 	mCurrentPhotoPath;
	/**
	 * Created with the activity on the main thread. Bridge methods run on the WebView's script
	 * thread, so they post Runnables here before they touch views or start activities.
	 */
	private Handler mHandler = new Handler();
	/**
	 * False right after a history reset. The next non-blank page that finishes in the browse view
	 * becomes baseHistoryURL, and the flag is set back to true.
	 */
	public boolean 	hasHistoryFlag = true;
	/**
	 * Set by the bridge goBack. The next finished browse page hides the nav back button if it is
	 * the history base page, then clears this flag.
	 */
	public boolean 		fromNav = false;
	public String 		baseHistoryURL = "";
	/**
	 * Tab number last passed to ShowView. prevViewInt changes only when a different number
	 * arrives, so it always holds the tab shown before the current one.
	 */
	public int 			currentViewInt = 1;
	public int 			prevViewInt;
	public boolean 	jumpToView = false;
	/**
	 * Dialog shown after an update. showIndex or the ten-second timer in showProgBar dismisses it,
	 * whichever runs first. Each of them nulls the field so the other one skips it.
	 */
	private ProgressDialog pdUpdate = null;
	ProgressDialog dialog;
	/**
	 * Empty when getDeviceId could not build an ID. reg2gcm and the register/unregister bridge
	 * methods check this before they call the push registrar.
	 */
	public String DeviceID = "";
	/**
	 * Base URL for index2.html and menu2.html. After an update it is read back from the "dataPath"
	 * preference. setBrowseBridge also uses it to decide which pages get the bridge.
	 */
	private String 	dataPath = "file:///android_asset/Content/";
	/* Beacons ---------------- */
	public AlarmManager 		am;
	/**
	 * Stays null until activateBeaconsService first starts the service. onDestroy unbinds only
	 * when it is set, which pairs each unbind with a bind.
	 */
	private Intent 				IntentBeaconSrv;
	/**
	 * True from onServiceConnected until onServiceDisconnected.
	 */
	boolean 					mBounded;
	/**
	 * Can still be null while mBounded is true, if the binder cast in onServiceConnected failed.
	 * Callers therefore wrap its calls in try blocks.
	 */
	BeaconMonitorService 		mBeaconsService;
	public Handler uiHandler; 
	/**
	 * Keeps showIndex from starting and binding the beacon service more than once per activity.
	 */
	boolean beaconActivatedFlag = false;
	/**
	 * Query-style text that ScannerAction.html reads through getScannerActionParams. It is
	 * assigned before that page is loaded so the page finds it when it runs.
	 */
	public String scanValRes;
	SharedPreferences app_preferences;
	/**
	 * Shown by showSplashScreen and dismissed by removeSplashScreen.
	 */
	public Dialog mSplashDialog;
	int statusBarHeight;
	int totalHeight;
	int totalWidth;
	/**
	 * Sets up the activity. The splash dialog goes up first, then the layout is set and all four
	 * WebViews are wired, and only after that are the pages loaded and push registration started.
	 * An exception anywhere in the outer try is only logged, so a failure partway through leaves
	 * the later views unconfigured.
	 */
	@SuppressLint("SetJavaScriptEnabled") @Override
    public void onCreate(Bundle savedInstanceState)
    {  
		mCurrentPhotoPath = null;
		// The splash is shown before the layout, so it covers the views while index2.html loads.
		// showIndex removes it, or a ten-second timer does.
		showSplashScreen();
	    // Must be assigned before setDataForViews, which reads dataPath from it.
	    app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	try 
    	{
   			Log.i(LOGTAG,"onCreate start");
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.main); 
	        try
	        {
	        	// DeviceID is computed first because reg2gcm, at the end of onCreate, skips
	        	// registration when it is empty.
	        	DeviceID = getDeviceId(this);	   
	        	Intent intent = getIntent(); 
		        // startTab is kept until GoWebViewClient sees index2.html finish loading. The tab
		        // is selected then and the field is cleared.
		        if(intent.hasExtra("startTab")) 
		        {
		        	startTab = intent.getExtras().getString("startTab");
		        }
		        Log.i(LOGTAG,"onCreate startTab: " + startTab);
	        }
	        catch(Exception e)
	        {
	        	Log.e(LOGTAG,e.getMessage() + " " + e.getStackTrace().toString());
	        }
	        
	        mWebView = findViewById(R.id.webview);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        // Page script reaches the bridge as the global object "Android". Each view gets its
	        // own instance, but all of them act on this activity's fields.
	        mWebView.addJavascriptInterface(new NavJavaScriptInterface(), "Android");
	        // Sends every ordinary link from the main page into the browse view, so the main view
	        // keeps its page.
	        mWebView.setWebViewClient(new GoWebViewClient());
	        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        mWebView.getSettings().setBuiltInZoomControls(false);
	        mWebView.getSettings().setAllowFileAccess(true);
	        mWebView.setVerticalScrollBarEnabled(false);
	        mWebView.getSettings().setUseWideViewPort(true);
	        // The main view starts as the Back target.
	        currentView = mWebView;
	        mWebView.setWebChromeClient(new MyWebChromeClient());
	        mWebView.requestFocus(View.FOCUS_DOWN);
	        
	        // Hidden until the page calls showIndex or showMenu.
	        WebViewMenu = findViewById(R.id.webviewmenu);
	        WebViewMenu.setVisibility(View.GONE);
	        WebViewMenu.getSettings().setJavaScriptEnabled(true);
	        WebViewMenu.getSettings().setUseWideViewPort(true);
	        WebViewMenu.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        WebViewMenu.addJavascriptInterface(new NavJavaScriptInterface(), "Android");
	        WebViewMenu.setHorizontalScrollBarEnabled(false);
	        WebViewMenu.setVerticalScrollBarEnabled(false); 
	        WebViewMenu.setWebChromeClient(new MyWebChromeClient());
	        // setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version
	        // check.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        {
	        	mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	        	WebViewMenu.getSettings().setAllowUniversalAccessFromFileURLs(true);
	        }
	        
	        WebViewNav = findViewById(R.id.webviewnav); 
	        WebViewNav.setVisibility(View.GONE);
	    	WebViewNav.getSettings().setJavaScriptEnabled(true);
	    	// The nav bar page is loaded now but stays hidden until a link opens in the browse
	    	// view. ShowView and hideNavMore later reload it to reset its state.
	    	WebViewNav.loadUrl("file:///android_asset/Content/navMore.html");
	    	WebViewNav.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    	WebViewNav.getSettings().setJavaScriptEnabled(true);
	    	WebViewNav.addJavascriptInterface(new NavJavaScriptInterface(), "Android"); 
	        WebViewNav.setVerticalScrollBarEnabled(false);
	        WebViewNav.setVisibility(View.GONE);
	        WebViewNav.setWebChromeClient(new MyWebChromeClient());
	        WebViewNav.getSettings().setUseWideViewPort(true);
	        
	    	WebViewBrowse = findViewById(R.id.webviewbrowse);
	    	WebViewBrowse.setVisibility(View.GONE); 
	    	WebViewBrowse.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    	WebViewBrowse.getSettings().setJavaScriptEnabled(true);
	    	WebViewBrowse.getSettings().setBuiltInZoomControls(true);
	    	// This first bridge is swapped by setBrowseBridge before each load that Java starts,
	    	// so it stays only for the app's own pages.
	    	WebViewBrowse.addJavascriptInterface(new NavJavaScriptInterface(), "Android"); 
	    	WebViewBrowse.setWebViewClient(new WebViewBrowseClient()); 
	    	WebViewBrowse.setWebChromeClient(new MyWebChromeClient());
	        WebViewBrowse.getSettings().setUseWideViewPort(true);
	    	WebViewBrowse.getSettings().setLoadWithOverviewMode(true);
	    	WebViewBrowse.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    	WebViewBrowse.requestFocus(View.FOCUS_DOWN);
	    	// DOM storage is turned on only in the browse view, where outside pages are shown.
	    	WebViewBrowse.getSettings().setDomStorageEnabled(true);
	    	
	    	/*Beacons*/    	
	    	if(Prefs.getKey(this, "beaconsSwitchState") == null)
			{
				Prefs.addKey(this, "beaconsSwitchState", "On");
			}
			if(Prefs.getKey(this, "LogData") == null)
			{
				Prefs.addKey(this, "LogData", "");
			}
	    	// Replaces the default HTTPS socket factory for HttpsURLConnection. The Apache client
	    	// in UpdateAppTask and the WebViews do not use that default.
	    	addSSLContextToHttpsRequests();
	    	// Loads the menu and the main page from dataPath, which may point at downloaded files.
	    	setDataForViews(); 
	    	// Runs last because it needs DeviceID and the stored version preferences.
	    	reg2gcm();
    	}
    	catch(Exception e)
    	{
    		Log.e(LOGTAG,"onCreate Exception: " + e.getMessage() + e.getStackTrace().toString());
    	}
	}
	
	/**
	 * Bridge methods exposed to page script. Methods that change views, load URLs or start
	 * activities post a Runnable to mHandler. Getters and preference setters run directly on the
	 * calling script thread and return at once.
	 */
	public class NavJavaScriptInterface {
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void addLocationPictureToMail(final int showImage) {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {
			        	 dispatchTakePictureIntent(showImage);
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void sendEmailWithImage(final String subjectTxt,final String bodyTxt,final String toEmail) {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {
			        	 sendEmail(subjectTxt,bodyTxt,toEmail);
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void barcodeScanner() {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {
			        	 dispatchScanner(0);
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void loyaltyScanner() { 
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {
			        	 dispatchScanner(846);
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void setVinDetailsForm(final String make,final String model,final String year,final String vin) {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {
	    				Log.i(LOGTAG,"setVinDetailsForm('" + make + "', '" + model + "', '" + year + "', '" + vin + "')");
				        mWebView.loadUrl("javascript:setVinDetailsForm('" + make + "', '" + model + "', '" + year + "', '" + vin + "')");
				        WebViewBrowse.setVisibility(View.GONE);
			            WebViewNav.setVisibility(View.GONE);
			            mWebView.setVisibility(View.VISIBLE);
			            mWebView.requestFocus(View.FOCUS_DOWN);
			            currentView = mWebView;
			         }
			    });
    	}
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void showIndex() {
	    	 mHandler.post(new Runnable() 
			    {
			    	
			         public void run() 
			         { 
			        		 mWebView.setVisibility(View.VISIBLE);
					         mWebView.requestFocus(View.FOCUS_DOWN);
				             WebViewMenu.setVisibility(View.VISIBLE);
			        	 if(pdUpdate != null)
			        	 {
			        		 pdUpdate.dismiss(); 
		        			 pdUpdate = null;
			        	 } 
			        	 removeSplashScreen();
				        	Log.d(LOGTAG,"Dic val: "+Prefs.getKey(getApplicationContext(),"MaxBeaconsAllowedKey"));
				 			if(Prefs.getKey(getApplicationContext(),"MaxBeaconsAllowedKey") != null && Prefs.getKey(getApplicationContext(),"beaconsSwitchState").equals("On") && beaconActivatedFlag == false)// create the BeaconMonitor Service only if there are beacons to monitor
				 			{
				 				activateBeaconsService();
				 				beaconActivatedFlag = true;
				 			}
				 			// onPostExecute sets beaconRunAfterUpdate to Yes after an update. It
				 			// is reset to No first so the restart runs only once. Monitoring
				 			// restarts five seconds later, which gives the bind time to complete;
				 			// if the service is still unbound by then, the call only writes the
				 			// switch preferences.
				 			if(beaconActivatedFlag && Prefs.getKey(getApplicationContext(),"beaconRunAfterUpdate") != null && Prefs.getKey(getApplicationContext(),"beaconRunAfterUpdate").equals("Yes"))
					        {
					        	Prefs.addKey(getApplicationContext(), "beaconRunAfterUpdate", "No");
					        	Log.d(LOGTAG,"beaconRunAfterUpdate");
					        	Handler handlerBStart = new Handler();
					        	handlerBStart.postDelayed(new Runnable() 
					            {

								    public void run() 
								    {
								    	// Inside this Runnable, the name resolves to the bridge's
								    	// own startMonitoringBeacons, which also saves the switch
								    	// state.
								    	startMonitoringBeacons();
								    }

								 }, 5000); 
					        }
			         }
			    });
    	}
   
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void showMenu() {
	    	 mHandler.post(new Runnable() 
			    {
			    	
			         public void run() 
			         {
			        	 Log.i(LOGTAG,"showMenu");
				         WebViewMenu.setVisibility(View.VISIBLE);
			         }
			    });
	    }  
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void hideMenu() {
	    	 mHandler.post(new Runnable() 
			    {
			    	
			         public void run() 
			         {
			        	 Log.i(LOGTAG,"showMenu");
				         WebViewMenu.setVisibility(View.GONE);
			         }
			    });
	    }  
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void showMoreHeader(final String headerName) {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {
			        	 hasHistoryFlag = false;
			        	 WebViewBrowse.clearHistory();
				    	 mWebView.clearHistory();
				    	 WebViewNav.clearHistory();
				    	 WebViewNav.loadUrl("javascript:showCanGoBack(0)");
				         WebViewNav.loadUrl("javascript:showCanGoForward(0)");
				         WebViewNav.loadUrl("javascript:showMoreHeader('" + headerName + "')");
				         Log.i(LOGTAG,"showMoreHeader");
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void showMoreHeaderHome(final String headerName) {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         { 
			        	 hasHistoryFlag = false;
			        	 WebViewBrowse.clearHistory();
				    	 mWebView.clearHistory();
				    	 WebViewNav.clearHistory();  
				    	 WebViewNav.loadUrl("javascript:showCanGoBack(0)");
				         WebViewNav.loadUrl("javascript:showCanGoForward(0)");
				         WebViewNav.loadUrl("javascript:showMoreHeaderHome('" + headerName + "')");
				         Log.i(LOGTAG,"showMoreHeaderHome");
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void ShowView(final int intItem) {
	    	 mHandler.post(new Runnable() 
			    { 
		    		 public void run() 
				     { 
		    			WebViewNav.reload(); 
		    			Log.i(LOGTAG,"javascript:ShowView(" + Integer.toString(intItem) + ")");
		    			hasHistoryFlag = false;
			        	WebViewBrowse.clearHistory();
			    		mWebView.clearHistory();
			    		WebViewNav.clearHistory();
			    		WebViewNav.loadUrl("javascript:showCanGoBack(0)");
			         	WebViewNav.loadUrl("javascript:showCanGoForward(0)");
			        	if(currentViewInt != intItem)
			        	{
			        		prevViewInt = currentViewInt;
			        		currentViewInt = intItem;
			        	}
			        	// Both callbacks of WebViewBrowseClient skip about:blank, so blanking the
			        	// view does not reveal it or the nav bar.
			        	WebViewBrowse.loadUrl("about:blank"); 
			        	WebViewBrowse.clearHistory(); 
						WebViewNav.loadUrl("javascript:hideMoreHeader()");
						mWebView.loadUrl("javascript:ShowViewAndFlip("+Integer.toString(intItem) +")");
				    } 
			 	 
			    });
	    }  
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void ClickViewByName(final String viewName) {
	    	 mHandler.post(new Runnable() 
			    { 
		    		 public void run() 
				     { 
				    	 WebViewMenu.loadUrl("javascript:ClickViewByName('" + viewName + "')");
		    		 }
			    });
	    } 
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void clearBrowser() {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {					         
       				 	WebViewBrowse.loadUrl("about:blank");
       				 	WebViewBrowse.clearHistory(); 
			         }
			    });
	    } 
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void showScanHistory() {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {					         
				        String scanActionURL = "file:///android_asset/Content/ScannerAction.html";
	   				 	scanValRes = "getHistory=1&scannval=NaN";
	   				 	setBrowseBridge(scanActionURL);
				        WebViewBrowse.loadUrl(scanActionURL);
           			 	WebViewBrowse.setVisibility(View.VISIBLE);
           			 	WebViewNav.setVisibility(View.GONE);
    		            mWebView.setVisibility(View.GONE);
                        WebViewBrowse.requestFocus(View.FOCUS_DOWN);  
                        currentView = WebViewBrowse;
			         }
			    });
	    }     
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public String getScannerActionParams() 
	    {
	    	return scanValRes;
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void flipView()
	    {
	    	if(currentView.getId() != R.id.webview)
	    	{
		    	 mHandler.post(new Runnable() 
				    {
				         public void run() 
				         {							        	 
				        	 	WebViewBrowse.setVisibility(View.GONE);
						        WebViewNav.setVisibility(View.GONE);
				        		mWebView.setVisibility(View.VISIBLE);
				        		mWebView.requestFocus(View.FOCUS_DOWN); 
				        		currentView = mWebView;
				         }
				    });
	    	}
	    }  

	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void hideNavMore()
	    {
	    	mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {							        	 
			        	 WebViewNav.reload();
			         }
			    });
	    }   
        
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void reload()
	    {
		    	 mHandler.post(new Runnable() 
				    {
				         public void run() 
				         {    				        	 
				        	 WebViewBrowse.reload();
				         }
				    });
        }    
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void goBack()
	    {
	    	 fromNav = true;
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         { 	
	    				 WebViewBrowse.goBack();
			         }
			    });
	    }

	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void goForward()
	    {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         {							        	 
	    				WebViewBrowse.goForward(); 
			         }
			    });
	    }

	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void goBackToWebApp()
	    {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         { 	
			        	WebViewBrowse.setVisibility(View.GONE);
				        WebViewNav.setVisibility(View.GONE);
		            	mWebView.setVisibility(View.VISIBLE);
                        mWebView.requestFocus(View.FOCUS_DOWN); 
                        currentView = mWebView;
                        hasHistoryFlag = false;
			        	WebViewBrowse.clearHistory();
				    	mWebView.clearHistory();
				    	WebViewNav.clearHistory();
				    	WebViewNav.loadUrl("javascript:showCanGoBack(0)");
				        WebViewNav.loadUrl("javascript:showCanGoForward(0)");
			         }
			    });
	    }

	    @SuppressWarnings("unused")
		@JavascriptInterface
	    public void goBackToMore()
	    {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         { 	  
			        		mWebView.loadUrl("javascript:ShowViewAndFlip(5)");
			         }
			    });
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public void logEvent(String description) 
		{
	        if(!(getApplicationContext().getString(R.string.flurry_key)).equals("no"))
	        {
	        	 FlurryAgent.onEvent(description);
	        }
	        if(description.equals("Tab: Notifications"))
	        {
	        	Utils.WriteLogData(getApplicationContext(), "3", "");
	        }
	        if(description.equals("Tab: Beacons"))
	        {
	        	Utils.WriteLogData(getApplicationContext(), "5", "");
	        }
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public String getDToken() { 
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			return app_preferences.getString("uuid", "");
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public void setScanAsJson(String scannedJsonData) {
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putString("scannedJson", scannedJsonData);
			editor.commit();
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface  
		public String getScanAsJson() { 
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			return app_preferences.getString("scannedJson", ""); 
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface  
		public String isRegForNotifications() { 
			String registrationId = Prefs.getKey(getApplicationContext(), "deviceRegistrationID");
			if(registrationId != null)
			{
				registrationId = "yes";
			}
			else
			{
				registrationId = "no";
			}
			return registrationId; 
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface 
		public int getMarketVerNum() {
				return getVersionNum(getApplicationContext()); 
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface 
	    public void registerNotifications()
	    {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         { 	
			        	if(!DeviceID.equals(""))
			        	{
			        		Prefs.addKey(getApplicationContext(), "notifocationInit", "0");
			        		GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
			        	}
			        	else
			        	{
			        		DeviceRegistrar.notifyUser(getApplicationContext(),"DeviceID Missing, contact support");
			        	}
			         }
			    });
	    } 
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface 
	    public void unregisterNotifications()
	    {
	    	 mHandler.post(new Runnable() 
			    {
			         public void run() 
			         { 	
				        if(!DeviceID.equals(""))
				        {
				        	Prefs.addKey(getApplicationContext(), "notifocationInit", "3");
				        	GCMRegistrar.unregister(getApplicationContext());
				        }
				        else
				        {
				        	DeviceRegistrar.notifyUser(getApplicationContext(),"DeviceID Missing, contact support");
				        }
			         }
			    });
	    } 
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public void setLoyalty(String loyaltyData) { 
			setLoyaltyData(loyaltyData);
	    }

	    @SuppressWarnings("unused")
		@JavascriptInterface
		public String getLoyalty() { 
			return getLoyaltyData();
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public void setKeyVal(String key, String val) { 
			Prefs.addKey(getApplicationContext(), key, val);
	    }

	    @SuppressWarnings("unused")
		@JavascriptInterface
		public String getValByKey(String key) { 
			return Prefs.getKey(getApplicationContext(), key);
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public void startMonitoringBeacons(){ 
				Prefs.addKey(getApplicationContext(), "beaconsSwitchState", "On");
				Prefs.addKey(getApplicationContext(), "beaconsBackgroundMode", "Off"); 
			 if(mBounded)
			 {
				 try {
					  mBeaconsService.startMonitoringBeacons();
					} catch (Exception e) {
					}
			 }
	    }
		   
	    @SuppressWarnings("unused")
		@JavascriptInterface
			public void stoptMonitoringBeacons() { 
				Prefs.addKey(getApplicationContext(), "beaconsSwitchState", "Off");
				if(mBounded)
				{
					try {
						 mBeaconsService.stopMonitoringBeacons();
					   } catch (Exception e) {
					}
				}
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public String getISO2Language() {
		    return Locale.getDefault().getLanguage();
	    }
	    
	    @SuppressWarnings("unused")
		@JavascriptInterface
		public String getBluetoothState(){
		    String ans = "Off";
		    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		    if (bluetooth != null && bluetooth.isEnabled())
		    {
		        ans = "On";
		    }
		    return ans;
	    }
	    
		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getBeaconsSwitchState() {
		    return Prefs.getKey(getApplicationContext(), "beaconsSwitchState");
		}
		
		@JavascriptInterface
		public String isLEAvailable(){
			String ans = "";
			if(mBeaconsService!=null)
			{
				try{
					ans = mBeaconsService.verifyBluetooth();
				}catch(Exception e){
				}
			}
			return ans;
       }
	 }
	
	/**
	 * The first call starts the service as well as binding it, so the service keeps running after
	 * unbindService. Later calls only bind with the stored intent. mConnection receives the binder
	 * in both cases.
	 */
	private void activateBeaconsService()
	{
		
		if(IntentBeaconSrv == null)
		{
			IntentBeaconSrv = new Intent(getApplicationContext(), BeaconMonitorService.class);
			startService(IntentBeaconSrv); 					// Start the service
			bindService(IntentBeaconSrv, mConnection, BIND_AUTO_CREATE); 	// Bind the service
		}
		else
		{
			bindService(IntentBeaconSrv, mConnection, BIND_AUTO_CREATE); 	// Bind the service
		}
	}
	
	/**
	 * Tracks the bound beacon service. A disconnect clears both fields, so the lifecycle methods
	 * skip their calls to the service.
	 */
	ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mBounded = false;
			mBeaconsService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mBounded = true;
			try
			{
			    // The cast works only when the binder is the service's LocalBinder. If it fails,
			    // mBeaconsService stays null while mBounded is true.
			    mBeaconsService = ((BeaconMonitorService.LocalBinder)service).getBeaconMonitorServiceInstance();
			}
			catch(Exception e)
			{
				
			}
		} 
	 }; 

	/**
	 * Decides on each create whether to register for push. versionNum holds the last versionCode
	 * seen; a first run or an upgrade resets notifocationInit to 0 when a registration ID exists.
	 * Registration runs while notifocationInit parses below 3. Example: stored 4, app 5, ID
	 * present → versionNum 5, notifocationInit 0, register. Non-numeric stored values throw
	 * NumberFormatException, which is logged.
	 */
	private void reg2gcm()
	{
		try
		{
			if(!DeviceID.equals(""))
        	{
				int intAppVerNum = getVersionNum(getApplicationContext());
				String strVersionNumPre = Prefs.getKey(getApplicationContext(), "versionNum");
				if(strVersionNumPre == null)
				{
					Prefs.addKey(getApplicationContext(), "versionNum", String.valueOf(intAppVerNum));
					strVersionNumPre = String.valueOf(intAppVerNum);
					if(Prefs.getKey(getApplicationContext(), "deviceRegistrationID") != null)
					{
						Prefs.addKey(getApplicationContext(), "notifocationInit", "0");
					}
				}
				// On a first run both values are the same number, so this branch is skipped there
				// and fires only when the installed versionCode has grown.
				if(Integer.parseInt(strVersionNumPre) < intAppVerNum)
				{
					Prefs.addKey(getApplicationContext(), "versionNum", String.valueOf(intAppVerNum));
					if(Prefs.getKey(getApplicationContext(), "deviceRegistrationID") != null)
					{
						Prefs.addKey(getApplicationContext(), "notifocationInit", "0");						
					}
				}
				String strInitInt = Prefs.getKey(getApplicationContext(), "notifocationInit");
				if(strInitInt == null)
				{
					Prefs.addKey(getApplicationContext(), "notifocationInit", "0");
					strInitInt = "0";
				}
				// Values 0 through 2 lead to a registration attempt. The 3 written by
				// unregisterNotifications, or anything higher, stops it.
				if(Integer.parseInt(strInitInt) < 3) 
				{
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
        	}
		}
		catch(Exception e) 
		{
			Log.e(LOGTAG,"Exception: " + e);
		}
		
	}
	
	/**
	 * Returns the cached "uuid" preference, or builds an ID from the telephony device ID followed
	 * by ANDROID_ID. A missing telephony ID becomes fifteen zeros; if ANDROID_ID is also empty,
	 * the joined string is only those zeros and is turned into "". The result is cached even when
	 * empty, so an empty value is rebuilt on the next call.
	 */
	public static String getDeviceId(Context context)
    {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
    	String uuidStr = app_preferences.getString("uuid", "");
    	if(uuidStr.equals(""))
    	{
    		try
    		{
    			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    			
    			if(androidId != null && !androidId.equals(""))
    			{
    				// This assignment survives only when an exception is thrown before the
    				// telephony ID is read. Otherwise the concatenation below replaces it.
    				uuidStr = androidId;
    			}
    			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
    	    	String telephonyId = tManager.getDeviceId(); 
    	    	if(telephonyId == null || telephonyId.equals(""))
    			{
    	    		telephonyId = "000000000000000";
    			}
    	    	uuidStr = telephonyId+androidId;
    	    	if(uuidStr.equals("000000000000000"))
    			{
    	    		uuidStr = "";
    			}
    		}
    		catch(Exception e)
        	{
        	}
    		// The value is saved whether the try block finished or threw partway, so an exception
    		// stores whatever had been assigned so far.
    		SharedPreferences.Editor editor = app_preferences.edit();
    		editor.putString("uuid", uuidStr);
    		editor.commit();
    	}
    	return uuidStr;
    }
	
	/**
	 * Routes results by request code: 0 is a scan shown in ScannerAction.html, 846 is a loyalty
	 * scan, and 333 is a photo from the camera or the gallery.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 0) 
        {
            String scanActionURL = "";
            if (resultCode == RESULT_OK) 
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
	           	// A literal '+' becomes " plus " before encoding, and the encoder's '+' for spaces
	           	// is then changed to %20, so the page never sees an ambiguous '+'. Example: "A+B
	           	// C" → "A plus B C" → "A+plus+B+C" → "A%20plus%20B%20C".
	           	contents = contents.replaceAll("\\+", " plus ");
                try {
					contents = URLEncoder.encode(contents, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		            // Format the contents into a valid URL, using %20 instead of + for a space
		            contents = contents.replaceAll("\\+", "%20");
				   scanActionURL = "file:///android_asset/Content/ScannerAction.html";
				   scanValRes = "scannval=" + contents;
            } else if (resultCode == RESULT_CANCELED) 
            {
                scanActionURL = "file:///android_asset/Content/ScannerAction.html";
                scanValRes = "scannval=Please try again";
            }
            // For a result code other than OK or CANCELED, scanActionURL stays an empty string and
            // scanValRes keeps its previous value.
            Log.i(LOGTAG,scanActionURL);
            // The bridge is attached for the bundled page before it loads, so the page can call
            // getScannerActionParams.
            setBrowseBridge(scanActionURL);
            WebViewBrowse.loadUrl(scanActionURL);
            WebViewBrowse.setVisibility(View.VISIBLE);
            WebViewBrowse.requestFocus(View.FOCUS_DOWN); 
        }
        else if(requestCode == 846) 
        {
	        if (resultCode == RESULT_OK)
			{
	        	String contents = intent.getStringExtra("SCAN_RESULT");
	        	// A loyalty code is accepted only when the text before its first ':' matches the
	        	// sid string resource. Example: with sid "S1", "S1: 10 points" passes. Text with
	        	// no ':' gives an empty prefix.
	        	String strSid = getApplicationContext().getString(R.string.sid);
	        	int sidEnd = contents.indexOf(':');
	        	String sidFromScan = sidEnd < 0 ? "" : contents.substring(0,sidEnd).trim();
	        	Log.i(LOGTAG,"0) sidFromScan:" + sidFromScan);
	        	if(strSid.equals(sidFromScan))
	        	{
	        		Log.i(LOGTAG,"1) contents:" + contents);
	        		 Date now = new Date();
					 // Appends the code, a colon, the medium date and short time, and a '|' to the
					 // stored list. The main page then re-reads the list through getLoyalty.
					 setLoyaltyData(getLoyaltyData() + contents + ":" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(now) + "|");
					 Log.i(LOGTAG,"2) getLoyaltyData:" + getLoyaltyData());  
					mWebView.loadUrl("javascript:loadLoyaltyData()"); 
	        	}
	        	else
	        	{
	        		mWebView.loadUrl("javascript:notValidLoyaltyQR()");
	        	}
			}
        }
        else if(requestCode == 333 && resultCode == RESULT_OK) 
        {
        	try
        	{
	        	Uri selectedImageUri;
	        	// A result with no data URI means the camera wrote into the EXTRA_OUTPUT file. A
	        	// gallery pick returns a URI instead.
	        	boolean isCamera = (intent == null || intent.getData() == null);
	        	if(isCamera)
	        	{
	        		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		            bmOptions.inJustDecodeBounds = false;
		            // The photo is decoded at reduced size, using sample size 5, and the same file
		            // is rewritten as JPEG quality 90. This makes the file smaller before the page
		            // loads it.
		            bmOptions.inSampleSize = 5;
		            bmOptions.inPurgeable = true;
		            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		            // Compress image to lower quality
		            try 
		            {
		                FileOutputStream out = new FileOutputStream(mCurrentPhotoPath);
		                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		                out.close();
		            }
		            catch(Exception e)
		            {
		            	
		            }
	        		// The media scan broadcast makes the rewritten file appear in the device's
	        		// media listings.
	        		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        		File f = new File(mCurrentPhotoPath);
	        		Uri contentUri = Uri.fromFile(f);
	        		mediaScanIntent.setData(contentUri);
	        		sendBroadcast(mediaScanIntent);
			        mWebView.loadUrl("javascript:loadCurrImg();");
	        	}
	        	else
	        	{
	        		selectedImageUri =  (intent == null ? null : intent.getData());
	        		// The resolved path is stored under CurrentPhotoPathGal so the page can find
	        		// it from loadCurrImgFromGal.
	        		mCurrentPhotoPath = Utils.getPath(getApplicationContext(), selectedImageUri);
	        		Prefs.addKey(getApplicationContext(), "CurrentPhotoPathGal", mCurrentPhotoPath);
	        		mWebView.loadUrl("javascript:loadCurrImgFromGal();");
	        	}
    		}
    		catch(Exception e)
    		{

    		}
        }
    }
	
	/**
	 * Starts the scanner activity inside this package by explicit class name. ActivityCode comes
	 * back as the requestCode in onActivityResult.
	 */
	private void dispatchScanner(int ActivityCode)
	{
	        Intent intent = new Intent("com.mali.zxing.client.android.SCAN");
	        intent.setClassName(this, "com.mali.zxing.client.android.CaptureActivity");
	        startActivityForResult(intent, ActivityCode);
	    
    }
	
	/**
	 * Stored under "loyaltyData" and committed synchronously, so getLoyaltyData right after sees
	 * the new value.
	 */
	public void setLoyaltyData(String loyaltyData)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

  	  	SharedPreferences.Editor editor = app_preferences.edit();
  	  	editor.putString("loyaltyData", loyaltyData);
  	  	editor.commit();
  	}
	
	public String getLoyaltyData()
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

  	  	return app_preferences.getString("loyaltyData", "");
	}
	
	/**
	 * Semicolons in the body become the platform line separator, and then percent escapes are
	 * decoded. Example: "Hi;Car%20ok" → "Hi", newline, "Car ok". The photo is attached from
	 * AppointmentPhotoPath only when CurrentPhotoName is non-empty.
	 */
	public void sendEmail(String subjectTxt, String bodyTxt, String toEmail){
		String eol = System.getProperty("line.separator");
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.setType("image/jpeg");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{toEmail});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectTxt);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Uri.decode(bodyTxt.replaceAll(";", eol)));
		if(!TextUtils.isEmpty(Prefs.getKey(this, "CurrentPhotoName")))
		{
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Prefs.getKey(this, "AppointmentPhotoPath")));
		}
	    startActivity(emailIntent);
	}
	
	/**
	 * Returns the album directory named after the app, creating it if needed. It returns null when
	 * external storage is not mounted or the directory could not be made and does not exist.
	 * mkdirs returns false for a directory that already exists, hence the exists check.
	 */
	private File getAlbumDir() 
	{ 
	    File storageDir = null; 

	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
	    { 
	    	mAlbumStorageDirFactory = new BaseAlbumDirFactory();
	    	storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getApplicationContext().getString(R.string.app_name));
	    	if (storageDir != null) 
	    	{ 
	            if (! storageDir.mkdirs()) 
	            { 
	                if (! storageDir.exists())
	               { 
	                    storageDir = null; 
	               } 
	            } 
	        } 
	    }

	    return storageDir;
	}

	/**
	 * The file name comes from the CurrentPhotoName preference set by the page. The full path and
	 * the directory are also stored so the page can build file URLs. It throws when no album
	 * directory is available.
	 */
	private File createImageFile() throws IOException {
	    String imageFileName = Prefs.getKey(this, "CurrentPhotoName");
	    File albumF = getAlbumDir();
	    if (albumF == null)
	    	throw new IOException("External storage is not mounted");
	    Prefs.addKey(this, "CurrentPhotoPath", albumF.getAbsolutePath() + "/" + imageFileName + ".jpg"); 
	    Prefs.addKey(this, "CurrentPhotoPathPre", albumF.getAbsolutePath() + "/"); 
	    return new File(albumF.getAbsolutePath() + "/" + imageFileName+".jpg");
	}

	/**
	 * Keeps the chosen path in mCurrentPhotoPath, which the 333 branch of onActivityResult
	 * decodes.
	 */
	private File setUpPhotoFile() throws IOException {
	    
		File f = createImageFile();
	    mCurrentPhotoPath = f.getAbsolutePath();
	    
	    return f;
	}
	
	/**
	 * Reads dataPath again from preferences, so a completed update makes both pages load from the
	 * downloaded copies.
	 */
	private void setDataForViews()
	{
        dataPath = app_preferences.getString("dataPath", "file:///android_asset/Content/");
		
        WebViewMenu.loadUrl(dataPath + "menu2.html"); 
	    mWebView.loadUrl(dataPath + "index2.html");
    }
	
	/**
	 * getActiveNetworkInfo returns null when there is no network. The resulting
	 * NullPointerException is caught and reported as offline.
	 */
	public boolean isOnline() {
		
		boolean isConnected;
		try
		{
			ConnectivityManager cm =
				(ConnectivityManager) (getSystemService(Context.CONNECTIVITY_SERVICE));
	
	        isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch(Exception e)
		{
			isConnected = false;
			Log.e(LOGTAG,"isOnline  Exception: " + e.getMessage() + e.getStackTrace().toString());
		}
	 return(isConnected);
	}
	
	/**
	 * Back steps back in the current view's history. When the browse view has nothing left, Back
	 * returns to the main view instead. Other keys, and Back on a view with no history, go to the
	 * default activity handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    boolean retValue = true;
	    if( keyCode == KeyEvent.KEYCODE_BACK && currentView.canGoBack() )
	        currentView.goBack();
	    else if( keyCode == KeyEvent.KEYCODE_BACK && !currentView.canGoBack() && currentView.getId() == R.id.webviewbrowse)
	    {
        	WebViewBrowse.setVisibility(View.GONE);
	        WebViewNav.setVisibility(View.GONE);
	        mWebView.setVisibility(View.VISIBLE);
	        mWebView.requestFocus(View.FOCUS_DOWN);
	        currentView = mWebView;
        }
	    else
	        retValue = super.onKeyDown(keyCode, event);
	    
	    return retValue;
	}
	
	   /**
	    * Client for the main view. It keeps the main page in place by sending links elsewhere, and
	    * it updates the nav bar from the browse view's history.
	    */
	   private class GoWebViewClient extends WebViewClient{
	    	
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    { 
			 // The tel, sms, market and mailto schemes, and URLs containing youtube.com or
			 // map.google.com, go to another app through ACTION_VIEW. Everything else opens in the
			 // browse view with the nav bar. Returning true in both cases stops the main view from
			 // loading the URL itself.
			 if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("market:") || url.toLowerCase().contains("youtube.com") || url.toLowerCase().contains("map.google.com") || url.startsWith("mailto:"))
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				 startActivity(intent);
			 }
			 else
			 {
				 Log.i(LOGTAG,"GoWebViewClient-shouldOverrideUrlLoading url: " + url);
				 setBrowseBridge(url);
				 WebViewBrowse.loadUrl(url);
				 mWebView.setVisibility(View.GONE);
				 WebViewNav.setVisibility(View.VISIBLE);
				 WebViewBrowse.setVisibility(View.VISIBLE);
				 WebViewBrowse.requestFocus(View.FOCUS_DOWN);
				 currentView = WebViewBrowse;
			 }
			 return true;
		    }  
		   
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				Log.i(LOGTAG,"onPageFinished - inside GoWebViewClient: " + url);
				// The tab is selected 500 ms after index2.html finishes, then startTab is cleared
				// so later reloads do not select it again.
				if(startTab != null && view.getUrl().toLowerCase().contains("index2.html"))
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() 
					{
						public void run() 
						{
							setStartTab(startTab);
							startTab = null;
						}
					}, 500);
				}
				// When the settings anchor loads, the page is told to refresh its notification
				// state.
				if(url.toLowerCase().contains("#settingspage"))
				{
					Log.i(LOGTAG,"calling setNotificationState()");
					mWebView.loadUrl("javascript:setNotificationState();");
				}
	        } 
			
			public void setStartTab(String strTab)
			{
				WebViewMenu.loadUrl("javascript:ShowViewByName('" + strTab + "')");
				Log.i(LOGTAG,"setStartTab:" + strTab);
			}
			
			/**
			 * The nav buttons reflect the browse view's back and forward history, not the main
			 * view's.
			 */
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(LOGTAG,"onPageStarted - GoWebViewClient");
            	if(WebViewBrowse.canGoBack())
	            	WebViewNav.loadUrl("javascript:showCanGoBack(1)");
              	else
              		WebViewNav.loadUrl("javascript:showCanGoBack(0)");
              	if(WebViewBrowse.canGoForward())
              		WebViewNav.loadUrl("javascript:showCanGoForward(1)");
              	else
              		WebViewNav.loadUrl("javascript:showCanGoForward(0)");
              	WebViewNav.loadUrl("javascript:showProgressBar()");
	        }
			
			/**
			 * The user decides: "continue" calls proceed and "cancel" calls cancel on the handler.
			 */
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

	        	AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

	        	builder.setMessage("ssl certificate is invalid");

	        	builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {

	        	@Override

	        	public void onClick(DialogInterface dialog, int which) {

	        	handler.proceed();

	        	}

	        	});

	        	builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

	        	@Override

	        	public void onClick(DialogInterface dialog, int which) {

	        	handler.cancel();

	        	}

	        	});

	        	builder.create().show();

	        	}
			
			/**
			 * Errors on the bundled content pages are ignored. Any other failing URL sends the
			 * menu and main views back to the bundled asset pages, not to dataPath.
			 */
			@Override
       	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
				if(!failingUrl.contains("android_asset/Content"))
            	{
					WebViewMenu.loadUrl("file:///android_asset/Content/menu2.html");
					mWebView.loadUrl("file:///android_asset/Content/index2.html");
            		Log.e(LOGTAG,"onReceivedError - loadUrl from base file. ");
            	}
            }

	    }
	
	   /**
	    * Client for the browse view. Links stay in this view, except the external schemes and
	    * sites that GoWebViewClient also hands off. The nav bar is hidden on notification pages.
	    */
	   private class WebViewBrowseClient extends WebViewClient{
	    	
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    { 
			 if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("market:") || url.toLowerCase().contains("youtube.com") || url.toLowerCase().contains("map.google.com") || url.startsWith("mailto:"))
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				 startActivity(intent);
			 }
			 else
			 {
				 Log.i(LOGTAG,"WebViewBrowseClient-shouldOverrideUrlLoading url: " + url);
				 // Notification pages open without the nav bar.
				 if(url.contains("myapp/Notifications.aspx?SID="))
					{
						WebViewNav.setVisibility(View.GONE);
					}
				 setBrowseBridge(url);
				 WebViewBrowse.loadUrl(url);
			 }
			 return true;
		    }  
		   
			/**
			 * The about:blank loads from ShowView and clearBrowser are ignored. The first page to
			 * finish after a history reset becomes baseHistoryURL. When a bridge goBack lands on
			 * that page, the back button is hidden. fromNav is cleared on every non-blank finish.
			 */
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				if(!(url.equals("about:blank")))
			    {
			        Log.i(LOGTAG,"onPageFinished - inside WebViewBrowseClient: " + url);
			        {
				        WebViewNav.loadUrl("javascript:hideProgressBar()");
					       if(!hasHistoryFlag)
						    {
						    	baseHistoryURL = url;
						    	hasHistoryFlag = true;
						    }
					        Log.i(LOGTAG, "WebViewBrowse.getUrl(): " + WebViewBrowse.getUrl());
							Log.i(LOGTAG, "baseHistoryURL: " + baseHistoryURL);
							if(fromNav && (WebViewBrowse.getUrl() != null) && (WebViewBrowse.getUrl().equalsIgnoreCase(baseHistoryURL)))
					        {
								Log.i(LOGTAG, "javascript:showCanGoBack(0)");
								WebViewNav.loadUrl("javascript:showCanGoBack(0)");
					        }
					        fromNav = false;
			        }
				}
	        } 
			
			/**
			 * On every non-blank load it shows the browse view and makes it the Back target. The
			 * nav bar is shown except for notification pages. The nav buttons follow the history
			 * and a progress bar starts, which onPageFinished hides.
			 */
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(!(url.equals("about:blank")))
				{
				 	Log.i(LOGTAG,"onPageStarted - WebViewBrowseClient");
				 	mWebView.setVisibility(View.GONE);
	              	WebViewNav.setVisibility(View.VISIBLE);
				 	
				    if(!url.contains("myapp/Notifications.aspx?SID="))
					{
				    	WebViewNav.setVisibility(View.VISIBLE);
				    }
				    else
				    {
				    	WebViewNav.setVisibility(View.GONE);
				    }
				 	
				 	WebViewBrowse.setVisibility(View.VISIBLE);
				 	WebViewBrowse.requestFocus(View.FOCUS_DOWN);
				 	currentView = WebViewBrowse;
	            	if(WebViewBrowse.canGoBack())
		            	WebViewNav.loadUrl("javascript:showCanGoBack(1)");
	              	else
	              		WebViewNav.loadUrl("javascript:showCanGoBack(0)");
	              	if(WebViewBrowse.canGoForward())
	              		WebViewNav.loadUrl("javascript:showCanGoForward(1)");
	              	else
	              		WebViewNav.loadUrl("javascript:showCanGoForward(0)");
	              	WebViewNav.loadUrl("javascript:showProgressBar()");
				}
	        }
			
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

	        	AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

	        	builder.setMessage("ssl certificate is invalid");

	        	builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {

	        	@Override

	        	public void onClick(DialogInterface dialog, int which) {

	        	handler.proceed();

	        	}

	        	});

	        	builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

	        	@Override

	        	public void onClick(DialogInterface dialog, int which) {

	        	handler.cancel();

	        	}

	        	});

	        	builder.create().show();

	        	}
			
			/**
			 * Any error replaces the page with the bundled error page, with the bridge attached
			 * for it. The description check only adds a log line.
			 */
			@Override
       	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
				setBrowseBridge("file:///android_asset/Content/errorPage.html");
				view.loadUrl("file:///android_asset/Content/errorPage.html");
				if(description.toLowerCase().equals("the url could not be found."))
            	{
            		Log.i(LOGTAG,"WebViewBrowseClient - onReceivedError - loadUrl from base file. ");
            	}
            }

	    }

	/**
	 * Returns 0 when the package lookup throws.
	 */
	public static int getVersionNum(Context context)
	{
		int i=0;
		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			i = pinfo.versionCode;
		}
		catch (Exception e)
		{

		}
		return i;
	}

    /**
     * Background check for newer page content. A GET to get_curr_ver_num plus sid returns a
     * number. If it beats the stored curr_ver_num, five files are downloaded in order, each only
     * after the previous one succeeded. dataPath and curr_ver_num are committed only after all
     * five arrive. A non-empty result tells onPostExecute to reload.
     */
    private class UpdateAppTask extends AsyncTask<Void, Void, String> {

        @Override
		protected String doInBackground(Void... args) {
			String res = "";

			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	  	  	SharedPreferences.Editor editor = app_preferences.edit();


			DefaultHttpClient httpclient = new DefaultHttpClient();
			 String reqURL = getApplicationContext().getString(R.string.get_curr_ver_num) + getString(R.string.sid);
			 HttpParams httpParameters = new BasicHttpParams();
			 // Ten-second limits for connecting and for each read, applied to the version request
			 // and to every file download.
			 HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			 HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			 httpclient.setParams(httpParameters);

			 URI reqURI = null;
			try {
				Log.i(LOGTAG,reqURL);
				reqURI = new URI(reqURL);
			} catch (URISyntaxException e1) {
				Log.e(LOGTAG, "Exception: " + e1);
			}
			 HttpGet httpget = new HttpGet(reqURI);

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				String responseBody = EntityUtils.toString(entity);

				int currInt =  app_preferences.getInt("curr_ver_num", 0);
	  	  		// A body that is not a whole number throws. The exception is logged and res stays
	  	  		// empty, so onPostExecute does nothing.
	  	  		int newInt = Integer.parseInt(responseBody.trim());
	  	  		Log.i(LOGTAG,"if(new_app_ver > prev_app_ver); " + responseBody.trim() + "; " + Integer.toString(currInt));
	  	  		if(newInt > currInt)
				{
	  	  			// Example: stored 3, server "4" → the files download from web_app_URL plus sid
	  	  			// plus '/'. If a later file fails, the earlier ones stay written in app
	  	  			// storage, but the stored version is not raised, so the next start tries all
	  	  			// five again.
	  	  			String webAppURL = getApplicationContext().getString(R.string.web_app_URL) + getString(R.string.sid) + "/";

	  	  			//download 5 contents files locally
	  	  			if(downloadFile(webAppURL,"index2.html",httpclient).equals("OK"))
  	  				{
			  	  		if(downloadFile(webAppURL,"menu2.html",httpclient).equals("OK"))
  	  					{
			  	  			if(downloadFile(webAppURL,"Main.jpg",httpclient).equals("OK"))
      	  					{
				  	  			if(downloadFile(webAppURL,"S2image1.jpg",httpclient).equals("OK"))
    	  						{
				  	  				if(downloadFile(webAppURL,"Home.jpg",httpclient).equals("OK"))
      	  	  					{
				  	  					// Builds a file URL under /data/data from the package
				  	  					// name. It becomes the new base for both pages and is
				  	  					// saved for setDataForViews.
				  	  					dataPath = "file:///data/data/"+getApplicationContext().getPackageName()+"/files/";
				  	  					editor.putString("dataPath", dataPath);
				  	  					//Save new app ver once all its files are here
				  	  					editor.putInt("curr_ver_num", newInt);
					  	  	  	        editor.commit();
					  	  	  	        res = "Loading update.\n Please wait...";
      	  	  					}
    	  						}
      	  					}
  	  					}
  	  				}
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "Exception: " + e);
			}
			// Shuts the client down after all requests, whether they succeeded or failed.
			httpclient.getConnectionManager().shutdown();

			return res;
		}

        /**
         * Returns "OK" only for status 200 with the body written. Any other status or any
         * exception gives "Exception". The file is saved under its bare name in private app
         * storage and replaces an earlier copy.
         */
        private String downloadFile(String pathName, String fileName, DefaultHttpClient httpclient)
        {
        	String status = "OK";

        	try {
				URI reqURI = new URI(pathName + fileName);
				HttpGet httpget = new HttpGet(reqURI);
	        	HttpResponse response = httpclient.execute(httpget);
				Log.i(LOGTAG,pathName + fileName + ": " + Integer.toString(response.getStatusLine().getStatusCode()));

				if(response.getStatusLine().getStatusCode() == 200)
				{
					try (FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE))
					{
						fos.write(EntityUtils.toByteArray(response.getEntity()));
					}
				}
				else
				{
					status = "Exception";
				}
			} catch (Exception e) {
				status = "Exception";
			}
        	Log.i(LOGTAG,pathName + fileName + ": " + status);
        	return status;
        }

        /**
         * Runs on the UI thread. It shows the update dialog, clears both views' caches and reloads
         * the pages from the saved dataPath. It also marks the beacon service for a restart, which
         * showIndex performs.
         */
        @Override
        protected void onPostExecute(String msg) {
        	if(!msg.equals(""))
        	{
        		showProgBar(msg);
        		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	  	  	String path = app_preferences.getString("dataPath", "file:///android_asset/Content/");
    	  	  	
    	  	  //updatePages
    		  	mWebView.clearCache(true);
    	  	  	WebViewMenu.clearCache(true);
    	  	  	WebViewMenu.loadUrl(path + "menu2.html");
    	  	  	mWebView.loadUrl(path + "index2.html");
    	  	  	setMainWebViewVisible();
    	  	  //beacons service-run after update
    	  	  Prefs.addKey(getApplicationContext(), "beaconRunAfterUpdate", "Yes");
    	  	  
        	}
        }

    }

    /**
     * The menu view is raised after the main view, so it stays above it.
     */
    public void setMainWebViewVisible()
    {
    	try
    	{
	    	mWebView.bringToFront();
	        WebViewMenu.bringToFront();
	        mWebView.requestFocus(View.FOCUS_DOWN);
	        	currentView = mWebView;
    	}
    	catch(Exception e)
    	{

    	}
    }

    // the page bridge serves the app's own pages only, not the remote pages that the browse view opens
    private void setBrowseBridge(String url)
    {
    	// Removes the bridge, then adds it back only for bundled asset URLs or URLs under the
    	// current dataPath. Callers invoke this before each loadUrl on the browse view.
    	WebViewBrowse.removeJavascriptInterface("Android");
    	if(url.startsWith("file:///android_asset/") || url.startsWith(dataPath))
    	{
    		WebViewBrowse.addJavascriptInterface(new NavJavaScriptInterface(), "Android");
    	}
    }

    /**
     * Shared by all four views. It answers location requests from pages.
     */
    final class MyWebChromeClient extends WebChromeClient {
    	 @Override
    	 public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		 // Pages loaded from file: get location without a prompt. The last argument, false,
    		 // means the grant is not remembered.
    		 if(origin.startsWith("file:"))
    		 {
    	      callback.invoke(origin, true, false);
    	      return;
    		 }
    		 // a remote page gets the location only when the user allows it
    		 AlertDialog.Builder builder = new AlertDialog.Builder(GoWebApp.this);
    		 builder.setMessage(origin + " wants to use your location");
    		 builder.setPositiveButton("allow", new DialogInterface.OnClickListener() {
    			 @Override
    			 public void onClick(DialogInterface dialog, int which) {
    				 callback.invoke(origin, true, false);
    			 }
    		 });
    		 builder.setNegativeButton("deny", new DialogInterface.OnClickListener() {
    			 @Override
    			 public void onClick(DialogInterface dialog, int which) {
    				 callback.invoke(origin, false, false);
    			 }
    		 });
    		 builder.create().show();
    	    }
    }

    /**
     * Indeterminate dialog with no title. The ten-second timer dismisses it unless showIndex
     * already did and set pdUpdate to null.
     */
    public void showProgBar(String msg)
    {
    	pdUpdate = ProgressDialog.show(this, "", msg, true);
      	pdUpdate.show();
      	// hide the dialog box after 10 seconds
    	Handler handler = new Handler();

    	handler.postDelayed(new Runnable()
    	{

    	 public void run()
    	  {
    		 if(pdUpdate != null)
    	  		{
    	    		pdUpdate.dismiss();
    	    		pdUpdate = null;
    	  		}

    	  }

    	 }, 10000);
    }
    
  //SSL ------------------------------------------
    public static void addSSLContextToHttpsRequests() {
    	// If getInstance or init throws, sslctx may stay null. The getSocketFactory call then
    	// throws too, and that is swallowed, leaving the previous default in place.
    	SSLContext sslctx = null;
    	try {
    		sslctx = SSLContext.getInstance("TLS"); 
    		// default trust managers, so server certificates are verified
    		sslctx.init(null, null, null);
    	} catch (NoSuchAlgorithmException e) {}
    	catch(Exception e)
        { 
    	}
    	try
        { 
    		HttpsURLConnection.setDefaultSSLSocketFactory(sslctx.getSocketFactory());
    	}
    	catch(Exception e)
        { 
    	}
    }
    
  //SplashScreen ------------------------------------------
    protected void removeSplashScreen() 
	{
	        if (mSplashDialog != null) 
	        {
	            mSplashDialog.dismiss();
	            mSplashDialog = null;
	        }
    }
    
    /**
     * The splash cannot be cancelled with Back. It lasts until showIndex or the ten-second timer
     * removes it.
     */
    protected void showSplashScreen()
	{
		mSplashDialog = new Dialog(this,R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.splashscreen);
		ImageView imgSplash = mSplashDialog.findViewById(R.id.image_splash);
		imgSplash.setImageResource(R.drawable.splash);
		
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();
		Handler handler = new Handler();
	  	handler.postDelayed(new Runnable() 
	  	{
	  		@Override
	  		public void run()
	  		{
	  			removeSplashScreen();
	  		}
	  	}, 10000);
	}
	
	/**
	 * When online, the update check starts one second later as a background task. The Flurry
	 * session started here is ended in onStop. Log code 1 is written on each start.
	 */
	@Override
    public void onStart()
    {
	        Log.i(LOGTAG, "onStart()");
	        super.onStart();
	        try
	        {
	        	if(isOnline())
	        	{
	        		Handler handler = new Handler();
	        		handler.postDelayed(new Runnable() 
	        		{
	        			public void run() 
	        			{
	        				new UpdateAppTask().execute();
	        			}
	        		}, 1000);
	        	}
		        if(!getString(R.string.flurry_key).equals("no"))
		        {
		        	FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		        }
		        Utils.WriteLogData(this, "1", "");
	        }
	        catch(Exception e)
	        {
	        	Log.e(LOGTAG, "Exception: " + e);
	        }
    }

    /**
     * Ends the Flurry session, pauses the beacon service if it is connected, and writes the log on
     * a background task.
     */
    @Override
    public void onStop() 
    {
        super.onStop();
        Log.i(LOGTAG,"currentViewInt: " + Integer.toString(currentViewInt));
        if(!getString(R.string.flurry_key).equals("no"))
        {
        	FlurryAgent.onEndSession(this);
        }
        if(mBeaconsService!=null)
		{
        	try{
				mBeaconsService.setPause();
        	}catch(Exception e){
			}
		}
        try
        {
        	new AsyncWriteToLog(this).execute("");
        }
        catch(Exception e)
        {
        	Log.e(LOGTAG,"onStop  AsyncWriteToLog " + e.getMessage() + " " + e.getStackTrace().toString());
        }
        
    }

    /**
     * Pauses the beacon service while the activity is not in the foreground. onResume undoes this.
     */
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	//Beacons
    	if(mBeaconsService!=null)
		{ 
    		try{
    			mBeaconsService.setPause();
			}catch(Exception e){
			}
		}
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	//Beacons
    	if(mBeaconsService!=null)
		{
    		try{
    			mBeaconsService.setResume();
			}catch(Exception e){
			}
		}
    }
    
    /**
     * Unbinds only if activateBeaconsService ran. The service was also started, so it keeps
     * running after the unbind.
     */
    @Override
    protected void onDestroy()
    {
    	if(IntentBeaconSrv != null)
    	{
    		unbindService(mConnection);
    	}
    	super.onDestroy();
    }

  //Camera ------------------------------------------
    private void dispatchTakePictureIntent(int showImage) {
    	File root = new File(Environment.getExternalStorageDirectory()
                          + File.separator + "MyDir" + File.separator);
           root.mkdirs();
           File sdImageMainDirectory = getAlbumDir();
           if (sdImageMainDirectory != null)
        	   outputFileUri = Uri.fromFile(sdImageMainDirectory);
           File f = null;
       	    try {
       	        f = setUpPhotoFile();
       	        mCurrentPhotoPath = f.getAbsolutePath();
       	    } catch (IOException e) {
       	        e.printStackTrace();
       	    }
   	   List<Intent> cameraIntents = new ArrayList<Intent>();
          Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
          final PackageManager packageManager = getPackageManager();
          // no camera choice without a file for its photo
          List<ResolveInfo> listCam = f == null ? new ArrayList<ResolveInfo>() : packageManager.queryIntentActivities(captureIntent, 0);

          for (ResolveInfo res: listCam) {
          	String packageName = res.activityInfo.packageName;
                  Intent intent = new Intent(captureIntent);
                  	  // Each capture intent is bound to one camera activity, so each camera
                  	  // appears as its own entry in the chooser.
                  	  intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
               intent.setPackage(packageName);

               // The camera writes its full image into f. That is why the 333 branch finds no data
               // URI and reads mCurrentPhotoPath.
               intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
               cameraIntents.add(intent);
          }

          // Filesystem.
          final Intent galleryIntent = new Intent();
	          galleryIntent.setType("image/*");
	          galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

          // Chooser of filesystem options.
          final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

          // Add the camera options.
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

          // EXTRA_INITIAL_INTENTS places the camera entries beside the gallery choice in a single
          // chooser.
          startActivityForResult(chooserIntent, 333);
   }   
}
