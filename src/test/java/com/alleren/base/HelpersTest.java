/*
 * Tests the phone-number and time helpers on fixed inputs, and checks how the async REST helper
 * finishes against the stub server. Each test stands alone. The locale test puts the JVM-wide
 * default back in a finally block so later tests keep the old one. The last test signs in first
 * because its request carries the stored account's credentials.
 */
package com.alleren.base;

import com.alleren.base.helpers.PhoneHelper;
import com.alleren.base.helpers.PhoneNumberValidator;
import com.alleren.base.helpers.TimeAgo;
import com.alleren.base.models.server.PhoneNumber;

import com.alleren.base.helpers.http.AsyncRestHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

/** The number and time helpers on real numbers and times. */
public class HelpersTest extends AppTestBase {

    @Test
    public void phoneNumberEncodeAndReverse() {
        // encodeNumber keeps only the digits of the international form, as a Long, so "+44 (20)
        // 7946-0000" becomes 442079460000, and a null input gives null.
        assertEquals(Long.valueOf(442079460000L), PhoneNumber.encodeNumber("+44 (20) 7946-0000"));
        assertNull(PhoneNumber.encodeNumber(null));
        assertEquals("+442079460000", PhoneNumber.reverseNumber(442079460000L));
        // numbers starting +1000 are not parsed
        assertEquals("+10005550100", PhoneNumber.reverseNumber(10005550100L));
    }

    @Test
    public void phoneHelperCleansAndFormats() {
        // clean turns a leading 00 into +. It gives null for a number too short to be valid and
        // for the all-zero US-style number.
        assertEquals("+442079460000", PhoneHelper.clean("0044 20 7946 0000"));
        assertEquals("+16502530000", PhoneHelper.clean("+1 (650) 253-0000"));
        assertNull(PhoneHelper.clean("12345"));
        assertNull(PhoneHelper.clean("+1 000 000 0000"));
        // format reads the national number in the given region and returns the international form,
        // grouped the way that country writes it.
        assertEquals("+1 650-253-0000", PhoneHelper.format("650 253 0000", "US"));
        assertEquals("+44 20 7946 0000", PhoneHelper.format("020 7946 0000", "GB"));
    }

    @Test
    public void phoneNumberValidatorAcceptsGoodAndRejectsBad() {
        assertTrue(PhoneNumberValidator.isValidPhoneNumber("020 7946 0000", "UK"));
        assertEquals("+442079460000", PhoneNumberValidator.formatPhoneNumber("020 7946 0000", "UK"));
        assertFalse(PhoneNumberValidator.isValidPhoneNumber("000 000 0000", "US"));
        assertFalse(PhoneNumberValidator.isValidPhoneNumber("12345", "US"));
        assertNull(PhoneNumberValidator.formatPhoneNumber("000 000 0000", "US"));
        // valid only for the phone's own country: formatted for that country
        Locale before = Locale.getDefault();
        // With the default locale set to UK, a number that fails for US but is valid in the
        // phone's own country comes back formatted for GB.
        Locale.setDefault(Locale.UK);
        try {
            assertEquals("+442079460000", PhoneNumberValidator.formatPhoneNumber("020 7946 0000", "US"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void timeAgoWordsRealTimes() {
        TimeAgo t = new TimeAgo();
        long now = System.currentTimeMillis();
        // The wording rounds to the nearest unit: 65 minutes is 1.08 hours and reads "1 hour ago",
        // 100 minutes is 1.67 hours and reads "2 hours ago", and 40 hours is 1.67 days and reads
        // "2 days ago".
        assertEquals("moments ago", t.timeAgo(now - 30000));
        assertEquals("5 minutes ago", t.timeAgo(now - 5 * 60000));
        assertEquals("1 hour ago", t.timeAgo(now - 65 * 60000));
        assertEquals("2 hours ago", t.timeAgo(now - 100 * 60000));
        assertEquals("2 days ago", t.timeAgo(now - 40 * 3600000L));
        assertEquals("10 minutes from now", t.timeUntil(now + 10 * 60000));
    }

    @Test
    public void aReplyTheSuccessHandlerCannotTakeFinishesOnceAsFailed() throws Exception {
        signIn();
        final List<Boolean> finished = new ArrayList<Boolean>();
        AllerenApp.startTask(new AsyncRestHelper(app).from(AllerenApp.getApi() + "/phones").withMethod(AsyncRestHelper.Method.GET)
                .withCredentials().onSuccess(new AsyncRestHelper.SuccessHandler() {
                    @Override
                    public void onSuccess(String result) {
                        // Throwing here acts as a reply the handler cannot read.
                        throw new IllegalStateException("unreadable");
                    }
                }).onFinish((success, result, task) -> finished.add(success)));
        waitFor(() -> !finished.isEmpty());
        // Exactly one entry, false: the exception thrown in onSuccess turns into a single failed
        // finish, not a success followed by a failure.
        assertEquals(Arrays.asList(false), finished);
    }
}
