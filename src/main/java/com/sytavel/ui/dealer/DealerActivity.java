package com.sytavel.ui.dealer;

import com.sytavel.ui.BaseActivity;

public class DealerActivity extends BaseActivity {
}
