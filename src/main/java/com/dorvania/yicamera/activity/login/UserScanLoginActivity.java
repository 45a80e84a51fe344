/*
 * Confirms a scanned login token. The token comes from the "SCAN_RESULT" extra and, when the login
 * button is tapped, is sent for verification along with the current user's token, secret and user
 * name. Either kind of response closes the screen, and a failure toast is shown unless the JSON
 * code is 20000.
 */
package com.dorvania.yicamera.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.AccountManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

/**
 * 扫码登录确认页面
 */
public class UserScanLoginActivity extends SimpleBarRootActivity {
	private static final String TAG = "UserScanLoginActivity";

	/**
	 * Null if the extra was not supplied; it is passed on unchanged.
	 */
	String scanToken;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_scan_login);
		setTitle(R.string.scan_login_title);
		setNavigationIconResource(R.drawable.scan_login_close);
		scanToken = getIntent().getStringExtra("SCAN_RESULT");
		AntsLog.d(TAG, "scanToken=" + scanToken);
		loginButton = (Button) findViewById(R.id.btn_login);
		// The activity itself handles the click and dispatches on the view id in onClick.
		loginButton.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses progress dialogs on pause so that none stays up while the screen is not in
		// front.
		dismissProgressDialogs();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login:
				loginByScanToken(scanToken);
				break;
		}
	}
	
	public void loginByScanToken(String token) {
		// The same dialog id, 10086, is dismissed in both response callbacks.
		showProgressDialog(10086);

		UserInfo userInfo = AccountManager.getInstance().getUser();
		PlatformApi client = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
		client.verifyAuthToken(userInfo.getUserName(), token, new ApiResponseHandler() {

			@Override
			public void handleStringResult(int statusCode, String response) {
				// The flag check skips the dismiss when the dialog is already gone, for example
				// after onPause.
				if (progressDialogShown) {
					dismissProgressDialog(10086);
				}
				AntsLog.d(TAG, "onYiFailure response=" + response);
				getHelper().showToastRes(R.string.fail_to_login);
				finish();
			}

			@Override
			public void handleJsonResult(int statusCode, JSONObject response) {
				if (progressDialogShown) {
					dismissProgressDialog(10086);
				}
				AntsLog.d(TAG, "onYiSuccess response=" + response);
				int code = response.optInt("code", -1);
				// A missing code reads as -1 and shows the failure toast. The screen finishes on
				// every response.
				if (code != 20000) {
					getHelper().showToastRes(R.string.fail_to_login);
				}
				finish();
			}
		});

	}
}
