/*
 * Screen that only inflates activity_train_model; nothing else is wired to it.
 */
package com.example.phonesensor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

//模型训练界面
public class TrainModelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_model);
    }
}
