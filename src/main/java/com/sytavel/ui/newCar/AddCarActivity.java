package com.sytavel.ui.newCar;

import com.sytavel.ui.BaseActivity;

public class AddCarActivity extends BaseActivity {
}
