package com.alleren.base.activities.numbers;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.services.DataService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Jobs 5 and 6: the conversations of a number and the conversation with one contact. */
public class ConversationsTest extends AppTestBase {

    private PhoneNumber syncWork() {
        signIn();
        new DataService.SynchronizeNumbersThread(app).run();
        new DataService.SynchronizeEventsThread(app).run();
        return DataProvider.Numbers.find(app, "+14155550100");
    }

    @Test
    public void overviewListsLatestEventPerConversationAndOpensIt() throws Exception {
        GoTo.Number(syncWork());
        Intent open = nextStarted();
        ConversationsOverview screen = Robolectric.buildActivity(ConversationsOverview.class, open).setup().get();
        final ListView lv = (ListView) screen.findViewById(R.id.conversationsOverview_lvConversations);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 1600);

        View first = lv.getChildAt(0), second = lv.getChildAt(1);
        assertEquals("Call me back when you can.", ((TextView) first.findViewById(R.id.history_tvText)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.history_ivUnread).getVisibility());
        assertEquals("Yes, see you at noon.", ((TextView) second.findViewById(R.id.history_tvText)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.history_ivUnread).getVisibility());

        lv.performItemClick(first, 0, lv.getAdapter().getItemId(0));
        Intent next = nextStarted();
        assertEquals(ConversationsContact.class.getName(), next.getComponent().getClassName());
        assertEquals("+14155550122", next.getStringExtra("XTRAS_OTHER_NUMBER"));
    }
}
