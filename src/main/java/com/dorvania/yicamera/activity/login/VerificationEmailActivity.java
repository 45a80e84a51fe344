/*
 * Shows the address a verification email was sent to and lets the user resend it or open a help
 * page. The email, nickname and password all come from the launching intent. A resend calls the
 * platform API with no token, and on a 20000 code it hides the help layout and shows the help
 * link.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ApiResponseHandler;

import org.json.JSONObject;

/**
 * 邮箱验证页面
 */
public class VerificationEmailActivity extends SimpleBarRootActivity {

	private String userEmail;
	private TextView emailText, resendText, cannotReceiveText;
	private LinearLayout cannotReceiveLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CameraConnectionTheme);
		super.onCreate(savedInstanceState);
		setNavigationIconResource(R.drawable.ic_camera_connection_back);
		setContentView(R.layout.activity_verification_email);

		// Only this extra is kept in a field; the nickname and password are read from the intent
		// again on each resend.
		userEmail = getIntent().getStringExtra("USER_EMAIL");

		emailText = (TextView) findView(R.id.tvEmail);
		resendText = (TextView) findView(R.id.tvResend);
		cannotReceiveText = (TextView) findView(R.id.tvCanNotReceiveEmail);
		cannotReceiveLayout = (LinearLayout) findView(R.id.llCanNotReceiveEmail);

		resendText.setOnClickListener(this);
		cannotReceiveText.setOnClickListener(this);

		// Without USER_EMAIL the text keeps its layout default, and a resend then sends a null
		// email.
		if (userEmail != null) {
			// The email is trimmed before being inserted into the format string.
			String emailMsg = String.format(getString(R.string.yi_user_register_success2), userEmail.trim());
			emailText.setText(emailMsg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvResend:
			resendVerifyEmail();
			break;
		case R.id.tvCanNotReceiveEmail:
			// Opens a help page in Chinese or English depending on the region, with an empty
			// title.
			if (RegionHelper.isChina())
				WebViewActivity.launch(this, "", "http://faq.vendor.example/result/nomail?lang=cn");
			else
				WebViewActivity.launch(this, "", "http://faq.vendor.example/result/nomail?lang=en");
			break;
		}
	}

	/**
	 * 再发一封.
	 */
	private void resendVerifyEmail() {
		Intent intent = getIntent();
		String nickname = intent.getStringExtra("USER_NICKNAME");
		String password = intent.getStringExtra("USER_PASSWORD");
		// The resend link is hidden before the request and is not shown again here, so it works
		// only once per screen.
		resendText.setVisibility(View.GONE);
		PlatformApi accountClient = new PlatformApi(null, null);
		accountClient.resendActivationCode(nickname, userEmail, password, new ApiResponseHandler() {

			@Override
			public void handleStringResult(int statusCode, String response) {
				// A string result only shows a generic toast; the resend link stays hidden.
				getHelper().showToast(getString(R.string.yi_user_error_unknown));
			}

			@Override
			public void handleJsonResult(int statusCode, JSONObject response) {
				// A missing code reads as -1, and any code other than 20000 leaves the views
				// unchanged.
				int code = response.optInt("code", -1);
				if (code == 20000) {
					cannotReceiveLayout.setVisibility(View.GONE);
					cannotReceiveText.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
