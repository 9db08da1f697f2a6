/*
 * Dialog with the given theme whose content is a view the caller has already built.
 */
package com.belromex.newss.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 显示给定布局的对话框
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, View view, int theme) {
		super(context, theme);
		setContentView(view);
	}
}
