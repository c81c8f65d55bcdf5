/*
 * Opens SupportActivity and taps its FAQ button, then builds FAQActivity from the intent that tap
 * recorded. It checks the expandable list: how many groups it has, the first question, the answer
 * WebView shown after expanding, and that Back finishes the screen and starts SupportActivity.
 * layout gives the list a fixed 480 by 1600 size, so its rows exist as children that getChildAt
 * can reach.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zensato.com.R;
import zensato.com.TestSupport;

/** The FAQ, opened from the support screen: lists its questions and expands an answer. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @Test
    public void listsTheQuestionsExpandsAnAnswerAndBackReturnsToSupport() throws Exception {
        // No server is started, because nothing here makes a request.
        TestSupport.freshApp();
        Activity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.btnFAQ).performClick();
        Intent intent = shadowOf(support).getNextStartedActivity();
        Activity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();

        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.listView);
        // ICS or later (the host), not opened from the sign-in screen: 26 questions and the 12 general ones.
        assertEquals(38, list.getExpandableListAdapter().getGroupCount());
        layout(list);
        assertEquals(faq.getString(R.string.faq_four_question_2), ((TextView) list.getChildAt(0)).getText());

        // Clicking position 0 expands group 0.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(list.isGroupExpanded(0));
        // After the list is laid out again, the answer row sits at child index 1 and the next
        // question moves to index 2.
        layout(list);
        WebView answer = (WebView) list.getChildAt(1).findViewById(R.id.wvChild);
        // The answer is loaded with loadDataWithBaseURL, so the shadow keeps the HTML it was given
        // and the test compares that HTML with the resource.
        assertEquals(faq.getString(R.string.faq_four_answer_2), shadowOf(answer).getLastLoadDataWithBaseURL().data);
        assertEquals(faq.getString(R.string.faq_four_question_3), ((TextView) list.getChildAt(2)).getText());

        // onKeyDown is called directly, as the Back key would be delivered.
        faq.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(faq.isFinishing());
        assertEquals(SupportActivity.class.getName(),
                shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }
}
