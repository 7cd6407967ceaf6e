package com.dranenix.mobileloc.abs;

import com.dranenix.mobileloc.ui.sliding.BaseSlidingFragmentActivity;

/**
 * Base of the app's screens that carry the side menu (the main screen). Like AbsVidActivity, it is
 * one of the activities that exitAll() closes.
 */
public abstract class VidBaseSlidingFragmentActivity extends BaseSlidingFragmentActivity {
}
