/*
 * Hosts a WebView whose page scripts call this activity through the "wigame" object and get
 * answers as loaded javascript:wigame_response(tag, status, data) URLs. init sets device and
 * configuration cookies for the API host and reads the page URL, then initViews sets up the
 * WebView and loads that page. The ajax method handles a fixed set of local paths (gallery,
 * toasts, dialogs, installed-app checks, launches, downloads, download status) itself. Any other
 * path goes to CloudApi.ajaxCall, whose result returns later as a CloudEvent in onCloudEvent. The
 * download paths use mService, which is null until onServiceConnected runs.
 */
package cn.ixvivex;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ixvivex.download.DBHelper;
import cn.ixvivex.download.DownloadService;
import cn.ixvivex.download.IDownloadService;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.util.ApiCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameWebActivity extends GameBaseActivity implements
		CloudEventListener, ServiceConnection, View.OnClickListener {

	public static final String KEY_URL = "url";

	private WebView mWebView;
	/**
	 * Tags of calls made with waitingUntilFinished "true". onCloudEvent removes the answered tag
	 * and loads its response only if no tag is left, so while other waiting calls are pending, an
	 * answer is not shown.
	 */
	private Map<String, String> mPendingAjaxCalling;
	/**
	 * A scratch map that parseAjaxParams refills on every local path, with values still
	 * URL-encoded until each branch decodes them. All calls share it, so /showdialog copies it
	 * before posting work to the UI thread.
	 */
	private Map<String, String> mAjaxParams;
	/**
	 * Checked in onCloudEvent so that events arriving after teardown do not touch the released
	 * WebView.
	 */
	private boolean mDestroyed;
	// The page shown: the intent's URL, then each page the WebView starts. Read on the bridge's thread.
	volatile String mUrl;
	/**
	 * The remote download service. It is null before binding completes and after a disconnect, and
	 * the download paths must cope with that.
	 */
	IDownloadService mService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		
		// onResume and onPause call CookieSyncManager.getInstance(), which needs this instance to
		// exist first.
		CookieSyncManager.createInstance(this);

		// init must run before initViews, because initViews loads the mUrl that init reads from
		// the intent.
		init();
		initViews();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		DownloadService.startService(this);
		// mService is set asynchronously in onServiceConnected, so bridge calls made right after
		// start can still see null.
		bindService(new Intent(this, DownloadService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Set before the listener is removed, so an event already being dispatched is ignored.
		mDestroyed = true;

		CloudEventDispatcher.getInstance().remove(this);

		mWebView.stopLoading();
		// The clients are cleared before destroy so that no page callback, such as onPageStarted
		// writing mUrl, reaches this activity afterwards.
		mWebView.setWebViewClient(null);
		mWebView.setWebChromeClient(null);
		mWebView.destroy();
		mWebView = null;
		
		unbindService(this);

		super.onDestroy();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IDownloadService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	protected void init() {
		mPendingAjaxCalling = new HashMap<String, String>();
		mAjaxParams = new HashMap<String, String>();
		mUrl = getIntent().getStringExtra(KEY_URL);
		
		CloudEventDispatcher.getInstance().add(this);

		// These cookies go to the API host so its pages can read platform, channel, density and
		// location. For example, highdpi is 2 at 480 dpi (at least DENSITY_XHIGH, 320) and 1 at
		// 240 dpi.
		String domain = CloudApi.getApiHost();
		CookieManager cm = CookieManager.getInstance();
		String url = "http://" + domain;
		cm.setCookie(url, "wigame_config_apiserver=/wiapi;domain=" + domain);
		cm.setCookie(url, "wigame_config_platform=android;domain=" + domain);
		cm.setCookie(url, "wigame_config_system=android 1.5;domain=" + domain);
		cm.setCookie(url, "wigame_config_shell=wigame_android;domain=" + domain);
		cm.setCookie(url, String.format("wigame_config_channel=%s;domain=" + domain, Global.getChannel()));
		cm.setCookie(url, String.format("wigame_config_highdpi=%d;domain=" + domain,
				DeviceInfo.getScreenDpi() >= DisplayMetrics.DENSITY_XHIGH ? 2 : 1));
		cm.setCookie(url, String.format("wigame_config_dpi=%d;domain=" + domain, DeviceInfo.getScreenDpi()));
		cm.setCookie(url, String.format("wigame_config_location=%f,%f;domain=%s",
				DeviceInfo.getLatitude(),
				DeviceInfo.getLongitude(), domain));
		cm.setCookie(url, String.format("wigame_config_model=%s;domain=%s", DeviceInfo.getModel(), domain));

		ajax(null, null, null, null);
		ajax(null, null, null, null, null);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mWebView = (WebView) findViewById(R.id.game_wv);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setMapTrackballToArrowKeys(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setWebViewClient(new WiGameClient());
		mWebView.setWebChromeClient(new WiGameChromeClient());
		// Exposes this activity to page scripts as the global "wigame". The two public ajax
		// overloads are what the pages call.
		mWebView.addJavascriptInterface(this, "wigame");
		
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		
		// Falls back to a fixed page when the intent has no URL.
		if (TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl("http://games.example/test7.html");
		} else {
			mWebView.loadUrl(mUrl);
		}
	}
	
	@Override
	protected boolean hasCache() {
		return false;
	}

	/**
	 * Bridge entry point. url is a path, params is an &-joined key=value string, and tag is sent
	 * back in the answer so the page can match it to its call. Local paths answer, if at all,
	 * through wigame_response or a direct script load, and all UI work is posted with
	 * runOnUiThread.
	 */
	public void ajax(String url, String method, String params, String tag, String waitingUntilFinished) {
		// Only the pages of the app's own server may use the bridge.
		if (url == null || mUrl == null || !CloudApi.getApiHost().equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
			return;
		}
		
		// images is one URL-encoded, semicolon-separated list. For example, "a.png;b.png" gives
		// two Screenshots, and index sets which one the gallery opens on.
		if ("/imagegallary".equals(url)) {
			Intent intent = new Intent(this, FullImageGallery.class);
			parseAjaxParams(params);
			String images = mAjaxParams.get("images");
			if (!TextUtils.isEmpty(images)) {
				ArrayList<Screenshot> screenshots = new ArrayList<Screenshot>();
				String[] urls = Utilities.urlDecode(images).split(";");
				for (String u : urls) {
					Screenshot s = new Screenshot();
					s.setBigImageUrl(u);
					screenshots.add(s);
				}
				intent.putExtra("screenshots", screenshots);
			}
			intent.putExtra("start", Utilities.getInt(mAjaxParams.get("index")));
			startActivity(intent);
		} else if ("/showinfo".equals(url)) {
			parseAjaxParams(params);
			Utilities.toast(Utilities.urlDecode(mAjaxParams.get("msg")));
		} else if ("/showerror".equals(url)) {
			parseAjaxParams(params);
			Utilities.toast(Utilities.urlDecode(mAjaxParams.get("msg")));
		} else if ("/showdialog".equals(url)) {
			parseAjaxParams(params);
			runOnUiThread(new Runnable() {
				
				// Copied when the Runnable is built, because the next bridge call may clear
				// mAjaxParams before run executes.
				final Map<String, String> tempParams = new HashMap<String, String>(mAjaxParams);
				
				@Override
				public void run() {
					String positive = Utilities.urlDecode(tempParams.get("btn_ok"));
					AlertDialog.Builder builder = new AlertDialog.Builder(GameWebActivity.this);
					builder.setTitle(Utilities.urlDecode(tempParams.get("title")))
						.setMessage(Utilities.urlDecode(tempParams.get("message")))
						.setNegativeButton(Utilities.urlDecode(tempParams.get("btn_cancel")), null);
					// The positive button appears only if btn_ok is non-empty. Its click answers
					// the tag with 200 and empty data, while cancel sends nothing back.
					if (!TextUtils.isEmpty(positive)) {
						builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								wigame_response(tag, 200, "");
							}
						});
					}
					builder.show();
				}
			});
			
		} else if ("/hasapp".equals(url)) {
			parseAjaxParams(params);
			String packageParam = Utilities.urlDecode(mAjaxParams.get("packages"));
			// packages is comma-separated. The answer is a matching comma list in the same order,
			// built as "x," pieces whose trailing comma is deleted below. For example, "a,b" with
			// only a installed gives 'true,false', and NameNotFoundException counts as false.
			String[] packages = packageParam.split(",");
			
			if (packages != null) {
				StringBuffer buf = new StringBuffer("javascript:wigame_response('");
				buf.append(tag).append("',200,'");
				PackageManager pm = getPackageManager();
				for (String pkg : packages) {
					try {
						if (pm.getPackageInfo(pkg, 0) == null) {
							buf.append("false,");
						} else {
							buf.append("true,");
						}
					} catch (PackageManager.NameNotFoundException e) {
						buf.append("false,");
					}
				}
				buf.deleteCharAt(buf.length() - 1);
				buf.append("')");
				// Called on the bridge's thread: the WebView takes the answer on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mWebView.loadUrl(buf.toString());
					}
				});
				return;
			}
		} else if ("/startapp".equals(url)) {
			parseAjaxParams(params);
			String uri = Utilities.urlDecode(mAjaxParams.get("uri"));
			String type = Utilities.urlDecode(mAjaxParams.get("type"));
			String pkg = Utilities.urlDecode(mAjaxParams.get("pn"));
			String action = Utilities.urlDecode(mAjaxParams.get("action"));
			String category = Utilities.urlDecode(mAjaxParams.get("category"));

			// action and category name public static fields of Intent, such as ACTION_VIEW, and
			// are resolved by reflection. An unknown name sets fail, which skips the remaining
			// setters and the launch. No answer is sent on either success or failure.
			boolean fail = false;
			Intent intent = new Intent();
			if (!TextUtils.isEmpty(action)) {
				try {
					Field f = Intent.class.getField(action);					
					intent.setAction((String) f.get(null));
				} catch (Exception e) {
					fail = true;
				}
			}
			if (!fail && !TextUtils.isEmpty(category)) {
				try {
					Field f = Intent.class.getField(category);
					intent.addCategory((String) f.get(null));
				} catch (Exception e) {
					fail = true;
				}
			}
			if (!fail && !TextUtils.isEmpty(uri)) {
				intent.setData(Uri.parse(uri));
			}
			if (!fail && !TextUtils.isEmpty(type)) {
				intent.setType(type);
			}
			if (!fail && !TextUtils.isEmpty(pkg)) {
				intent.setPackage(pkg);
			}
			
			if (!fail) {
				try {
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		} else if ("/launchapp".equals(url)) {
			parseAjaxParams(params);
			Utilities.urlDecode(mAjaxParams.get("app_id"));
			String packageName = Utilities.urlDecode(mAjaxParams.get("package_name"));
			
			if (!TextUtils.isEmpty(packageName)) {
				// getLaunchIntentForPackage gives null for a package with no launcher. Any
				// exception from startActivity, including one caused by that null, is swallowed.
				Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
				try {
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		} else if ("/gameDetail".equals(url)) {
			parseAjaxParams(params);
			String gameId = Utilities.urlDecode(mAjaxParams.get("gameId"));
			if (!TextUtils.isEmpty(gameId)) {
				Utilities.startGameDetailInfoActivity(this, gameId);
			}
		} else if ("/download".equals(url)) {
			parseAjaxParams(params);
			String gameUrl = Utilities.urlDecode(mAjaxParams.get("url"));
			String gameName = Utilities.urlDecode(mAjaxParams.get("name"));
			String gameId = Utilities.urlDecode(mAjaxParams.get("id"));
			String gameIconUrl = Utilities.urlDecode(mAjaxParams.get("iconUrl"));
			String gameSize = Utilities.urlDecode(mAjaxParams.get("size"));
			String gameCategory = Utilities.urlDecode(mAjaxParams.get("category"));
			String packageName = Utilities.urlDecode(mAjaxParams.get("package"));
			// Only url is required. The other decoded fields fill a GameInfo, id being parsed as
			// an integer, and the download goes through Utilities.downloadApk with the current
			// mService.
			if (!TextUtils.isEmpty(gameUrl)) {
				GameInfo info = new GameInfo();
				info.setGameId(Integer.valueOf(gameId));
				info.setUrl(gameUrl);
				info.setIconUrl(gameIconUrl);
				info.setPackage(packageName);
				info.setName(gameName);
				info.setSize(gameSize);
				info.setCategory(gameCategory);
				Utilities.downloadApk(mService, this, info, true);
			}
		} else if ("/downloadStatus".equals(url)) {
			parseAjaxParams(params);
			String gameIds = Utilities.urlDecode(mAjaxParams.get("gameIds"));
			if (!TextUtils.isEmpty(gameIds)) {
				StringBuffer installedString = new StringBuffer();
				Global.getContext().getPackageManager();
				
				// Each semicolon-separated id gets one status. The decimal digits of all statuses
				// are joined with no separator and put unquoted into the script, so statuses 1 and
				// 3 produce the argument 13.
				String[] gameIdArray = gameIds.split(";");
				for (String gameId : gameIdArray) {
					// The default when the service is unbound or the remote call fails.
					int downloadStatus = DBHelper.DOWNLOADREMOVE;
					int id = Integer.valueOf(gameId);
					try {
						// Until the service is bound, the game counts as not downloaded.
						if (mService != null) {
							downloadStatus = mService.getDownloadStatus(id);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					installedString.append(Integer.toString(downloadStatus));
				}
				
				final String jscript = String.format("javascript:wigame_response(\"%s\", %d, %s);",
						tag, 200, installedString.toString());
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mWebView.loadUrl(jscript);
					}
				});
				return;
			}
		} else {
			// Builds an alternating key/value array for CloudApi. For example, "a=1&b" gives [a,
			// 1, b, ""]: a key with no '=' gets an empty value, and values are URL-decoded. A
			// nocache=true pair clears ApiCache before the call goes out.
			int index = 0;
			String[] keyValues = null;
			String[] paramArray = null;
			
			if (!TextUtils.isEmpty(params)) {
				paramArray = params.split("&");
				keyValues = new String[paramArray.length * 2];
			}
			
			if (keyValues != null) {
				for (String p: paramArray) {
					String[] keyValue = p.split("=");
					keyValues[index++] = keyValue[0];
					if (keyValue.length == 1) {
						keyValues[index++] = "";
					} else {
						keyValues[index++] = Utilities.urlDecode(keyValue[1]);
					}

					if (keyValue.length == 2 && "nocache".equalsIgnoreCase(keyValue[0])
							&& "true".equalsIgnoreCase(keyValue[1])) {
						ApiCache.clearCache();
					}
				}
			}
			CloudApi.ajaxCall(url, method.toUpperCase(), tag, keyValues);

			// Only a "true" flag makes this tag hold back other responses in onCloudEvent.
			if ("true".equals(waitingUntilFinished)) {
				mPendingAjaxCalling.put(tag, tag);
			}
		}
	}

	/**
	 * Loads javascript:wigame_response('tag',status,'data') on the UI thread, with tag and data
	 * placed inside single quotes as given.
	 */
	private void wigame_response(String tag, int statusCode, String data) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				StringBuffer buf = new StringBuffer("javascript:wigame_response('");
				buf.append(tag)
						.append("',")
						.append(statusCode)
						.append(",'").append(data).append("')");
				mWebView.loadUrl(buf.toString());
			}
		});
	}

	/**
	 * Four-argument form for pages that never wait, equal to passing "false" to the full overload.
	 */
	public void ajax(String url, String method, String params, String tag) {
		if (url == null) {
			return;
		}
		
		ajax(url, method, params, tag, "false");
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Clears the map, then keeps only pieces with exactly one '='. For example, "a=1&b&c=x=y"
	 * keeps only a→1. Values stay encoded, and null or empty params leave the map empty.
	 */
	private Map<String, String> parseAjaxParams(String params) {
		mAjaxParams.clear();
	
		String[] paramArray = TextUtils.isEmpty(params) ? new String[0] : params.split("&");
		for (String s : paramArray) {
			String[] keyValue = s.split("=");
			if (keyValue.length == 2) {
				mAjaxParams.put(keyValue[0], keyValue[1]);
			}
		}

		return mAjaxParams;
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		// For EV_AJAX_EVENT, data2 is the call's tag and data is the response body.
		switch (e.id) {
		case CloudEvent.EV_AJAX_EVENT:
			if (!mDestroyed) {
				final StringBuffer buffer = new StringBuffer();
				buffer.append("javascript:wigame_response(")
						.append('\'').append((String) e.data2).append("',")
						.append(e.statusCode).append(',');

				String body = (String) e.data;
				
				// A successful body starting with '{' or '[' is inserted raw as a script literal.
				// Any other body, and every failed one, is URL-decoded, its single quotes are
				// escaped, and it is wrapped as a quoted string.
				if (!e.failed && (body.startsWith("{") || body.startsWith("["))) {
					buffer.append(body);
				} else {
					body = Utilities.urlDecode((String) e.data)
						.replace("'", "\\'");
					buffer.append('\'').append(body).append('\'');
				}
				buffer.append(")");

				mPendingAjaxCalling.remove(e.data2);
				if (mPendingAjaxCalling.isEmpty()) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mWebView.loadUrl(buffer.toString());
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Records each page start in mUrl, so ajax's host check always tests the page now loading.
	 */
	private final class WiGameClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mUrl = url;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

	private final class WiGameChromeClient extends WebChromeClient {
		final static int MAX_TITLE_SIZE = 6;// 最大标题长度

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}
}
