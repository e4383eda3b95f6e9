package com.sytavel.ui.splash;

import com.sytavel.ui.BaseActivity;

public class SplashActivity extends BaseActivity {
}
