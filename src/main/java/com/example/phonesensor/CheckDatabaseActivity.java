/*
 * Shows the database-check screen by inflating its layout; it has no other behaviour.
 */
package com.example.phonesensor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CheckDatabaseActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_database);
    }
}
