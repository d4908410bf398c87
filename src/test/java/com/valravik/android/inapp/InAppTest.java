/*
 * Drives the in-app message dialog under Robolectric against a real Activity, waiting for each
 * dialog, bitmap or callback before checking it, because the loads run off the main thread. Most
 * tests call show(), which opens the unread messages with taps::add as the callback. show() then
 * uses shownMessage(), which polls until the latest dialog's header shows a given title, so a test
 * that pages must wait on it before reading other views. The tests expect exactly two unread
 * messages, titled First title and Second title, with buttons, links and an image as the
 * assertions describe.
 */
package com.valravik.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravik.android.Pyze;
import com.valravik.android.R;
import com.valravik.android.SdkTestCase;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.MetadataList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class InAppTest extends SdkTestCase {

    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * JUnit builds a new test object for each test, so this list starts empty every time and index
     * 0 is the first tap of the current test.
     */
    private final List<Pyze.InAppStatus> taps = new ArrayList<>();

    @Before
    public void setUpActivity() {
        // setup() takes the activity through create, start and resume so it can host a dialog; the
        // controller is kept so a test can recreate the activity later.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Requires nothing shown yet: the wait ends on the first message's title, so calling it twice
     * in one test would return at once with the old dialog.
     */
    private Dialog show() {
        init();
        Pyze.showInAppNotificationUI(activity, taps::add);
        return shownMessage("First title");
    }

    private Dialog shownMessage(final String title) {
        // Matching the header text, not just the presence of a dialog, keeps a test from reading
        // the views of the page it just left.
        await(() -> ShadowDialog.getLatestDialog() != null
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.headerTextview)));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // An id that is absent or not a TextView fails the test at this lookup with a cast or null
        // error instead of a wrong value.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUnreadMessagesAndPagesThroughThem() {
        Dialog dialog = show();
        assertEquals("First body", text(dialog, R.id.msgTextview));
        assertEquals("1/2", text(dialog, R.id.counter_textview));
        assertEquals("Open", text(dialog, R.id.firstButton));
        assertEquals("Coupon", text(dialog, R.id.thirdButton));
        final ImageView image = dialog.findViewById(R.id.mainImage);
        // The image arrives asynchronously; once the ImageView holds a bitmap, the download
        // progress view must already be gone.
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(View.GONE, dialog.findViewById(R.id.in_app_image_download_progress).getVisibility());

        // Paging keeps the same Dialog object and only changes its views, which is why dialog is
        // still read after shownMessage() returns.
        dialog.findViewById(R.id.btn_next).performClick();
        shownMessage("Second title");
        assertEquals("2/2", text(dialog, R.id.counter_textview));
        assertEquals(View.GONE, dialog.findViewById(R.id.secondButton).getVisibility());
        // On the last page the next arrow is expected to be INVISIBLE rather than GONE, and with
        // no colour given the body text is black.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_next).getVisibility());
        assertEquals(Color.BLACK, ((TextView) dialog.findViewById(R.id.msgTextview)).getCurrentTextColor());
    }

    @Test
    public void aMessageThatArrivesAfterPagingAwayIsNotShown() {
        Dialog dialog = show();
        List<Runnable> held = new ArrayList<>();
        // From here on, each AsyncTask is put into held instead of run, so the test chooses the
        // order in which the two page loads finish; the first page was already loaded by show().
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        dialog.findViewById(R.id.btn_next).performClick();
        dialog.findViewById(R.id.btn_previous).performClick();
        // held[0] is the load started by next (message two) and held[1] the one started by
        // previous (message one). Running the newer one first and the older one last makes the
        // page already left answer late, and that late answer must not replace the page. The
        // indexes assume each click starts exactly one task.
        held.get(1).run();
        // idle() runs the main-looper work that the task posted, so each result is applied before
        // the next task runs.
        shadowOf(Looper.getMainLooper()).idle();
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First title", text(dialog, R.id.headerTextview));
        assertEquals("1/2", text(dialog, R.id.counter_textview));
    }

    @Test
    public void aRecreatedDialogKeepsItsPageAndArrows() {
        Dialog before = show();
        before.findViewById(R.id.btn_next).performClick();
        shownMessage("Second title");
        // recreate() destroys and rebuilds the activity, so the dialog has to be rebuilt on the
        // new activity at the page it was on.
        controller.recreate();
        Dialog dialog = shownMessage("Second title");
        // A different Dialog object shows the page and arrow state were restored, not the old
        // window kept.
        assertNotSame(before, dialog);
        assertEquals("2/2", text(dialog, R.id.counter_textview));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void navigationColourTintsCounterAndArrows() {
        init();
        // "#FF0000" is the navigation colour: the counter text must be pure red and the arrow must
        // carry a red SRC_ATOP colour filter.
        Pyze.showInAppNotificationUI(activity, Constants.PyzeInAppMessageType.PyzeInAppTypeUnread, "#FF0000", null);
        Dialog dialog = shownMessage("First title");
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.counter_textview)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP),
                ((ImageButton) dialog.findViewById(R.id.btn_next)).getColorFilter());
    }

    @Test
    public void deepLinkThatAnActivityResolvesIsOpenedAndAcknowledged() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("valravikdemo://offers"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.offers";
        handler.activityInfo.name = "OffersActivity";
        // Registers a handler for this exact VIEW intent so the package manager resolves the first
        // button's link; the next test covers a link that nothing resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, handler);
        show().findViewById(R.id.firstButton).performClick();

        // The attributes name the message and the button, and deeplink is "0" when the link
        // opened, against "1" in the next test.
        JSONObject atts = payload("n").getJSONObject("attributes");
        assertEquals("m1", atts.getString("mid"));
        assertEquals("1", atts.getString("btnId"));
        assertEquals("0", atts.getString("deeplink"));
        // getNextStartedActivity() returns the intent the click started, and its data must be the
        // button's link.
        assertEquals(Uri.parse("valravikdemo://offers"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(taps.get(0).status);
        assertEquals("c1", taps.get(0).cId);
    }

    @Test
    public void deepLinkThatNothingResolvesFails() throws Exception {
        Dialog dialog = show();
        dialog.findViewById(R.id.btn_next).performClick();
        // No handler is registered for the second message's first button, so the link cannot open.
        shownMessage("Second title").findViewById(R.id.firstButton).performClick();
        assertEquals("1", payload("n").getJSONObject("attributes").getString("deeplink"));
        assertFalse(taps.get(0).status);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webhookButtonCallsTheHook() {
        show().findViewById(R.id.secondButton).performClick();
        // StandInServer prints "hook " followed by the path for each GET under /hooks/, so this
        // checks that the second button requested /hooks/liked.
        assertEquals("/hooks/liked", line("hook ", 10000));
        payload("n");
        // buttonId 2 matches the second button that was clicked.
        assertEquals(2, taps.get(0).buttonId);
    }

    @Test
    public void uniqueIdButtonReportsTheId() {
        show().findViewById(R.id.thirdButton).performClick();
        payload("n");
        // For the third button, the id the message carries comes back in deeplinkUrl.
        assertEquals("coupon-42", taps.get(0).deeplinkUrl);
    }

    @Test
    public void tapOutsideOrCloseDismissesTheDialog() {
        Dialog dialog = show();
        dialog.findViewById(R.id.in_app_outer_space).performClick();
        await(() -> !dialog.isShowing());

        // StandInServer leaves a message out of the unread list once it has been fetched by id, so
        // reopening, here with a null callback, starts at the second message.
        Pyze.showInAppNotificationUI(activity, null);
        Dialog second = shownMessage("Second title");
        assertTrue(second != dialog && second.isShowing());
        // Closes the dialog from code rather than from a click.
        Pyze.closeInAppMessageDialog(activity);
        await(() -> !second.isShowing());
    }

    @Test
    public void countHeadersAndMessageById() {
        init();
        final int[] count = {-1};
        // Two messages count as unread before any has been fetched.
        Pyze.countNewUnFetched(c -> count[0] = c);
        await(() -> count[0] == 2);

        final MetadataList[] headers = {null};
        Pyze.getMessageHeadersForType(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread, list -> headers[0] = list);
        await(() -> headers[0] != null);
        // Headers come in the order of the server's data, so m2 is at index 1.
        assertEquals("m2", headers[0].get(1).mid);

        final Message[] message = {null};
        Pyze.getMessageWithContentID("m1", "c1", m -> message[0] = m);
        await(() -> message[0] != null);
        assertEquals("First title", message[0].title);
        // The server turns an imageUrl that starts with "/" into a full URL on itself, so the
        // expected value is built from server.address().
        assertEquals(server.address() + "/images/m1.png", message[0].templateData.imageUrl);

        // Fetching m1 by id marked it as fetched, so the count drops from 2 to 1.
        Pyze.countNewUnFetched(c -> count[0] = c);
        await(() -> count[0] == 1);
    }


    @Test
    public void beforeInitializeNothingIsShownOrThrown() {
        // With no init(), both calls must return quietly: the count callback throws if it ever
        // runs, and neither a request nor a dialog may appear.
        Pyze.showInAppNotificationUI(activity, null);
        Pyze.countNewUnFetched(c -> { throw new AssertionError(); });
        assertNothingSent();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
