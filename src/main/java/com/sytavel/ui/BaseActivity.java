package com.sytavel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sytavel.ui.splash.SplashActivity;
import com.sytavel.webservice.DataContext;

/**
 * Base activity for all activities
 */
public class BaseActivity extends AppCompatActivity
{
	// view containing a progress bar (progressbar defined in activity layout)
	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// restart from the splash activity when the data context is not set
		if (DataContext.getContext() == null)
		{
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	/**
	 * Must be called before showProgress, which uses progressView without a null check.
	 */
	protected void setProgressView(View progressView)
	{
		this.progressView = progressView;
	}

	/**
	 * Shows or hides the progress UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			// Made visible before fading so a fade-in can be seen; on fade-out it becomes GONE
			// only once the animation ends.
			progressView.setVisibility(View.VISIBLE);
			progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else 
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Any failure, such as no focused view when getCurrentFocus returns null, is only logged.
	 */
	public void hideKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e)
		{
			Log.d("exception", e.toString());
		}
	}

}
