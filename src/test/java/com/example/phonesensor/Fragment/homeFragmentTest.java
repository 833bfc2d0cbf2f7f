/*
 * Tests Main's first-run consent dialog and the agreement pages. Declining finishes Main, while
 * accepting stores privacy_accepted in app_prefs so that later starts show no dialog. The dialog's
 * two links and the settings popup's two buttons each start WebViewActivity with the matching
 * title, and each page loads its bundled asset.
 */
package com.example.phonesensor.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.phonesensor.Main;
import com.example.phonesensor.R;
import com.example.phonesensor.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class homeFragmentTest {

    private static AlertDialog consentAfterStart(Main[] started) {
        // The dialog record is reset so the latest dialog is one shown by this start; it is null
        // when the start shows none.
        ShadowAlertDialog.reset();
        started[0] = Robolectric.buildActivity(Main.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentIsAskedUntilAcceptedAndDecliningLeaves() {
        Main[] main = new Main[1];
        AlertDialog consent = consentAfterStart(main);
        assertTrue(consent.isShowing());
        assertEquals("用户协议和隐私政策", shadowOf(consent).getTitle().toString());
        press(consent, AlertDialog.BUTTON_NEGATIVE);
        // The next start still shows the dialog, so declining is not remembered.
        assertTrue(main[0].isFinishing());

        press(consentAfterStart(main), AlertDialog.BUTTON_POSITIVE);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_accepted", false));
        // Once consent is accepted, a new start of Main shows no dialog.
        assertNull(consentAfterStart(main));
    }

    @Test
    public void theConsentLinksOpenTheAgreementPages() {
        Main[] main = new Main[1];
        TextView text = (TextView) shadowOf(consentAfterStart(main)).getView();
        // The loop pairs the spans with the titles in the order getSpans returns them, so there
        // must be exactly two.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = {"用户协议", "隐私政策"};
        for (int i = 0; i < links.length; i++) {
            assertEquals("《" + titles[i] + "》", text.getText().subSequence(
                    ((Spanned) text.getText()).getSpanStart(links[i]), ((Spanned) text.getText()).getSpanEnd(links[i])).toString());
            // Clicking a span must start WebViewActivity with the page title as an extra.
            links[i].onClick(text);
            assertEquals(titles[i], shadowOf(main[0]).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_TITLE));
        }
    }

    /** Taps the settings button where its word 设置 shows, as a user does. */
    private static void tapTheWordOnSettings(Main main) {
        // The label must be the second child of the button's parent, or the cast and the text
        // check fail.
        ViewGroup settings = (ViewGroup) main.findViewById(R.id.btn_settings).getParent();
        TextView word = (TextView) settings.getChildAt(1);
        assertEquals("设置", word.getText().toString());
        int[] at = new int[2];
        // Window coordinates match the ones the decor view receives, so the touch lands on the
        // centre of the word. The view hierarchy, not the test, then decides which view handles
        // it.
        word.getLocationInWindow(at);
        float x = at[0] + word.getWidth() / 2f;
        float y = at[1] + word.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        // A down and an up at the same spot make a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsPopupOpensEachBundledAgreementPageWithItsTitle() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int[] buttons = {R.id.btn_user_agreement, R.id.btn_privacy_policy};
        String[] pages = {"user_agreement.html", "privacy_policy.html"};
        String[] titles = {"用户协议", "隐私政策"};
        for (int i = 0; i < buttons.length; i++) {
            tapTheWordOnSettings(main);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(buttons[i]).performClick();
            // Choosing an entry must close the popup.
            assertTrue(!popup.isShowing());

            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals("file:///android_asset/" + pages[i], intent.getStringExtra(WebViewActivity.EXTRA_URL));
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(titles[i], page.getTitle().toString());
            // WebViewActivity's content is the WebView itself, as the first child of
            // android.R.id.content.
            WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(intent.getStringExtra(WebViewActivity.EXTRA_URL), shadowOf(web).getLastLoadedUrl());
            try (InputStream asset = page.getAssets().open(pages[i])) {
                // Each asset file must mention its own title when read as UTF-8.
                assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains(titles[i]));
            }
        }
    }
}
