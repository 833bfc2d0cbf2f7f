/*
 * Builds the home screen: two tiles that open the spectrum-test and intelligent-recognition
 * activities, and a settings button that shows a popup linking to the user agreement and privacy
 * policy. onCreateView reads the "privacy_accepted" flag from the "app_prefs" preferences and
 * calls showPrivacyDialog until that flag is true, and only the dialog's positive button sets it.
 * The popup buttons and the dialog's clickable spans both open WebViewActivity on a local asset
 * page with the same "extra_url" and "extra_title" extras.
 */
package com.example.phonesensor.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.phonesensor.IntelligentRecognitionActivity;
import com.example.phonesensor.R;
import com.example.phonesensor.SpecTestActivity;
import com.example.phonesensor.WebViewActivity;

public class homeFragment extends Fragment {
    private static final String TAG="PhoneSensor";
    private Button btn_SpecTest;
    private Button btn_IntelligentRecognition;
    private Button btn_QualityControl;
    private Button btn_Correct;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Stores both strings in the arguments Bundle rather than in fields, because the framework
     * keeps the arguments when it recreates the fragment and onCreate reads them back under the
     * same keys.
     */
    public static homeFragment newInstance(String param1, String param2) {
        homeFragment fragment = new homeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // These locals are LinearLayouts and hide the Button fields with the same names. Their types
        // must match the view types in fragment_home.
        LinearLayout btn_SpecTest = view.findViewById(R.id.btn_SpecTest);
        LinearLayout btn_IntelligentRecognition = view.findViewById(R.id.btn_IntelligentRecognition);
        ImageButton menuButton = view.findViewById(R.id.btn_settings);

        // 加载弹窗布局
        View popupView = getLayoutInflater().inflate(R.layout.popup_layout, null);
        // One popup is built each time the view is created and is reused for every settings tap.
        // WRAP_CONTENT sizes it to the content of popup_layout.
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // With focusable and outside-touchable both set, a touch outside the popup or the back key
        // dismisses it.
        popupWindow.setFocusable(true);

        // 获取弹窗中的按钮
        Button btnUserAgreement = popupView.findViewById(R.id.btn_user_agreement);
        Button btnPrivacyPolicy = popupView.findViewById(R.id.btn_privacy_policy);

        // 用户协议按钮点击事件
        btnUserAgreement.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("extra_url", "file:///android_asset/user_agreement.html");
            intent.putExtra("extra_title", "用户协议");
            startActivity(intent);
            popupWindow.dismiss();  // 关闭弹窗
        });

        // 隐私政策按钮点击事件
        btnPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("extra_url", "file:///android_asset/privacy_policy.html");
            intent.putExtra("extra_title", "隐私政策");
            startActivity(intent);
            popupWindow.dismiss();  // 关闭弹窗
        });

        // 设置按钮点击事件
        menuButton.setOnClickListener(v -> {
            // 获取 ImageButton 在屏幕中的实际位置
            int[] location = new int[2];
            // getLocationOnScreen gives absolute screen coordinates. These match
            // Gravity.NO_GRAVITY in showAtLocation, where x and y count from the screen's top-left
            // corner.
            v.getLocationOnScreen(location);
            int x = location[0];
            // Adding the height puts the popup's top edge at the button's bottom edge. For
            // example, a button at (900, 120) with height 96 shows the popup at (900, 216), lined
            // up with the button's left edge.
            int y = location[1] + v.getHeight();  // 在 ImageButton 下方显示

            // 显示弹窗
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
        });

        // This file name and key must match the ones the dialog's positive button writes, or
        // consent is never seen as given.
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        boolean privacyAccepted = sharedPreferences.getBoolean("privacy_accepted", false);

        // The check runs on every onCreateView, so until consent is stored the dialog appears
        // again each time this fragment's view is created.
        if (!privacyAccepted) {
            // 尚未同意时弹出隐私政策提示框
            showPrivacyDialog();
        }

        btn_SpecTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("PhoneSensor", "光谱测试");
                Log.d(TAG, "进入光谱测试");
                Intent intent = new Intent(getActivity(), SpecTestActivity.class);
                startActivity(intent);
            }
        });

        btn_IntelligentRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 智能识别");
                Log.d(TAG, "onClick: 进入智能识别");
                Intent intent = new Intent(getActivity(), IntelligentRecognitionActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Shows a consent dialog whose body text has two clickable regions that open the agreement
     * pages through openWebPage. The dialog can't be cancelled with back or an outside tap, so the
     * user must pick a button. The positive one stores privacy_accepted=true. The negative one
     * calls finishAffinity, which finishes this activity and the activities below it in the task
     * that share its affinity.
     */
    private void showPrivacyDialog() {
        String fullText = "请你务必审慎阅读，充分理解“用户协议”和“隐私政策”各条款，" +
                "包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析，优化应用性能。" +
                "\n\n你可阅读 《用户协议》 和 《隐私政策》 了解详细信息。" +
                "\n\n如果你同意，请点击下方按钮开始接受我们的服务。";

        SpannableString spannableString = new SpannableString(fullText);

        // 设置《用户协议》的可点击区域
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 跳转到 WebViewActivity 并传递用户协议URL
                openWebPage("file:///android_asset/user_agreement.html", "用户协议");
            }
        };
        // The span bounds are UTF-16 character offsets into fullText, with the start inclusive and
        // the end exclusive, so any edit to the text before them shifts which characters are
        // clickable. EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its
        // edges.
        spannableString.setSpan(userAgreementSpan, 88, 94, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置《隐私政策》的可点击区域
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 跳转到 WebViewActivity 并传递隐私政策URL
                openWebPage("file:///android_asset/privacy_policy.html", "隐私政策");
            }
        };
        spannableString.setSpan(privacyPolicySpan, 97, 103, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 创建TextView显示SpannableString
        TextView textView = new TextView(requireContext());
        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans, and
        // neither page could be opened from the dialog.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setPadding(40, 40, 40, 0);

        // 弹出对话框
        new AlertDialog.Builder(requireContext())
                .setTitle("用户协议和隐私政策")
                .setView(textView)
                .setCancelable(false)
                .setPositiveButton("同意并接受", (dialog, which) -> {
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the next onCreateView already reads the flag as true.
                    SharedPreferences sharedPreferences = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("privacy_accepted", true);
                    editor.apply();
                })
                .setNegativeButton("不同意", (dialog, which) -> requireActivity().finishAffinity())
                .create()
                .show();
    }

    // 方法：打开网页
    private void openWebPage(String url, String title) {
        // Unlike the getActivity() calls in onCreateView, requireContext throws
        // IllegalStateException when the fragment is not attached instead of returning null.
        Intent intent = new Intent(requireContext(), WebViewActivity.class);
        intent.putExtra("extra_url", url);  // 传递HTML文件URL
        intent.putExtra("extra_title", title);  // 传递页面标题
        startActivity(intent);
    }
}
