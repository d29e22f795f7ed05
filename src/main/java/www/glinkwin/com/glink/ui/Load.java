/*
 * A launch screen that shows a full-screen layout, runs CDefine.init, and after 50 ms opens
 * H5WebView with no transition and closes itself. The static loaded flag lets only the first
 * creation in a process do that hand-off; later creations finish at once. The other methods check
 * location providers and request ACCESS_FINE_LOCATION on API 23 and up.
 */
package www.glinkwin.com.glink.ui;

import CDefine.CDefine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import www.vscomm.net.hsnet.R;
import www.vscomm.net.webview.H5WebView;

public class Load extends Activity
{
	private static boolean loaded = false;
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_load);
		// This runs before the loaded check, so it happens on every creation, including ones that
		// then finish.
		CDefine.init();
		if(loaded)
		{
			finish();
			return;
		}
		loaded = true;

		final Handler handler = new Handler();
		{
			handler.postDelayed(new splashhandler(),50); // 跳转到H5WebView界面
		}
	}

	class splashhandler implements Runnable
	{
		public void run()
		{
			Intent intent = new Intent(Load.this, H5WebView.class);
			Load.this.startActivity(intent);
			Load.this.overridePendingTransition(0, 0);
			Load.this.finish();
		}
	}

	//动态权限申请
	private void initPermission()
	{

		// Both branches send the same request with code 1, whether or not a rationale should be
		// shown.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED)
			{
				//判断是否需要 向用户解释，为什么要申请该权限
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
				{
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
					Log.e("info:", "-----get--Permissions--success--1-");
				}
				else
				{
					Log.e("info:", "-----get--Permissions--success--2-");

					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
				}

			}
		}
	}

	//判断手机定位服务是否开启
	public boolean isLocationEnabled()
	{
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked. When it is off, the user gets a toast and the location
		// settings screen, opened with request code 200. The method returns true either way.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			//检查定位权限
			ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		else
		{
			//提示用户开启定位
			Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 200);
		}
		return true;
	}
	/***
	 * return true if locating service(GPS or Network) is avaliable; false otherwise
	 */
	public static boolean isLocationEnable(Activity activity)
	{
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gpsEnabled || networkEnabled;
	}


	private void dealPushResponse(Intent intent)
	{
		// A null intent does nothing. Any other opens H5WebView with a fresh intent, so the
		// incoming extras are not passed on.
		if(intent != null)
		{
			Intent newIntent = new Intent(this, H5WebView.class);
			startActivity(newIntent);

		}

	}


}
