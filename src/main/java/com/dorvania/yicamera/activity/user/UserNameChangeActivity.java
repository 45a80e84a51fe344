/*
 * Lets the signed-in user edit their nickname and save it through the platform API. onCreate caps
 * the field length and wires the save button and a text watcher. It then prefills the field from
 * UserManager's current user, and because the watcher is already attached, a non-empty prefill
 * enables the button. On save, the trimmed text is checked and sent through
 * PlatformApi.updateUserProp with the user's token pair. On success, the new nickname goes back to
 * the caller as the "nickname" extra with RESULT_OK, and the screen closes.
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

import org.json.JSONObject;

public class UserNameChangeActivity extends SimpleBarRootActivity {
    private Button saveButton;
    private EdittextLayout nicknameLayout;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_change_name);
        setTitle(getString(R.string.yi_user_nickname_hint));

        nicknameLayout = (EdittextLayout) findViewById(R.id.tvNickname);
        nicknameLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                getResources().getInteger(R.integer.nickname_max_length))});
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNickname();
            }
        });
        // Starts disabled; the watcher added next enables it as soon as setText below puts in a
        // non-empty nickname.
        saveButton.setEnabled(false);
        nicknameLayout.getEdittext().addTextChangedListener(textWatcher);
        UserInfo userInfo = UserManager.getInstance().getUser();
        nicknameLayout.getEdittext().setText(userInfo.getNickname());
        // Puts the cursor after the prefilled text, as the length filter kept it.
        nicknameLayout.getEdittext().setSelection(nicknameLayout.getEdittext().getText().length());
    }

    private void submitNickname() {
        // Trimming makes a spaces-only entry count as empty, so it shows the inline error without
        // a server call; the trimmed value is also what gets sent and returned.
        final String nickname = nicknameLayout.getEdittext().getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            nicknameLayout.showError(getString(R.string.yi_user_error_nickname_input));
        } else {
            showLoading();
            UserInfo userInfo = UserManager.getInstance().getUser();
            PlatformApi platformApi = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
            // Only the nickname argument is filled here; the two following arguments are passed as
            // null.
            platformApi.updateUserProp(userInfo.getUserName(), nickname, null, null, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int taskId, JSONObject resultJson) {
                    // A reply without "code" falls back to -1, which takes the failure toast
                    // branch.
                    int code = resultJson.optInt("code", -1);
                    dismissLoading();
                    // 20000 means the server accepted the change
                    if (code == 20000) {
                        getHelper().showToast(getString(R.string.yi_user_save_ok));
                        Intent intent = new Intent();
                        // The caller receives the trimmed nickname, captured as a final local so
                        // this callback can read it.
                        intent.putExtra("nickname", nickname);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        getHelper().showToast(getString(R.string.yi_user_save_fail));
                    }
                }

                @Override
                public void handleStringResult(int taskId, String result) {
                    // Any non-JSON reply is treated as a failed save, whatever its content.
                    dismissLoading();
                    getHelper().showToast(getString(R.string.yi_user_save_fail));
                }
            });
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the untrimmed text, so spaces alone enable the button; submitNickname then
            // rejects that case after trimming.
            String nickname = nicknameLayout.getEdittext().getText().toString();
            if (TextUtils.isEmpty(nickname)) {
                saveButton.setEnabled(false);
                saveButton.setBackgroundResource(R.drawable.btn_reset_passwd);
            } else {
                saveButton.setEnabled(true);
                saveButton.setBackgroundResource(R.drawable.shape_radius50_stroke_blue);
            }
        }
    };
}
