/*
 * Stand-in for the Facebook SDK 3.x LoginButton: a button that reads "Log in with Facebook" and,
 * when clicked, opens the active Session with the read permissions it was given.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {
	private List<String> mReadPermissions = new ArrayList<String>();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
		setOnClickListener(this);
	}

	public void setReadPermissions(List<String> permissions) {
		mReadPermissions = permissions;
	}

	@Override
	public void onClick(View v) {
		Session session = Session.openActiveSession((Activity) getContext(), true, null);
		session.requestNewReadPermissions(new Session.NewPermissionsRequest((Activity) getContext(), mReadPermissions));
	}
}
