/*
 * An empty activity that inherits everything from BaseActivity and adds nothing of its own.
 */
package com.belromex.newss;

public class BackActivity extends BaseActivity {
}
