/*
 * Takes a spectrum from the launching intent, lets the user pick one of two correction models, and
 * posts the matching slice of the spectrum as JSON to a model server. It then shows the predicted
 * value. Each button click hides the choice controls, shows a waiting message and starts
 * SendDataToServerTask. The task's background step sends the request with retries and parses the
 * reply, and onPostExecute writes the text to the result view on the UI thread. The model name
 * selects both the crop range in cropData and the endpoint in getRightUrl. A result with request
 * code 2 is passed on to this activity's caller.
 */
package com.example.phonesensor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewTestModelSelectActivity extends AppCompatActivity {
    private static final String TAG ="智能识别" ;
    private TextView textview_selecte,textview_showResult,textview_Result;
    private Button btn_NewTest_phosphate,btn_NewTest_ammonia_nitrogen,btn_NewTest_permanganate;
    private float[] spectrumData;
    /**
     * Holds the value received in onActivityResult so it can be forwarded to this activity's own
     * caller.
     */
    private int sharedVariable=0;
    private String model,modelResponse;
    private String ResultSource ="新测试";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_test_model_select);

        //禁止底部导航标识
        BottomNavigationView navigationView = findViewById(R.id.nav_bottom);
        // 使用一个循环，将所有菜单项设置为不可用
        Menu menu = navigationView.getMenu();
        // Every item is disabled, so the bar is visible but cannot be used to navigate away from
        // this screen.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(false);
        }

        // 获取传递过来的Intent
        Intent intent =getIntent();
        //获取光谱数据，是最原始的数据
        spectrumData = intent.getFloatArrayExtra("exported_data");



        btn_NewTest_phosphate =findViewById(R.id.btn_NewTest_phosphate);
        btn_NewTest_ammonia_nitrogen =findViewById(R.id.btn_NewTest_ammonia_nitrogen);
        textview_showResult=findViewById(R.id.textview_showResult);
        textview_selecte=findViewById(R.id.textview_selecte);
        textview_Result=findViewById(R.id.textview_Result);

        //设置总磷按钮点击事件
        btn_NewTest_phosphate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //将model确定为总磷
                model="总磷";
                // 隐藏按钮
                btn_NewTest_phosphate.setVisibility(View.GONE);
                btn_NewTest_ammonia_nitrogen.setVisibility(View.GONE);

                // 隐藏 "请选择数据校正模型" 的文本
                textview_selecte.setVisibility(View.GONE);
                // 显示 "检测结果" 文本
                textview_showResult.setVisibility(View.VISIBLE);
                textview_Result.setVisibility(View.VISIBLE);
                textview_Result.setText("请等待...");

                //裁剪数据，裁剪对应的数据长度
                float[] processedData = cropData(model,spectrumData);
                Log.d("数据长度", String.valueOf(processedData.length));

                // 由于sendDataToServer是一个耗时的方法，直接在UI线程调用会阻塞UI更新。
                // 使用AsyncTask或类似机制在后台线程执行耗时操作，并在完成后更新UI
                new SendDataToServerTask().execute(model,processedData);
            }
        });

        //设置氨氮按钮点击事件
        btn_NewTest_ammonia_nitrogen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //将model确定为氨氮
                model="氨氮";
                // 隐藏按钮
                btn_NewTest_phosphate.setVisibility(View.GONE);
                btn_NewTest_ammonia_nitrogen.setVisibility(View.GONE);
                // 隐藏 "请选择数据校正模型" 的文本
                textview_selecte.setVisibility(View.GONE);
                // 显示 "检测结果" 文本
                textview_showResult.setVisibility(View.VISIBLE);
                textview_Result.setVisibility(View.VISIBLE);
                textview_Result.setText("请等待...");

                //裁剪数据
                float[] processedData = cropData(model,spectrumData);

                // 使用AsyncTask或类似机制在后台线程执行耗时操作，并在完成后更新UI
                new SendDataToServerTask().execute(model,processedData);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2 that carries data is forwarded. The extra
        // defaults to 0 when absent, and the activity then finishes, so control returns to its own
        // caller.
        if(requestCode==2 &&resultCode==RESULT_OK&& data!=null) {
            sharedVariable=data.getIntExtra("sharedVariable",0);
            Intent resultDataIntent = new Intent();
            resultDataIntent.putExtra("sharedVariable",sharedVariable);
            setResult(RESULT_OK, resultDataIntent);
            finish();
        }

    }

    //根据model裁剪出对应区间的光谱数据
    private float[] cropData(String model, float[] spectrumData) {
        // An unrecognised model keeps this empty array.
        float[] processedData = new float[0];

        if (Objects.equals(model, "总磷")) {
            processedData = new float[300];

            // Both copies start at index 350, so the spectrum needs at least 650 values for this
            // model and 600 for the next. A 1080-value file fits both, while a shorter array makes
            // System.arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(spectrumData, 350, processedData, 0, processedData.length);
        }

        if (Objects.equals(model, "氨氮")) {
            processedData = new float[250];

            System.arraycopy(spectrumData, 350, processedData, 0, processedData.length);

        }

        if (Objects.equals(model, "高锰酸盐")) {
            processedData = new float[-100];

            System.arraycopy(spectrumData, 350, processedData, 0, processedData.length);
        }

        return processedData;
    }

    private URL getRightUrl(String model) throws MalformedURLException {
        // A model name that matches none of the three checks returns null.
        URL url = null;
        if ( Objects.equals(model, "总磷")) {
            Log.e(TAG, "总磷");
            url = new URL("http://203.0.113.10:6000/lin");
        }
        if (Objects.equals(model, "氨氮")) {
            url = new URL("http://203.0.113.10:6000/andan");
        }
        if( Objects.equals(model, "高锰酸盐")){
            url = new URL("http://203.0.113.20:5000/spa/gmsy");
        }
        // 系统属性 phonesensor.model.host 可把请求指向本机的模型服务器
        String host = System.getProperty("phonesensor.model.host");
        // Rebuilding the URL keeps the protocol, port and path of the chosen endpoint and swaps
        // only the host. With no property set, or no matching model, the URL is returned
        // unchanged.
        return url == null || host == null ? url : new URL(url.getProtocol(), host, url.getPort(), url.getFile());
    }

    //新建一个异步任务类
    private class SendDataToServerTask extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            String model = (String) params[0];
            float[] data = (float[]) params[1];
            // Runs off the UI thread, so the blocking network calls and retries in
            // sendDataToServer do not freeze the screen.
            return sendDataToServer(model, data);
        }

        @Override
        protected void onPostExecute(String result) {
            // Example: "0.123" is shown as "0.123mg/L", while "Error: 500" is shown as is.
            Log.d(TAG, "result:" + result);

            // onPostExecute runs on the UI thread, so the TextView can be updated here. Error and
            // parse messages are shown without the unit.
            textview_Result.setText(result.matches("-?\\d+\\.\\d+") ? result + "mg/L" : result);
        }

        // Parsing function for the server response
        private String parseServerResponse(String response) {
            try {
                // Takes the first '[' and the first ']' in the reply, so only the first bracketed
                // group is read.
                int startIndex = response.indexOf('[');
                int endIndex = response.indexOf(']');
                if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                    String resultStr = response.substring(startIndex + 1, endIndex).trim();
                    // Strips every character that cannot be part of a number, such as quotes and
                    // spaces. A reply {"prediction": [ 0.12345 ]} gives "0.12345", which is
                    // formatted as "0.123". A group like [1.5, 2.5] collapses to "1.52.5", which
                    // does not parse and yields the parse-error text.
                    resultStr = resultStr.replaceAll("[^0-9.eE+-]", "");
                    double result = Double.parseDouble(resultStr);
                    // Locale.US keeps the decimal separator a '.', which the pattern in
                    // onPostExecute requires before it appends the unit.
                    return String.format(Locale.US, "%.3f", result);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Reached when a bracket is missing or the brackets are out of order, or when the
            // number fails to parse.
            return "解析错误";
        }


        // Send data to the server
        private String sendDataToServer(String model, float[] data) {
            int maxRetries = 3; // 最大重试次数
            // Only an exception leads to another attempt; any reply with a status code returns on
            // the first pass.
            for (int retry = 0; retry < maxRetries; retry++) {
                try {
                    URL url = getRightUrl(model);
                    Log.e(TAG, "URL: " + url.toString()); // 打印URL，检查URL是否正确

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    // Both timeouts are in milliseconds. A timeout throws and counts as one failed
                    // attempt.
                    conn.setConnectTimeout(3000); // 设置连接超时时间
                    conn.setReadTimeout(3000); // 设置读取超时时间

                    // 构建JSON对象，数据放在features数组中
                    JSONObject jsonParam = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    for (float value : data) {
                        jsonArray.put(value); // 将数据直接添加到JSON数组
                    }
                    // The body looks like {"features":[0.1,0.2,...]}, with one entry per cropped
                    // value, in spectrum order.
                    jsonParam.put("features", jsonArray);

                    String jsonParamStr = jsonParam.toString();
                    Log.d(TAG, "Sending data: " + jsonParamStr);

                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = jsonParamStr.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "Response code: " + responseCode);
                    if (responseCode == 200) { // 成功响应码
                        StringBuilder response = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                            String responseLine;
                            while ((responseLine = br.readLine()) != null) {
                                // Lines are trimmed and joined without separators, so line breaks
                                // in the reply are dropped before parsing.
                                response.append(responseLine.trim());
                            }
                        }
                        Log.d(TAG, "Server response: " + response.toString());
                        // 解析响应并返回预测结果字符串
                        return parseServerResponse(response.toString());
                    } else {
                        // A non-200 status is returned as text without retrying.
                        return "Error: " + responseCode; // 返回错误信息
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Request failed: " + e.getMessage(), e);
                    // After the third failed attempt, the network-check message is returned
                    // instead of retrying.
                    if (retry + 1 >= maxRetries) {
                        return "请检查网络连接";
                    }
                }
            }
            return "Error: Unable to connect after " + maxRetries + " attempts.";
        }

    }
}
