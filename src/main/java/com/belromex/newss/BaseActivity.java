/*
 * An empty Activity subclass; BackActivity extends it without adding any members.
 */
package com.belromex.newss;

import android.app.Activity;

public class BaseActivity extends Activity {
}
