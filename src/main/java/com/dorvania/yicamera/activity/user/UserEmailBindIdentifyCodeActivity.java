/*
 * Second step of binding an email. The user types the verification code sent to the address chosen
 * on the previous screen, and the address and code go to the platform API to commit the change. On
 * success the cached user's email is updated from the response, and RESULT_OK is returned so the
 * calling screen can close too. Save is enabled only while the code field holds text, and errors
 * appear on the code field or as a general message.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserEmailBindIdentifyCodeActivity extends SimpleBarRootActivity implements EdittextLayout.EyeClickListener{

    private EdittextLayout codeLayout;

    private Button saveButton;

    /**
     * Holds the address from the LOGIN_EMAIL extra; it stays null when the starting intent carries
     * no such extra.
     */
    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_bind_identify_code);
        setTitle(getString(R.string.user_email_bind));
        Intent intent=getIntent();
        if(intent!=null){
            email=intent.getStringExtra("LOGIN_EMAIL");
        }
        AntsLog.d("UserEmailBindIdentifyCodeActivity","email="+email);
        codeLayout=(EdittextLayout)findViewById(R.id.etEmailCode);
        codeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});

        saveButton=(Button)findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        // Save stays disabled until codeWatcher sees text. Unlike the previous screen, its
        // background is never swapped here.
        saveButton.setEnabled(false);
        codeLayout.getEdittext().addTextChangedListener(codeWatcher);
    }

    private TextWatcher codeWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String code=codeLayout.getEdittext().getText().toString();
            if(TextUtils.isEmpty(code)){
                saveButton.setEnabled(false);

            }else{
                saveButton.setEnabled(true);
            }
        }
    };

    @Override
    public void onEyeClick() {

    }

    /**
     * There is no local format check, so any text that enabled Save reaches the server, even text
     * that trims to empty.
     */
    private void submit(){
        String code=codeLayout.getEdittext().getText().toString().trim();
        requestEmailModify(email,code);

    }

    private void requestEmailModify(String email, String code) {
        showLoading();
        // The same cached user supplies the signing tokens and the user name for the request.
        final UserInfo user = UserManager.getInstance().getUser();
        PlatformApi api = new PlatformApi(user.getToken(), user.getTokenSecret());
        api.setSecurityProp(user.getUserName(), email, code, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int requestCode, JSONObject response) {
                AntsLog.d("UserEmailBindIdentifyCodeActivity", "doModifyUserEmail onYiSuccess response=" + response);
                dismissLoading();
                // A missing code becomes -1 and lands in the unknown-error branch. 40111 marks the
                // entered code as wrong, and 50107 reports the address as already bound.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    JSONObject data=response.optJSONObject("data");
                    // The new address comes from the response's data.email, not from the value
                    // sent, so the cached user matches what the server returned.
                    UserManager.getInstance().getUser().setEmail(data.optString("email"));
                    Intent intent = new Intent();
                    // The caller started this screen with request code 6006, and this RESULT_OK is
                    // what makes it finish as well.
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (code == 50107) {
                    getHelper().showMessageResource(R.string.yi_user_error_email_binded);
                } else if (code == 40111) {
                    codeLayout.showError(getString(R.string.yi_user_error_code));
                } else {
                    //其他未知错误
                    getHelper().showMessage(getString(R.string.yi_user_error_unknown));
                }
            }

            @Override
            public void handleStringResult(int requestCode, String response) {
                // A failed or non-JSON response shows the generic error and keeps the screen open
                // for another attempt.
                dismissLoading();
                getHelper().showMessage(getString(R.string.yi_user_error_unknown));
                AntsLog.d("UserEmailBindIdentifyCodeActivity", "doModifyUserEmail onYiSuccess onYiFailure=" + response);
            }
        });
    }


}
