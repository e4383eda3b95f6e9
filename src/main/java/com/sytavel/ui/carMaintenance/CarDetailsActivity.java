package com.sytavel.ui.carMaintenance;

import com.sytavel.ui.BaseActivity;

public class CarDetailsActivity extends BaseActivity {
}
