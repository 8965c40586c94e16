/*
 * Checks that the per-number settings screens send each edit to the test server and store it
 * locally. storeNumber signs in and copies the server's first phone entry into DataProvider, so
 * each test starts with one number known to both sides. Edits are triggered by calling the
 * preference listeners directly. Because saving runs asynchronously, each test polls the local row
 * with waitFor. It then reads the server entry through serverPhone, which looks it up by id each
 * time.
 */
package com.alleren.base.activities.numbers.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.numbers.CallForward;
import com.alleren.base.activities.numbers.ConversationsOverview;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NumberSettings, its call forward, and RingerSettings against the server replacement. */
public class NumberSettingsTest extends AppTestBase {

    /**
     * The number under test, converted from the server's first "phones" entry; serverPhone matches
     * on its id and local on its number.
     */
    private PhoneNumber work;

    @Before
    public void storeNumber() {
        signIn();
        // fastjson maps the JSON entry onto PhoneNumber, so the inserted row has the same id and
        // number as the server entry and the two stay matchable.
        work = server.data().getJSONArray("phones").getJSONObject(0).toJavaObject(PhoneNumber.class);
        DataProvider.Numbers.insert(app, work);
    }

    /**
     * Scans the array on every call instead of keeping a reference, so it sees the server's latest
     * edits. It returns null once the entry has been removed, which deleteAfterConfirmation
     * asserts.
     */
    private JSONObject serverPhone() {
        for (Object o : server.data().getJSONArray("phones")) {
            if (work.getId().equals(((JSONObject) o).getString("id"))) return (JSONObject) o;
        }
        return null;
    }

    /**
     * Re-reads the row by number on each call, so conditions polled by waitFor see values stored
     * after the screen's request finishes.
     */
    private PhoneNumber local() {
        return DataProvider.Numbers.find(app, work.getNumber());
    }

    /**
     * Builds a settings intent carrying the number as the serializable "XTRAS_NUMBER" extra, the
     * same key the overview screen is checked to pass on.
     */
    private Intent with(Class<?> screen) {
        return new Intent(app, screen).putExtra("XTRAS_NUMBER", work);
    }

    @Test
    public void renameIsSentThenStoredAndARefusalKeepsTheName() throws Exception {
        // the number's own screen opens its settings
        GoTo.Number(work);
        // nextStarted here yields the intent GoTo.Number queued; the settings click then queues
        // the NumberSettings intent read just below.
        Robolectric.buildActivity(ConversationsOverview.class, nextStarted()).setup().get()
                .findViewById(R.id.conversationsOverview_btnSettings).performClick();
        Intent opened = nextStarted();
        assertEquals(work.getNumber(), ((PhoneNumber) opened.getSerializableExtra("XTRAS_NUMBER")).getNumber());
        NumberSettings screen = Robolectric.buildActivity(NumberSettings.class, opened).setup().get();
        EditTextPreference name = (EditTextPreference) screen.findPreference("setting_numberName");
        assertEquals("Work", name.getText());
        // A true return from the listener means the preference accepts the new text while the
        // request is still running.
        assertTrue(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Office"));
        // The local row is polled first because the rename completes asynchronously; only then is
        // the server entry expected to hold the new name.
        waitFor(() -> "Office".equals(local().getName()));
        assertEquals("Office", serverPhone().getString("name"));

        // a number the server no longer holds: its message is shown and the row keeps its name
        server.data().getJSONArray("phones").remove(serverPhone());
        // With the server entry gone, the rename request fails, so only the toast can be waited
        // for.
        name.getOnPreferenceChangeListener().onPreferenceChange(name, "Gone");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unknown number.", toast());
        assertEquals("Office", local().getName());
    }

    @Test
    public void callForwardFromTheSettingsIsSavedOnServerAndLocally() throws Exception {
        NumberSettings screen = Robolectric.buildActivity(NumberSettings.class, with(NumberSettings.class)).setup().get();
        Preference forward = screen.findPreference("setting_forward");
        // The forward preference only starts the CallForward editor; the value itself is saved
        // from that screen.
        forward.getOnPreferenceClickListener().onPreferenceClick(forward);
        Intent next = nextStarted();
        assertEquals(CallForward.class.getName(), next.getComponent().getClassName());
        CallForward editor = Robolectric.buildActivity(CallForward.class, next).setup().get();
        ((EditText) editor.findViewById(R.id.numberField_etValue)).setText("+14155550199");
        editor.findViewById(R.id.numberField_btnSave).performClick();
        // The editor finishes only after saving, so once it is finishing both stores can be
        // checked directly.
        waitFor(editor::isFinishing);
        assertEquals("+14155550199", serverPhone().getString("forwardTo"));
        assertEquals("+14155550199", local().getForwardTo());
    }

    @Test
    public void ringerChangesAreSentAndStored() throws Exception {
        RingerSettings screen = Robolectric.buildActivity(RingerSettings.class, with(RingerSettings.class)).setup().get();
        CheckBoxPreference vibrate = (CheckBoxPreference) screen.findPreference("setting_vibrate");
        CheckBoxPreference voicemail = (CheckBoxPreference) screen.findPreference("setting_calls_to_voicemail");
        // Vibration starts enabled, as copied from the server's entry in storeNumber.
        assertTrue(vibrate.isChecked());
        // Each toggle waits for the local row to change and then expects the server entry to hold
        // the same value.
        vibrate.getOnPreferenceChangeListener().onPreferenceChange(vibrate, false);
        waitFor(() -> !local().isVibrates());
        assertFalse(serverPhone().getBooleanValue("vibrates"));
        voicemail.getOnPreferenceChangeListener().onPreferenceChange(voicemail, true);
        waitFor(() -> local().isSendToVoicemail());
        assertTrue(serverPhone().getBooleanValue("sendToVoicemail"));
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        NumberSettings screen = Robolectric.buildActivity(NumberSettings.class, with(NumberSettings.class)).setup().get();
        Preference delete = screen.findPreference("setting_delete");
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so the number's status must still be true.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(local().getStatus());

        // The same preference can be clicked again after a cancel. This time the positive button
        // deletes: the local row stays but its status turns false, while the server entry
        // disappears.
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !local().getStatus());
        assertNull(serverPhone());
    }

    @Test
    public void missingNumberIsReported() throws Exception {
        // The first screen gets no intent and the second only an unrelated extra; only the latest
        // toast is asserted.
        Robolectric.buildActivity(NumberSettings.class).setup();
        Robolectric.buildActivity(RingerSettings.class, new Intent().putExtra("other", 1)).setup();
        assertEquals("Phone-number not set. (ERROR XXX)", toast());
    }
}
