/*
 * First step of account deletion: it shows two prompt strings separated by a blank line, and Next
 * opens the reason screen.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

/**
 * 账户注销
 */
public class UserAccountDeleteWarningActivity extends SimpleBarRootActivity {

    TextView promptView;
    Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_warning);

        setTitle(R.string.yi_user_current_account_delete);
        setToolbarColor(getResources().getColor(R.color.windowBackground));

        promptView = (TextView) findViewById(R.id.tvDeletePrompt);
        nextButton = (Button) findViewById(R.id.btnNext);
        // The two prompts are joined with "\n\n" so that they appear as separate paragraphs in one
        // TextView.
        promptView.setText(getString(R.string.yi_user_current_account_delete_prompt1) + "\n\n" +
                getString(R.string.yi_user_current_account_delete_prompt2));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(UserAccountDeleteFeedbackActivity.class);
            }
        });
    }
}
