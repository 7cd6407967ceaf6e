/*
 * Shows the intro layout on the first launch and sets a preference flag, so later launches show a
 * loading layout, open MainActivity and close this screen.
 */
package com.dranenix.mobileloc.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;

public class IntroduceActivity extends AbsVidActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean joinedBefore = SysUtil.getBooleanPref("com.dranenix.extra.JOINED_BEFORE");
        if (!joinedBefore) {
        setContentView(R.layout.activity_introduce);
        // The flag is saved as soon as the intro appears, so the next launch skips the intro even
        // if the user leaves right away.
        SysUtil.savePref("com.dranenix.extra.JOINED_BEFORE", true);
        } else {
            setContentView(R.layout.introduce_loading);
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }
    }
}
