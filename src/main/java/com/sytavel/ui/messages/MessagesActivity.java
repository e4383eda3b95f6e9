package com.sytavel.ui.messages;

import com.sytavel.ui.BaseActivity;

public class MessagesActivity extends BaseActivity {
}
