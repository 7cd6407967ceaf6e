/*
 * Shows the log-in or register choice screen. Back closes this screen, and the other two buttons
 * start LoginActivity or RegisterActivity on top of it, leaving this screen beneath them.
 */
package com.dranenix.mobileloc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;

/**
 * 登录、注册: the entry for a user who is not logged in; it leads to LoginActivity or RegisterActivity.
 */
public class LogRegActivity extends AbsVidActivity implements OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_reg);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the three views wired in onCreate report here, and any other id does nothing.
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.login:
            startActivity(new Intent(this, LoginActivity.class));
            break;
        case R.id.register:
            startActivity(new Intent(this, RegisterActivity.class));
            break;
        }
    }
}
