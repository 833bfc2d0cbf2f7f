/*
 * Builds a screen of three buttons, each of which opens one activity: checking the database,
 * creating one, or training a model. onCreateView inflates fragment_more, looks the buttons up
 * into fields, and gives each a listener that logs and then starts the matching activity with no
 * extras. newInstance and onCreate carry two strings through the arguments Bundle.
 */
package com.example.phonesensor.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.phonesensor.CheckDatabaseActivity;
import com.example.phonesensor.CreateDatabaseActivity;
import com.example.phonesensor.R;
import com.example.phonesensor.TrainModelActivity;

public class moreFragment extends Fragment {

    private static final String TAG="PhoneSensor";
    private Button btn_CheckDatabase;
    private Button btn_CreateDatabase;
    private Button btn_TrainModel;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The strings go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment. onCreate reads them back under the same keys.
     */
    public static moreFragment newInstance(String param1, String param2) {
        moreFragment fragment = new moreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There are no arguments when the fragment is built with the plain constructor, and then
        // both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // The field types must match the view types declared in fragment_more, or the lookups
        // throw ClassCastException.
        btn_CheckDatabase = view.findViewById(R.id.btn_CheckDatabase);
        btn_CreateDatabase = view.findViewById(R.id.btn_CreateDatabase);
        btn_TrainModel = view.findViewById(R.id.btn_TrainModel);

        // All three listeners follow the same steps: two debug log lines, then an explicit Intent
        // to one activity.
        btn_CheckDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 查看数据库");
                Log.d(TAG, "onClick: 进入查看数据库");
                Intent intent = new Intent(getActivity(), CheckDatabaseActivity.class);
                startActivity(intent);
            }
        });

        btn_CreateDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 新建数据库");
                Log.d(TAG, "onClick: 进入新建数据库");
                Intent intent = new Intent(getActivity(), CreateDatabaseActivity.class);
                startActivity(intent);
            }
        });

        btn_TrainModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 训练模型");
                Log.d(TAG, "onClick: 进入训练模型");
                Intent intent = new Intent(getActivity(), TrainModelActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
