/*
 * Shows three buttons, each of which sends a fixed model name together with a float array to the
 * host activity. newInstance stores the array in the arguments bundle and onCreate reads it back
 * into exportedData. onAttach casts the host to OnModelSelectedListener, so the host activity must
 * implement it. Every click passes the same array, differing only in the name.
 */
package com.example.phonesensor.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.phonesensor.R;

public class ModelSelectionFragment extends Fragment {
    private float[] exportedData;
    private OnModelSelectedListener callback;

    public static ModelSelectionFragment newInstance(float[]data){
        ModelSelectionFragment fragment = new ModelSelectionFragment();
        Bundle args = new Bundle();
        args.putFloatArray("exported_data", data);
        fragment.setArguments(args);
        return fragment;
    }
    // 回调接口定义
    public interface OnModelSelectedListener {
        void onModelSelected(String modelName, float[] exportedData);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context here is the host; failing the check throws at attach time rather than later
        // at the cast or on the first click.
        if (!(context instanceof OnModelSelectedListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnModelSelectedListener");
        }
        callback = (OnModelSelectedListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are restored when the fragment is recreated, so the array comes back. A
        // fragment built without newInstance keeps exportedData null, and clicks then pass null to
        // the callback.
        if (getArguments() != null) {
            exportedData = getArguments().getFloatArray("exported_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 初始化视图
        View view = inflater.inflate(R.layout.fragment_model_selection, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化按钮点击监听
        Button btnPhosphate = view.findViewById(R.id.btn_phosphate);
        Button btnAmmoniaNitrogen = view.findViewById(R.id.btn_ammonia_nitrogen);
        Button btnPermanganate = view.findViewById(R.id.btn_permanganate);

        // 磷
        btnPhosphate.setOnClickListener(v ->
                callback.onModelSelected("磷", exportedData)
        );

        // 氨氮
        btnAmmoniaNitrogen.setOnClickListener(v ->
                callback.onModelSelected("氨氮", exportedData)
        );

        // 高锰酸盐
        btnPermanganate.setOnClickListener(v ->
                callback.onModelSelected("高锰酸盐", exportedData)
        );
    }
}
