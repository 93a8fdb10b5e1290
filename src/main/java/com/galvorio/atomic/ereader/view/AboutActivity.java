/*
 * A screen that adds nothing to BaseActivity but showing the about layout.
 */
package com.galvorio.atomic.ereader.view;

import android.os.Bundle;

import com.galvorio.atomic.ereader.R;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
