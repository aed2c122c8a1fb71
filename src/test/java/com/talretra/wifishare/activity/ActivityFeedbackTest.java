package com.talretra.wifishare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.talretra.wifishare.R;
import com.talretra.wifishare.Wait;
import com.talretra.wifishare.stub.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedbackTest {

    static void commit(ActivityFeedback feedback, String contact, String content) {
        ((EditText) feedback.findViewById(R.id.edit_feedback_connector)).setText(contact);
        ((EditText) feedback.findViewById(R.id.edit_feedback_content)).setText(content);
        SplashAdTest.click(feedback, "提交");
    }

    @After
    public void tearDown() throws Exception {
        if (SplashAdTest.server != null) SplashAdTest.adsOffAndStop();
    }

    @Test
    public void twoFeedbacksReachTheServerAfterEmptyFieldToasts() throws Exception {
        AppServer server = SplashAdTest.serve();
        ActivityFeedback first = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
        // A contact of a single space counts as empty: the contact prompt appears even though the
        // content is filled.
        commit(first, " ", "传输很快");
        assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast());
        commit(first, "qq 10001", "传输很快");
        // The activity finishes only after the submission completes, so the test polls while
        // letting the main looper run.
        assertTrue(Wait.until(first::isFinishing));
        assertEquals("感谢您的宝贵意见/建议,我们会尽快处理.", ShadowToast.getTextOfLatestToast());

        ActivityFeedback second = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
        commit(second, "me@example.com", "");
        // With the contact filled and the content empty, a different prompt appears, so each blank
        // field has its own check.
        assertEquals("请输入您的联系方式意见/建议", ShadowToast.getTextOfLatestToast());
        commit(second, "me@example.com", "希望能发送整个文件夹");
        assertTrue(Wait.until(second::isFinishing));

        List<Map<String, String>> received = server.feedbacks();
        assertEquals(2, received.size());
        assertEquals("qq 10001", received.get(0).get("connection"));
        assertEquals("传输很快", received.get(0).get("suggest"));
        assertEquals("me@example.com", received.get(1).get("connection"));
        assertEquals("希望能发送整个文件夹", received.get(1).get("suggest"));
    }

    @Test
    public void serverDownFeedbackShowsFailureAndKeepsTheForm() throws Exception {
        ActivityFeedback feedback = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
        commit(feedback, "qq 10001", "传输很快");
        // The failure toast is polled for rather than asserted at once, because it comes only
        // after the connection attempt has failed.
        assertTrue(Wait.until(() -> "抱歉,提交失败请重试.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(feedback.isFinishing());
    }
}
