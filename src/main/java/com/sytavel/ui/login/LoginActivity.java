package com.sytavel.ui.login;

import com.sytavel.ui.BaseActivity;

public class LoginActivity extends BaseActivity {
}
