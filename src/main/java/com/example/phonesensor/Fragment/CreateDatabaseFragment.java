/*
 * Builds the settings screen for a data-collection run. A seek bar sets the sample count, a radio
 * group sets the data type, and add/remove buttons edit a label list shown through an ArrayAdapter
 * backed by that same list. onCreateView binds the views and creates the list and adapter, then
 * calls setupListeners. That order is needed because every listener uses those fields. The start
 * button requires at least one label and a nonzero count, then passes type, count and labels as
 * extras to CollectDataActivity.
 */
package com.example.phonesensor.Fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.phonesensor.CollectDataActivity;
import com.example.phonesensor.R;

import java.util.ArrayList;

public class CreateDatabaseFragment extends Fragment {
    private static final String TAG = "收集数据";
    private SeekBar seekBar_data_count;
    private TextView textView_number_of_CollectData;
    private EditText editText_label;
    private RadioGroup radioGroup_selectDataType;
    private Button btn_startCollectData,btn_remove_label,btn_add_label;
    private ListView listView_labels;
    private ArrayList<String> labelList;
    private ArrayAdapter<String> adapter;
    /**
     * Default type string, sent as is if the user never changes the radio group selection, since
     * only onCheckedChanged overwrites it.
     */
    private String CollectDataType="透射谱";
    /**
     * Written only from onProgressChanged, which does not fire for the bar's initial progress, so
     * it stays 0 until the user moves the bar.
     */
    private int count_of_collect_data;
    public CreateDatabaseFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_database, container, false);
        //初始化组件
        seekBar_data_count = view.findViewById(R.id.seekBar_data_count);
        textView_number_of_CollectData = view.findViewById(R.id.textView_number_of_CollectData);
        editText_label = view.findViewById(R.id.editText_label);
        radioGroup_selectDataType = view.findViewById(R.id.radioGroup_selectDataType);
        btn_startCollectData = view.findViewById(R.id.btn_startCollectData);
        btn_remove_label=view.findViewById(R.id.btn_remove_label);
        btn_add_label=view.findViewById(R.id.btn_add_label);
        listView_labels=view.findViewById(R.id.listView_labels);
        labelList=new ArrayList<>();
        // The adapter wraps labelList itself, so edits to the list followed by
        // notifyDataSetChanged refresh the ListView; assigning a new list object to labelList
        // would leave the adapter showing the old one.
        adapter=new ArrayAdapter<>(requireContext(),android.R.layout.simple_list_item_1,labelList);
        listView_labels.setAdapter(adapter);
        TextView tv_tutorial=view.findViewById(R.id.tv_3);
        tv_tutorial.setOnClickListener(v -> showTutorialDialog());
        //监听设置
        setupListeners();
        return view;
    }
    /**
     * Builds the dialog body in code, appending for each of three steps a heading TextView and
     * then an ImageView, so the display order follows the addView order. Only the first step's
     * views get text size, padding, scale type and margins; the rest use default settings.
     */
    private void showTutorialDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("光谱测试教程");

        // 加载教程对话框XML布局
        View tutorialView = LayoutInflater.from(requireContext()).inflate(R.layout.tutorial_dialog_3, null);
        LinearLayout container = tutorialView.findViewById(R.id.containerTutorial);

        // 添加第一步骤文本和图片
        TextView stepText1 = new TextView(requireContext());
        stepText1.setText("步骤一：");
        stepText1.setTextSize(16);
        stepText1.setPadding(0, 8, 0, 8);
        container.addView(stepText1);

        ImageView stepImage1 = new ImageView(requireContext());
        stepImage1.setImageResource(R.drawable.step31); // 使用步骤1的图片
        stepImage1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stepImage1.setAdjustViewBounds(true);
        // MATCH_PARENT width with WRAP_CONTENT height, together with setAdjustViewBounds, lets the
        // image height follow its aspect ratio at full width.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageParams.setMargins(0, 8, 0, 16);
        stepImage1.setLayoutParams(imageParams);
        container.addView(stepImage1);
        TextView stepText2 = new TextView(requireContext());
        stepText2.setText("步骤二：");
        container.addView(stepText2);

        ImageView stepImage2 = new ImageView(requireContext());
        stepImage2.setImageResource(R.drawable.step32); // 使用步骤2的图片
        container.addView(stepImage2);
        TextView stepText3 = new TextView(requireContext());
        stepText3.setText("步骤三：");
        container.addView(stepText3);

        ImageView stepImage3 = new ImageView(requireContext());
        stepImage3.setImageResource(R.drawable.step33); // 使用步骤3的图片
        container.addView(stepImage3);

        builder.setView(tutorialView);
        builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Registers all handlers; each reads or writes fields assigned in onCreateView, so this must
     * run after those lookups.
     */
    private void setupListeners(){
        // 为seekBar添加轨迹监听器
        seekBar_data_count.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度改变时更新TextView
                textView_number_of_CollectData.setText("当前值:"+progress+"/100");
                // Example: dragging to 37 shows "当前值:37/100" and sets the count to 37; the "/100"
                // is fixed text, not read from the bar's maximum.
                count_of_collect_data=progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 为RadioGroup添加选中监听器
        radioGroup_selectDataType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取选中的RadioButton并将其文本记为数据类型
                RadioButton radioButton = group.findViewById(checkedId);
                // The checked button's visible text becomes the type string sent to
                // CollectDataActivity, so changing a button's text in the layout changes the value
                // passed on.
                CollectDataType=radioButton.getText().toString();
            }
        });
        //添加标签
        btn_add_label.setOnClickListener(v -> {
            // Trimmed, so "  A1 " is stored as "A1" and whitespace-only input counts as empty and
            // shows the toast. Duplicates are not checked, so the same label can be added twice.
            String label=editText_label.getText().toString().trim();
            if(!label.isEmpty()){
                // The label is captured when the button is clicked, so confirming adds that text
                // even if the field was edited while the dialog was open.
                new AlertDialog.Builder(requireContext())
                        .setMessage("确定要添加这个标签吗？")
                        .setPositiveButton("确定",(dialog, which) ->{
                            labelList.add(label);
                            adapter.notifyDataSetChanged();
                            editText_label.setText("");
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }else{
                //输入框有空,提示用户
                Toast.makeText(requireContext(),"请输入一个标签",Toast.LENGTH_SHORT).show();
            }
        });
        //删除标签
        btn_remove_label.setOnClickListener(v -> {
            // The emptiness check happens at click time; confirming removes the last item, e.g.
            // [a, b, c] becomes [a, b].
            if(!labelList.isEmpty()){
                new AlertDialog.Builder(requireContext())
                        .setMessage("确定要删除最后一个标签吗？")
                        .setPositiveButton("确定",(dialog, which) ->{
                            labelList.remove(labelList.size()-1);
                            adapter.notifyDataSetChanged();
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }else{
                //没有标签,提示用户
                Toast.makeText(requireContext(),"没有标签可以删除",Toast.LENGTH_SHORT).show();
            }
        });
        //启动数据收集Activity
        btn_startCollectData.setOnClickListener(v -> {
            // Checks run in order, empty label list first, then zero count; each failure shows a
            // toast and returns without starting the activity.
            if (labelList.isEmpty()){
                Toast.makeText(requireContext(),"标签列表不能为空",Toast.LENGTH_SHORT).show();
                return;
            }
            if(count_of_collect_data==0){
                Toast.makeText(requireContext(),"采集数据条数不能为0",Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "onClick: "+"数据类型:"+CollectDataType+",采集数目:"+count_of_collect_data+",标签:"+labelList);
            Log.d(TAG, "onClick: "+"设置完成,开始采集数据");
            Intent intent = new Intent(requireActivity(), CollectDataActivity.class);
            // These extra keys, "CollectDataType", "count_of_collect_data" and "LabelList", are
            // the names the receiving activity has to read.
            intent.putExtra("CollectDataType",CollectDataType);
            intent.putExtra("count_of_collect_data",count_of_collect_data);
            // putStringArrayListExtra needs an ArrayList<String>, which is why labelList is
            // declared as ArrayList rather than List.
            intent.putStringArrayListExtra("LabelList",labelList);
            startActivity(intent);
        });
    }

}
