package com.veltavo.android.user;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that open user profiles: a profile closed with a deactivation request
 * (request code 42) deactivates the account here.
 */
public class UserBaseActivity extends AppCompatActivity {
    private AccountDeactivator accountDeactivator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountDeactivator = new AccountDeactivator(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        accountDeactivator.onActivityResult(requestCode, resultCode, data);
    }
}
