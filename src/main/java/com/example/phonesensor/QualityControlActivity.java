/*
 * Screen that only inflates the quality-control layout, with no logic of its own.
 */
package com.example.phonesensor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class QualityControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality_control);


    }
}
