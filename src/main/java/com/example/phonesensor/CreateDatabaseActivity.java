/*
 * Lets the user set up a data-collection run before it starts. The user picks a sample count with
 * a slider, a data type with radio buttons, and builds a label list with add and remove buttons,
 * each confirmed in a dialog. The listeners write into shared fields: the count, the type string
 * and the label list that backs the list view. The start button checks those fields in a fixed
 * order. Only when all checks pass does it send them to CollectDataActivity in an Intent.
 */
package com.example.phonesensor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class CreateDatabaseActivity extends AppCompatActivity {
    private static final String TAG = "收集数据";
    private SeekBar seekBar_data_count;
    private TextView textView_number_of_CollectData;
    private EditText editText_label;
    private RadioGroup radioGroup_selectDataType;
    private Button btn_startCollectData, btn_remove_label, btn_add_label;
    private ListView listView_labels;


    /**
     * Backing list for the adapter. Every change to it is followed by notifyDataSetChanged so the
     * ListView shows the new contents.
     */
    private ArrayList<String> labelList;
    private ArrayAdapter<String> adapter;
    /**
     * Default type, sent as is if the user never checks a radio button.
     */
    private String CollectDataType = "透射谱";
    /**
     * Stays 0 until the slider first reports a change, so pressing start without touching the
     * slider hits the zero check.
     */
    private int count_of_collect_data ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_database);
        seekBar_data_count = findViewById(R.id.seekBar_data_count);

        textView_number_of_CollectData = findViewById(R.id.textView_number_of_CollectData);
        editText_label = findViewById(R.id.editText_label);
        radioGroup_selectDataType = findViewById(R.id.radioGroup_selectDataType);
        btn_startCollectData = findViewById(R.id.btn_startCollectData);
        btn_remove_label = findViewById(R.id.btn_remove_label);
        btn_add_label = findViewById(R.id.btn_add_label);
        listView_labels = findViewById(R.id.listView_labels);

        labelList = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labelList); /* 创建一个ArrayAdapter对象，用于将标签列表的数据绑定到ListView中*/
        listView_labels.setAdapter(adapter); /*将ArrayAdapter对象设置为ListView的数据源*/

        seekBar_data_count.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView_number_of_CollectData.setText("当前值:" + progress + "/" + "100");
                // Each slider change overwrites the count that the start button later checks.
                count_of_collect_data = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }); /* 设置SeekBar的滑动事件监听器*/

        radioGroup_selectDataType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's visible text becomes the data type, so the wording on the
                // button is what CollectDataActivity receives.
                RadioButton radioButton = group.findViewById(checkedId);
                CollectDataType = (String) radioButton.getText();
            }
        }); /* 设置RadioGroup的选中事件监听器*/

        /*当用户点击添加按钮时，显示一个警告框，询问用户是否确实要添加标签。如果用户点击确定，则将标签添加到标签列表中，并清空输入框。 */
        btn_add_label.setOnClickListener(v -> {
            String label = editText_label.getText().toString().trim();// 获取输入框中的文本，并去掉两端的空格
            // Because the text was trimmed, input of only spaces counts as empty and only shows
            // the toast.
            if (!label.isEmpty()) {
                // 显示警告窗口，询问是否确实要添加标签
                new AlertDialog.Builder(this)
                        .setMessage("确定要添加这个标签吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Nothing checks for duplicates, so confirming the same text twice
                            // adds two equal entries.
                            labelList.add(label);
                            adapter.notifyDataSetChanged();
                            editText_label.setText("");
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                // 显示错误提示
                Toast.makeText(this, "请输入一个标签", Toast.LENGTH_SHORT).show();
            }
        });


        btn_remove_label.setOnClickListener(v -> {
            // 检查标签列表是否为空
            if (!labelList.isEmpty()) {
                // 显示警告窗口，询问是否确实要移除最后一个标签
                new AlertDialog.Builder(this)
                        .setMessage("确定要删除最后一个标签吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Removes only the most recently added label; the empty check above
                            // stops this from running on an empty list.
                            labelList.remove(labelList.size() - 1);
                            adapter.notifyDataSetChanged();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                // 显示错误提示
                Toast.makeText(this, "没有标签可以删除", Toast.LENGTH_SHORT).show();
            }
        });


        btn_startCollectData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: an empty label list first, then a count of 0, then a
                // count below 30. For example, a count of 29 gives the "at least 30" toast, while
                // 30 reaches the Intent.
                if (labelList.isEmpty()) {
                    Toast.makeText(CreateDatabaseActivity.this, "标签列表不能为空", Toast.LENGTH_SHORT).show();
                } else if (count_of_collect_data == 0) {
                    Toast.makeText(CreateDatabaseActivity.this, "采集数据条数不能为0", Toast.LENGTH_SHORT).show();
                } else if (count_of_collect_data <= 29) {
                    Toast.makeText(CreateDatabaseActivity.this, "采集数据条数至少为30", Toast.LENGTH_SHORT).show();
                } else {
                    /*如果通过以上检查，将CollectDataType、count_of_collect_data和labelList的值打印出来。接着创建一个Intent对象，并将这些值存储在Intent中。然后，通过调用startActivity方法，将其他activity拉起来*/
                    Log.d(TAG, "onClick: 数据类型:" + CollectDataType + ",采集数目:" + count_of_collect_data + ",标签:" + labelList);
                    Log.d(TAG, "onClick: 设置完成,开始采集数据");

                    // 将需要传递的数据存储在Intent中
                    Intent intent = new Intent(CreateDatabaseActivity.this, CollectDataActivity.class);
                    // These extra keys ("CollectDataType", "count_of_collect_data", "LabelList")
                    // are the names the receiving activity must read them back by.
                    intent.putExtra("CollectDataType", CollectDataType);
                    intent.putExtra("count_of_collect_data", count_of_collect_data);
                    intent.putStringArrayListExtra("LabelList", labelList);
                    startActivity(intent);
                }
            }
        });
    }
}
