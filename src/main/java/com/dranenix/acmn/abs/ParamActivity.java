package com.dranenix.acmn.abs;

/**
 * Base of the activities that are started with their parameters in the intent extras.
 */
public abstract class ParamActivity extends AbsBaseActivity {
}
