/*
 * Shows a full-screen WebView charge page and lets that page drive native actions. onCreate reads
 * KEY and UID and, when KEY is present, runs InitTask. InitTask gathers the advertising ID, device
 * ID and line number on a worker thread, posts a form, and then loads the page on the main thread
 * with KEY, UID, DID and ADID in the query. The page calls back through the SmartTORVAVIO
 * JavaScript interface, which can hand a URL back to the page, open a link and add a home-screen
 * shortcut through BarconTask, or check for an installed package and launch it. Fields shared
 * across threads and callbacks are ADNO and DENO, set in the background and read in onPostExecute,
 * and BarTxt and BarUrl, set by the bridge and read when the icon download ends.
 */
package com.Torvavio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class TorvavioCharge extends Activity {

	private WebView mWebView;

	/**
	 * From the launching Intent's extras: KEY decides whether anything loads, and a null UID makes
	 * the WebViewClient finish the activity on the next navigation.
	 */
	private String innoKEY, innoUID;
	/**
	 * Filled by InitTask.doInBackground on a worker thread; ADNO and DENO end up in the page URL,
	 * and either may be null.
	 */
	private String ADNO,DENO,PHNO;
	/**
	 * Base64 text passed through getBase64decode before use; CH_URL gives the page shown and the
	 * host the bridge accepts calls from, VR_URL the address InitTask posts to.
	 */
	private String CH_URL = "aHR0cDovL2Nhc2guaW5ub2NsaWNrLmNvLmtyL2Nhc2hhcHAuaHRtbA==";
	private String VR_URL = "aHR0cDovL2Nhc2guaW5ub2NsaWNrLmNvLmtyL2FwaS9hcHAuaHRtbA==";
 
	/**
	 * Created on the main thread, so posting to it moves bridge calls, which arrive on a WebView
	 * background thread, to the UI thread where mWebView may be used.
	 */
	private final Handler handler = new Handler();
	      
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	Intent innoRintent = getIntent();       
        innoKEY = innoRintent.getStringExtra("KEY");
        innoUID = innoRintent.getStringExtra("UID"); 

        // 서버 호출 후 충전 페이지 로드, KEY가 없으면 종료
        if ( innoKEY != null ) {
        	// The page only loads in InitTask.onPostExecute, so the WebView stays blank until the
        	// POST finishes or fails.
        	new InitTask().execute(getBase64decode(VR_URL));
        } else {
        	// finish() only schedules the close, so the rest of onCreate still runs and builds the
        	// layout.
        	setResult(RESULT_CANCELED);  
        	finish();
        }	

        // 화면 구성
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		final LinearLayout layout = new LinearLayout(this);
		
		// 스마트폰 사이즈 알아오기
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// Newer releases use getSize, and older ones fall back to the deprecated getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
			
		// 세로 화면
		if ( size.x < size.y ) {
			// The orientation is locked to the screen's shape at start: 720x1280 gives portrait,
			// and a square screen goes to the landscape branch.
			layout.setOrientation(LinearLayout.VERTICAL);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else { // 가로 화면
			layout.setOrientation(LinearLayout.HORIZONTAL);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
		LayoutParams.FILL_PARENT));
		
		    mWebView = new WebView(this);
		
		    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
		            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		    mWebView.setLayoutParams(lparams);
		
		    layout.addView(mWebView);
		    setContentView(layout);
	    
	    // 자바스크립트 enable
	    mWebView.getSettings().setJavaScriptEnabled(true);

	    // 자바스크립트 interface 연결
	    mWebView.addJavascriptInterface(new AndroidBridge(), "SmartTORVAVIO");

	    // ScrollBar overlay
	    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    mWebView.setVerticalScrollbarOverlay(true);
	      
	    // 기본 웹뷰 설정
	    mWebView.setWebViewClient(new WebViewClientClass());
	
	    // Replaces the page's alert() with a native dialog that cannot be cancelled; returning
	    // true means the dialog handles it, and result.confirm() on OK lets the page's script go
	    // on.
	    mWebView.setWebChromeClient(new WebChromeClient() {
	    	// javascript에서 alert호출될 때 네이티브 창을 띄우는 메서드
		    @Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		      new AlertDialog.Builder(TorvavioCharge.this).setTitle("이노캐시").setMessage(message)
		      .setPositiveButton(android.R.string.ok,
		      new AlertDialog.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			          result.confirm();
			      }
		      }).setCancelable(false).create().show();
		      return true;
		    }
	    });    
	    Log.e("onCreate", "onCreate6");
	}
	
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    mWebView.saveState(outState);
	}
	 
	private void setLayout(){
	    mWebView = findViewById(R.id.webView1);
	}
	 
	/**
	 * Exposed to page JavaScript as SmartTORVAVIO; each command uses only some of the seven
	 * strings.
	 */
	private class AndroidBridge {
		
		@JavascriptInterface
		// str1 - 명령(ins, mov, bar, chk)
		// bar - str3 URL(바로가기 및 실행), str4 이름, str5 아이콘 URL
		// chk - str3 패키지명
		public void INNOAPPAPI(final String str1, final String str2, final String str3, final String str4, final String str5, final String str6, final String str7) {
		    // The call returns to JavaScript at once, so the page learns the outcome only through
		    // the javascript: URLs loaded back into it.
		    handler.post(new Runnable() {
		    	public void run() {
		    		// 충전 페이지의 호스트에서 온 호출만 받음
		    		String page = mWebView.getUrl();
		    		// Only hosts are compared: the call is dropped when no page is loaded or the
		    		// current host differs from the host of the decoded CH_URL.
		    		if ( page == null || !Uri.parse(getBase64decode(CH_URL)).getHost().equals(Uri.parse(page).getHost()) ) return;
		            // ins and mov just pass str3 to the page's SmartGoURL; str3 goes inside single
		            // quotes as is, so it must not contain a quote.
		            if ( str1.equals("ins") || str1.equals("mov") ) {
		            	mWebView.loadUrl("javascript:SmartGoURL('" + str3 + "');");
		            } else {
		            	if ( str1.equals("bar") ) {
		            	
		            		// Kept in fields because BarconTask.onPostExecute reads them after the
		            		// icon download.
		            		BarTxt = str4;
		            		BarUrl = str3;        	
		            		
		            		// The icon downloads in the background while the link opens right
		            		// away, so the shortcut is added after the target has already started.
		            		new BarconTask().execute(str5);	          	
		            		// indexOf finds the scheme text anywhere in str3, not just at its
		            		// start; other URIs go through this activity, where a missing handler
		            		// is only logged.
		            		if ( str3.indexOf("http://") != -1 || str3.indexOf("https://") != -1 ) {		            		
		            			mWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str3)));
		            		} else {
		            			Intent viewintent = new Intent(Intent.ACTION_VIEW);
		            			viewintent.setData(Uri.parse(str3));
		            			try { startActivity(viewintent);
		            			} catch (ActivityNotFoundException e) {
		            			e.printStackTrace();
		            			}
		            		}
		            	} else if ( str1.equals("chk") ) {
		            		
			        		PackageManager pm = getPackageManager();
			            	
			        		try {
			        			// Serves as the install check: a missing package throws
			        			// NameNotFoundException, which the page hears about as
			        			// SmartAlert('APPNO').
			        			pm.getApplicationInfo(str3, PackageManager.GET_META_DATA);
			        			// The page is told act with str6 and str7 first; a package with no
			        			// launch intent is reported but not opened.
			        			mWebView.loadUrl("javascript:SmartINNO('act','" + str6 + "','" + str7 + "');");
			        			Intent intent = getPackageManager().getLaunchIntentForPackage(str3);
			        			if ( intent != null ) startActivity(intent);
			        		} catch (PackageManager.NameNotFoundException e) {
			        			mWebView.loadUrl("javascript:SmartAlert('APPNO');");
			        		}
		            	}
		            }
		    	}
		    });
		}
	}
	
	private class InitTask extends AsyncTask<String, Void, HttpResponse> {
	     protected HttpResponse doInBackground(String... urls) {
	    
			 Context ctx = getApplicationContext();
			 AdvertisingIdClient.Info adInfo = null;
			 
			 try {
			 // Blocking Google Play services call, hence doInBackground; any caught failure leaves
			 // adInfo null, so ADNO becomes null instead of the task stopping.
			 adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			 } 
			 catch (IllegalStateException e) {
			 // probably getAdvertisingIdInfo called on the main thread. 
			 e.printStackTrace();
			 } catch (GooglePlayServicesRepairableException e) {
			 e.printStackTrace();
			 } catch (IOException e) {
			 // Unrecoverable error connecting to Google Play services (e.g., 
			 // the old version of the service doesn't support getting AdvertisingId). 
			 e.printStackTrace();
			 } catch (GooglePlayServicesNotAvailableException e) {
			 e.printStackTrace();
			 }
			 
			 ADNO = adInfo != null ? adInfo.getId() : null;
		    
	         TelephonyManager mTelephonyMgr;
	         mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	         // Both calls need the READ_PHONE_STATE permission; the line number is null when the
	         // SIM does not hold one.
	         DENO = mTelephonyMgr.getDeviceId();
	         PHNO = mTelephonyMgr.getLine1Number();
	         
	         HttpResponse response = null;
	         
	         HttpClient client = new DefaultHttpClient();
	         // Connect timeout of 10 seconds; a failed connection leaves response null and the
	         // page still loads.
	         HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
	         HttpPost httpPost = new HttpPost(urls[0]);
	         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	         // Both form fields are sent as empty strings; the initial capacity of 2 matches these
	         // two pairs.
	         nameValuePairs.add(new BasicNameValuePair("ph_no", ""));
	         nameValuePairs.add(new BasicNameValuePair("de_no", ""));
		     try { httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		     } catch (UnsupportedEncodingException e1) {
		     e1.printStackTrace();
		     }
		         
		     try { response = client.execute(httpPost);
		     } catch (ClientProtocolException e) {
		     e.printStackTrace();
		     } catch (IOException e) {
		     e.printStackTrace();
		     }	         
		     client.getConnectionManager().shutdown();
	       return response;
	     }
	
	     protected void onPostExecute(HttpResponse result) {
	         // Runs on the main thread whether or not the POST succeeded; Uri.encode makes each
	         // value query-safe, so a space becomes %20.
	         mWebView.loadUrl(getBase64decode(CH_URL) + "?KEY=" + Uri.encode(innoKEY) + "&UID=" + Uri.encode(innoUID) + "&DID=" + Uri.encode(DENO) + "&ADID=" + Uri.encode(ADNO));
	     }
	}
	
	/**
	 * Returns null on an IOException or when BitmapFactory cannot decode the bytes, so callers
	 * must allow a missing icon.
	 */
	private Bitmap download_Image(String url) {
	    Bitmap bm = null;
	    try {
	        URL aURL = new URL(url);
	        URLConnection conn = aURL.openConnection();
	        conn.connect();
	        InputStream is = conn.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        bm = BitmapFactory.decodeStream(bis);
	        bis.close();
	        is.close();
	    } catch (IOException e) {
	        Log.e("Hub","Error getting the image from server : " + e.getMessage().toString());
	    }      
	    return bm;
	}
	
	  /**
	   * Second half of the bar command: turns the icon at the given URL into a home-screen
	   * shortcut to BarUrl named BarTxt.
	   */
	  private class BarconTask extends AsyncTask<String, Void, Bitmap> {
	     protected Bitmap doInBackground(String... urls) {	    	 
	       return  download_Image(urls[0]);
	     }
	
	     protected void onPostExecute(final Bitmap bmp) {	         
		     try {        
	             //바로가기를 생성하기 위해 방송을 보내는데 이때 필요한 2가지 값은 EXTRA_SHORTCUT_ICON과 EXTRA_SHORTCUT_INTENT 값이다.
	             // 1. 바로가기 홈 화면 인텐트생성 
                 Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( BarUrl ));
                 // NEW_TASK lets the launcher start the view intent from outside any task of this
                 // app.
                 shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		    
                 //2. 방송 인텐트 생성,바로가기 아이콘명, 중복 생성 방지 
                 Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	             // getDimension returns pixels, so a 48dp icon size at 3x density becomes 144 px
	             // square.
	             int size = (int)getResources().getDimension(android.R.dimen.app_icon_size);

                 // With no bitmap the broadcast simply carries no icon extra.
                 if ( bmp != null ) intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap( bmp  , size, size, false));
	             intent.putExtra("duplicate", false);
	             intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                 intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,BarTxt); 
                 // Legacy launcher broadcast; the receiving launcher requires the sender to hold
                 // the INSTALL_SHORTCUT permission.
                 sendBroadcast(intent);
	         } catch (IllegalStateException e) {
	             e.printStackTrace();
	         } 
	     }
	}   
	/**
	 * Builds the String with the platform default charset; malformed Base64 makes Base64.decode
	 * throw IllegalArgumentException.
	 */
	public static String getBase64decode(String content) {
		return new String(Base64.decode(content, Base64.DEFAULT));
	}

	private String BarTxt;
	private String BarUrl; 
	
	/**
	 * Keeps http and https navigation inside the WebView, except for bridge.html pages, and hands
	 * every other scheme to the system.
	 */
	public class WebViewClientClass extends WebViewClient {
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	super.onPageStarted(view, url, favicon);
	    }
	
	    @Override
	    public void onPageFinished(WebView view, String url) {	
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	      
	    @Override
	    public boolean shouldOverrideUrlLoading (  WebView view,  String url ) { 
	    	  	
	    	//비정상 상태 대응 	
	    	if (innoUID == null) {
	        	// The method still goes on to decide the URL below after scheduling the close.
	        	setResult(RESULT_CANCELED);  
	        	finish();
	    	}
	    	
	    	boolean excuteFlag = false;
	    	
	        if (url.startsWith("http://") || url.startsWith("https://")) { 
	        	if (url.indexOf("bridge.html") != -1 ) { 
	        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        		startActivity(i);
	        		excuteFlag = true;
	        	} else { 
	        		excuteFlag = false;
	        	}
	        } else { 
	            // Non-web schemes such as tel: always count as handled, even when no app takes
	            // them and only a stack trace is printed.
	            try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            } catch (ActivityNotFoundException e) {
	            e.printStackTrace();
	            }
	        	excuteFlag = true;
	        }
	        return excuteFlag; 
	    }	
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Back is taken over only when the WebView has history; otherwise the key goes to the
	    // default Activity handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() ) {
	        String CurrentUrl = mWebView.getUrl() ;
	         
	        // 아래 페이지에서 뒤로가기 시 화면 종료
	        String ClosePage[] = {"index.html" , "mypage.html"}; 
	        boolean CloseFlag = false;
	         
	           // Substring match on the whole URL, so .../mypage.html?tab=2 also closes with
	           // RESULT_OK instead of going back.
	           for ( int i = 0; i < ClosePage.length; i++ )
	         {
	           if ( CurrentUrl.indexOf(ClosePage[i] ) != -1 )     
	              {
	              CloseFlag = true;
	              break;
	              }
	         }
	             
	        if ( CloseFlag ) {
            	setResult(RESULT_OK); 
            	finish();
	        } else {
	            mWebView.goBack();                 	
	        }
	         
	          // The key is consumed in both branches, so the default back handling does not also
	          // run.
	          return true;
	    }
	 
	    return super.onKeyDown(keyCode, event); 
	}
	 	
}
