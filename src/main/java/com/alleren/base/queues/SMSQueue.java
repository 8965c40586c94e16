/*
 * Sends outgoing SMS one at a time through the server while storing each message locally right
 * away. queueSMS saves a temporary event and appends it to a shared static queue. dequeueSMS peeks
 * at the head and sendSMS posts it; on success the head is removed, its temporary id is replaced
 * by the server's, and the next send runs 500 ms later. Any failure marks every queued message as
 * failed and empties the queue. The static isSending flag and the queue together keep one request
 * in flight.
 */
package com.alleren.base.queues;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import java.util.LinkedList;
import java.util.Queue;

import org.holoeverywhere.widget.Toast;

public class SMSQueue {

    private static final String TAG = SMSQueue.class.getName();

    /**
     * True while a send is in flight or scheduled; queueSMS starts a new send chain only when this
     * is false.
     */
    private static boolean isSending = false;
    private static SMSQueue _instance;
    private final Context _context;

    /**
     * Created together with the singleton. The head stays here while it is being sent, so a size
     * of 1 means nothing else is waiting.
     */
    private static Queue<History> _queue;

    /**
     * The singleton keeps the Context passed on the first call; later callers' contexts are
     * ignored.
     */
    public static SMSQueue getInstance(Context context) {
        if (_instance == null) {
            _instance = new SMSQueue(context);
            _queue = new LinkedList<History>();
        }
        return _instance;
    }

    private SMSQueue(Context context) {
        this._context = context;
    }

    /**
     * A null number or otherNumber drops the request silently. Otherwise the event is stored
     * locally before it is queued.
     */
    public void queueSMS(final PhoneNumber number, final String otherNumber, final String text, final String attachmentUrl) {
        if (number != null && otherNumber != null) {
            History tmp = createTempEvent(number.getNumber(), otherNumber, text, attachmentUrl);
            synchronized (_queue) {
                _queue.add(tmp);
                // Only the first entry added to an idle queue starts sending. While a send runs,
                // or during the 500 ms gap after a success when isSending is still true, the
                // pending runnable picks up later entries.
                if (_queue.size() == 1 && !isSending) {
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one, such as the main thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dequeueSMS();
                        }
                    }, 500L);
                }
            }
        }
    }

    public History createTempEvent(final String number, final String otherNumber, final String text, final String attachmentUrl) {
        Account acc = AllerenApp.getAccount();

        History tempEvent = new History();
        // The temporary id marks the row until sendSMS replaces it with the id from the server
        // reply.
        tempEvent.setId("TMPSMS_"+String.valueOf(System.currentTimeMillis()));
        tempEvent.setDirection(History.Direction.Outgoing);
        tempEvent.setAcc(acc.getId());
        tempEvent.setType(History.Type.Sms);
        tempEvent.setText(text);
        tempEvent.setNumber(number);
        tempEvent.setOtherNumber(otherNumber);

        tempEvent.setIsRead(true);
        tempEvent.setStatus(true);
        // Replaced by the server's status on success, or by client_failed in emptyQueueAsFailed.
        tempEvent.setTwilioStatus("client_sending");
        tempEvent.setTimestamp(System.currentTimeMillis());
        tempEvent.setUrl(attachmentUrl);

        DataProvider.Events.insert(_context, tempEvent, true);

        return tempEvent;
    }

    public void sendSMS(final History tmpEvent) {

        isSending = true;
        AllerenApp.startTask(new AsyncRestHelper(_context)
                        .from(AllerenApp.getpTel() + "/sms/send")
                        .withMethod(AsyncRestHelper.Method.POST)
                        .withCredentials()
                        .withParam("submittedAt", String.valueOf(System.currentTimeMillis()))
                        .withParam("number", tmpEvent.getNumber())
                        .withParam("otherNumber", tmpEvent.getOtherNumber())
                        .withParam("attachment", tmpEvent.getUrl())
                        .withParam("text", tmpEvent.getText())
                        .onSuccess(new AsyncRestHelper.SuccessHandler() {
                            @Override
                            public void onSuccess(String result) {

                                SingleItemResponse<History> historyResponse = JSON.parseObject(result, new TypeReference<SingleItemResponse<History>>(){});

                                if (historyResponse.isError()) {
                                    String message = "Error sending SMS.";
                                    if (historyResponse.getMessage() != null) {
                                        message = historyResponse.getMessage();
                                    }
                                    Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                                    // The failed event is still the queue head, because dequeueSMS
                                    // only peeks, so it is marked failed together with every
                                    // waiting message.
                                    emptyQueueAsFailed();
                                    isSending = false;
                                }
                                else {
                                    if (!_queue.isEmpty()) {
                                        _queue.remove(tmpEvent);
                                    }
                                    History event = historyResponse.getData();

                                    String oldId = tmpEvent.getId();

                                    tmpEvent.setId(event.getId());
                                    tmpEvent.setTwilioStatus(event.getTwilioStatus());

                                    // Finds the local row by its temporary id and rewrites it with
                                    // the server id and status.
                                    DataProvider.Events.updateTempEvent(_context, tmpEvent, oldId, true);

                                    Log.e(TAG, "SENT SMS : "+event.getText());
                                    // isSending stays true through the delay, so a queueSMS call
                                    // in this gap does not start a second chain.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            isSending = false;
                                            dequeueSMS();
                                        }
                                    }, 500L);
                                }

                            }
                        }).onError(new AsyncRestHelper.ErrorHandler() {
                            @Override
                            public void onError(String result) {
                                Log.e(TAG, "COULDN'T SEND SMS : "+result);
                                Toast.makeText(_context, "Could not send SMS.", Toast.LENGTH_SHORT).show();
                                isSending = false;
                                emptyQueueAsFailed();
                            }
                        }),
                new Void[0]);
    }

    private void dequeueSMS() {
        isSending = true;
        History tmpEvent;
        synchronized (_queue) {
            if (_queue.isEmpty()) {
                isSending = false;
                return;
            }
            // Peeking rather than polling keeps the event queued until the outcome is known.
            tmpEvent = _queue.peek();
        }
        sendSMS(tmpEvent);
    }

    private void emptyQueueAsFailed() {
        synchronized (_queue) {
            while(!_queue.isEmpty()) {
                History tmp = _queue.poll();
                tmp.setTwilioStatus("client_failed");
                DataProvider.Events.update(_context, tmp, true);
            }
        }
    }

}
