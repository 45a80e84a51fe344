/*
 * Result screen shown after a password change, with up to three optional lines passed as the
 * intent extras "text1" to "text3". The return button, the toolbar navigation icon and the back
 * key all lead to returnToLogin, which logs out and restarts the task at the international login
 * screen.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.base.UserManager;

public class ChangePasswordOKActivity extends SimpleBarRootActivity {
	
	private TextView resultText1,resultText2, resultText3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_result);
        setBarColor(R.color.white);
		Intent intent = getIntent();
		String text1 = intent.getStringExtra("text1");
		String text2 = intent.getStringExtra("text2");
		String text3 = intent.getStringExtra("text3");
		
		resultText1 = (TextView)findViewById(R.id.text1);
		resultText2 = (TextView)findViewById(R.id.text2);
		resultText3 = (TextView)findViewById(R.id.text3);
		// Each text view is shown only when its extra is present; an absent extra leaves the
		// layout's default visibility.
		if (text1 != null){
			resultText1.setText(text1);
			resultText1.setVisibility(View.VISIBLE);
		}
		if (text2 != null){
			resultText2.setText(text2);
			resultText2.setVisibility(View.VISIBLE);
		}
		if (text3 != null){
			resultText3.setText(text3);
			resultText3.setVisibility(View.VISIBLE);
		}
		
		findView(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnToLogin();
			}
		});
	}
	
	/**
	 * CLEAR_TASK together with NEW_TASK drops the whole back stack, so after logout the user
	 * cannot navigate back into signed-in screens.
	 */
	private void returnToLogin(){
		UserManager.getInstance().logout(getApplicationContext());
		Intent intent1= new Intent(this, LoginPlatformInternationalActivity.class);
		intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
		   | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent1);
		this.finish();
	}

	@Override
	public void onNavigationIconClick(View v) {
		super.onNavigationIconClick(v);
		returnToLogin();
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity first, and returnToLogin still starts the login screen
		// afterwards.
		super.onBackPressed();
		returnToLogin();
	}
}
