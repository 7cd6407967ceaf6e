/*
 * Shows a software screen whose two rows each open a fixed web page through an ACTION_VIEW intent,
 * leaving the choice of app to the system.
 */
package com.dranenix.mobileloc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;

public class UsSoftwareActivity extends AbsVidActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_us_software);
        initTitle();

        findViewById(R.id.net).setOnClickListener(this);
        findViewById(R.id.weibo).setOnClickListener(this);
    }

    private void initTitle() {
        ImageButton back = (ImageButton) findViewById(R.id.nav_left);
        back.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        TextView title = (TextView) findViewById(R.id.title);
        findViewById(R.id.nav_right).setVisibility(View.GONE);

        title.setText("软件");

        back.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // Both rows build a view intent for a fixed web address; startActivity throws
        // ActivityNotFoundException if no installed app can handle it.
        case R.id.weibo:
            Intent intentWeibo = new Intent();
            intentWeibo.setData(Uri.parse("http://weibo.com/1234567890"));
            intentWeibo.setAction(Intent.ACTION_VIEW);
            startActivity(intentWeibo);
            break;

        case R.id.net:
            Intent intentNet = new Intent();
            intentNet.setData(Uri.parse("http://vendor.example"));
            intentNet.setAction(Intent.ACTION_VIEW);
            startActivity(intentNet);
            break;
        // Goes through onBackPressed so any back handling in the superclasses applies.
        case R.id.nav_left:
            onBackPressed();
            break;
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
