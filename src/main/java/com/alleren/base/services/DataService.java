/*
 * Keeps the app's local DataProvider tables in step with a REST API from a background Android
 * service. onCreate starts a loop that launches an event sync every 30 seconds, and onStartCommand
 * starts a number or event sync chosen by the COMMAND extra; the service itself starts none of the
 * other nested threads. Each sync thread builds success, error and finish handlers, sends one
 * credentialed SyncRestHelper request, parses the fastjson body into a ListItemResponse or
 * SingleItemResponse, upserts rows through DataProvider and notifies the matching content URI. The
 * address-book thread chains a pull, an upload, an S3 photo upload with temporary session
 * credentials and a photo download. All threads read account, settings and endpoint state from
 * AllerenApp statics.
 */
package com.alleren.base.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.crittercism.app.Crittercism;
import com.alleren.base.BitmapLoader;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.SyncRestHelper;
import com.alleren.base.helpers.http.json.ListItemResponse;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.BlockedNumber;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.Offer;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Bound clients reach this instance through LocalBinder and started clients send commands through
 * onStartCommand; both share the periodic event loop created in onCreate.
 */
public class DataService extends Service{

    private final String TAG = DataService.class.getName();

    public static final String ERROR_ACTION = "ERROR";
    public static final String HAS_NUMBERS_ACTION = "HAS_NUMBERS";
    public static final String NO_NUMBERS_ACTION = "NO_NUMBERS";

    /**
     * Name of the int Intent extra read by onStartCommand. Its value must be
     * COMMAND_SYNCHRONIZE_NUMBERS (0) or COMMAND_SYNCHRONIZE_EVENTS (1); any other value is only
     * logged.
     */
    public static final String COMMAND = "COMMAND";
    public static final int COMMAND_SYNCHRONIZE_NUMBERS = 0;
    public static final int COMMAND_SYNCHRONIZE_EVENTS = 1;

    /**
     * Pause in milliseconds between event syncs in SynchronizeEventsPeriodicallyThread: 30000 ms
     * is 30 seconds, so about two event requests start per minute.
     */
    private static final int SYNCHRONIZATION_INTERVAL = 30000;

    /**
     * Created and started in onCreate; nothing in this class interrupts or replaces it afterwards.
     */
    SynchronizeEventsPeriodicallyThread _periodicallySynchronizeEvents;

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        // The loop starts as soon as the service is created, so event syncing runs even if no
        // command is ever sent.
        _periodicallySynchronizeEvents = new SynchronizeEventsPeriodicallyThread(this);
        _periodicallySynchronizeEvents.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        // With START_STICKY the system may recreate the service after killing it and call this
        // method with a null intent, so the command switch runs only when an intent is present.
        if(intent != null) {

            // A missing COMMAND extra reads as -1 and falls into the default branch. Each accepted
            // command starts a fresh thread, so repeated commands can run syncs of the same kind
            // at the same time.
            switch(intent.getIntExtra(COMMAND, -1)) {

                case COMMAND_SYNCHRONIZE_NUMBERS:
                    new DataService.SynchronizeNumbersThread(this).start();
                    break;

                case COMMAND_SYNCHRONIZE_EVENTS:
                    new DataService.SynchronizeEventsThread(this).start();
                    break;

                default:
                    Log.e(TAG, "Illegal command received.");
                    break;
            }

        }

        // START_STICKY asks Android to recreate the service after it is killed; onCreate then
        // starts the periodic loop again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }

    /**
     * Endless loop that starts one SynchronizeEventsThread and then sleeps
     * SYNCHRONIZATION_INTERVAL. The sync runs on its own thread, so a slow request does not delay
     * the next tick, and two event syncs overlap when one takes longer than 30 seconds.
     */
    public static class SynchronizeEventsPeriodicallyThread extends Thread {

        private final String TAG = SynchronizeEventsThread.class.getName();
        private final Context _context;

        public SynchronizeEventsPeriodicallyThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {

            // There is no exit condition: any exception, including an InterruptedException from
            // sleep, is logged and the next iteration begins at once, so interrupting this thread
            // does not end it.
            while(true) {
                Log.e(TAG, "Running event synchronization.");

                try {
                    new SynchronizeEventsThread(_context).start();

                    sleep(SYNCHRONIZATION_INTERVAL);

                } catch(Exception e){
                    Crittercism.logHandledException(e);
                }
            }

        }
    }

    /**
     * Two-way sync of address-book contacts, gated by the contactSync setting. The steps run in a
     * fixed chain through finish handlers: pullAddressBook merges server contacts into the local
     * table, then uploadAddressBook posts local-only contacts, then uploadNewContactPictures sends
     * local photos to S3 and downloadMissingContactPictures fetches remote ones.
     */
    public static class SynchronizeAddressBookThread extends Thread {

        private final String TAG = SynchronizeAddressBookThread.class.getName();
        private final Context _context;

        public SynchronizeAddressBookThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {

            // The setting defaults to false, so the whole chain is skipped until contactSync has
            // been stored as true.
            if(!AllerenApp._settings.getBoolean("contactSync", false)) {
                Log.d(TAG, "NOT Running Synchronize Address Book (disabled)");
            } else {
                Log.d(TAG, "Running Synchronize Address Book");
                pullAddressBook();
            }
        }

        private void uploadNewContactPictures(){
            Cursor cursor = null;
            try{
                cursor = DataProvider.Contacts.findAll(_context);

                while (cursor.moveToNext()) {

                    AddressBookContact c = DataProvider.parseContact(cursor);
                    if (c.getPhoto() == null && c.getLocalPhoto() != null){
                        Bitmap bitmap = null;
                        if(c.getLocalPhoto().indexOf("content://") >= 0) {
                            bitmap = BitmapLoader.loadBitmap(Uri.parse(c.getLocalPhoto()), 1000, 1000);
                        } else if(c.getLocalPhoto().indexOf("android.resource://") >= 0) {
                        } else {
                            // Plain file paths are decoded as ARGB_8888; BitmapFactory returns
                            // null for a path it cannot decode.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            bitmap = BitmapFactory.decodeFile(c.getLocalPhoto(), options);
                        }
                        Log.d(TAG, "STARTING S3ACCESS UPLOAD -- Contacts");
                        // Runs for a null bitmap too, as in the android.resource case: the token
                        // request still goes out, then uploadAttachmentToS3 throws and logs "Could
                        // not read bitmap", so the contact keeps a null photo and is picked again
                        // on the next sync.
                        getS3AccessAndUpload(bitmap, c);
                    }
                }

            }catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if(cursor != null)
                    cursor.close();
            }
        }
        /**
         * Fetches temporary AWS credentials from the /S3AccessToken endpoint and uploads the
         * bitmap with them inside the success handler. The bitmap and contact are captured as
         * final parameters so the handler can use them once the response arrives.
         */
        private void getS3AccessAndUpload(final Bitmap _bmp, final AddressBookContact _contact) {

            final SyncRestHelper.SuccessHandler successHandler= new SyncRestHelper.SuccessHandler() {

                @Override
                public void onSuccess(String result) {
                    try {
                        // The body must nest data, GetSessionTokenResult and Credentials holding
                        // AccessKeyId, SecretAccessKey and SessionToken; a missing level yields
                        // null and the next call throws into the catch, so no upload happens.
                        JSONObject json = JSON.parseObject(result), credentials = json.getJSONObject("data").getJSONObject("GetSessionTokenResult").getJSONObject("Credentials");
                        BasicSessionCredentials tmpCreds = new BasicSessionCredentials(credentials.getString("AccessKeyId"), credentials.getString("SecretAccessKey"), credentials.getString("SessionToken"));
                        uploadAttachmentToS3(tmpCreds, _bmp, _contact);
                    } catch (Exception ex) {
                        Crittercism.logHandledException(ex);
                    }
                }
            };


            new SyncRestHelper(_context).from(AllerenApp.getApi() + "/S3AccessToken").withMethod(SyncRestHelper.Method.GET).withCredentials()
                    .onSuccess(successHandler)
                    .execute();
        }

        /**
         * Compresses the bitmap to JPEG, puts it in S3 with public-read access, then writes the
         * resulting URL back to the contact, first in the local table and then on the server.
         */
        private void uploadAttachmentToS3(BasicSessionCredentials credentials, Bitmap image, AddressBookContact contact) {
            try {

                // Key layout is accountId/contactId/millis.jpg: account a1, contact c9 at 1000 ms
                // gives a1/c9/1000.jpg, so uploads for one contact get separate keys unless two
                // fall in the same millisecond.
                String objectKey = AllerenApp.getAccount().getId() + "/" + contact.getId() + "/" + System.currentTimeMillis() + ".jpg", bucketName = "hushedcontactphotos";
                ObjectMetadata meta = new ObjectMetadata();
                meta.setContentType("image/jpeg");
                if( image != null ) {

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG quality 90 of 100. The bytes are copied into bitmapdata before recycle
                    // below, so freeing the bitmap's pixels does not touch the stream handed to
                    // S3.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                    image.recycle();

                    AmazonS3Client s3Client = new AmazonS3Client(credentials);
                    s3Client.setEndpoint(AllerenApp.getS3Endpoint());
                    PutObjectRequest objReq = new PutObjectRequest(bucketName, objectKey, bs, meta);
                    // PublicRead lets anyone fetch the object, which the plain URL built below
                    // relies on, since that URL carries no credentials.
                    objReq.setCannedAcl(CannedAccessControlList.PublicRead);
                    s3Client.putObject(objReq);

                    // Endpoint, bucket and key joined with slashes: endpoint E gives
                    // E/hushedcontactphotos/a1/c9/1000.jpg for the key above.
                    String uploadedAttachmentUrl = AllerenApp.getS3Endpoint() + "/" + bucketName + "/" + objectKey;

                    // A non-null photo URL keeps uploadNewContactPictures from selecting this
                    // contact again, since it only picks contacts whose photo is null.
                    contact.setPhoto(uploadedAttachmentUrl);
                    DataProvider.Contacts.update(_context, contact);
                    contact.saveToServer(_context);
                }else {
                    throw new Exception("Could not read bitmap");
                }
            }catch (Exception ex){
                Crittercism.logHandledException(ex);
            }
        }

        /**
         * Picks contacts that have a remote photo URL but no local file and starts one
         * DownloadImageTask per contact through AllerenApp.startTask. uploadAddressBook posts this
         * method to the main looper, so the tasks are created there.
         */
        private void downloadMissingContactPictures(){
            Cursor cursor = null;
            try{
                cursor = DataProvider.Contacts.findAll(_context);

                while (cursor.moveToNext()) {

                    AddressBookContact c = DataProvider.parseContact(cursor);
                    if (c.getPhoto() != null && c.getLocalPhoto() == null){
                        AllerenApp.startTask(new DownloadImageTask(c), new String[0]);
                    }
                }

            }catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {

                if(cursor != null)
                    cursor.close();
            }
        }
        /**
         * Sends local contacts that lack a server id to POST /contacts, then in the finish handler
         * starts the picture steps and notifies the contacts URI. The success handler is empty, so
         * nothing from the reply is written to the local table here.
         */
        private void uploadAddressBook() {
            SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {
                @Override
                public void onSuccess(String result) {
                }
            };

            SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                @Override
                public void onError(String result) {
                    Log.e(TAG, "Could not load address book.");
                }
            };

            // Does not read status, so the picture steps and the contacts notification follow a
            // failed POST as well as a successful one.
            SyncRestHelper.FinishHandler finishHandler = new SyncRestHelper.FinishHandler() {
                @Override
                public void onTaskFinish(boolean status, String result, SyncRestHelper task) {
//                    pictures upload task
                    uploadNewContactPictures();
                    // uploadNewContactPictures runs on the finish handler's thread, while the
                    // download scan is posted to the main looper so each DownloadImageTask is
                    // created and executed on the UI thread, as AsyncTask is designed to be.
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    downloadMissingContactPictures();
                                }
                    });
                    // Fires right after posting the download scan, before any DownloadImageTask
                    // has finished, so the downloaded pictures reach the table after this
                    // notification.
                    _context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
                }
            };

            List<AddressBookContact> contactList = new ArrayList<AddressBookContact>();

            Cursor cursor = null;
            try {
                cursor = DataProvider.Contacts.findAll(_context);

                while (cursor.moveToNext()) {

                    AddressBookContact c = DataProvider.parseContact(cursor);
                    // A contact whose id is not 24 characters long counts as not yet known to the
                    // server: it is collected and its id cleared before serialization, so the JSON
                    // sent carries no local id for it. Contacts with 24-character ids are left out
                    // of the upload.
                    if (c.getId().length() != 24){
                        contactList.add(c);
                        c.setId(null);
                    }
                }
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {

                if(cursor != null)
                    cursor.close();
            }

            /*
            *  This mess below fixes the numbers array to pass properly on to the server. It turns the
            *  numbers value from a quoted, escaped string into a plain JSON array of strings.
            */
            String jsonString = JSON.toJSONString(contactList);
            // Each "numbers" key in turn: String.replace rewrites every exact copy of its segment,
            // and the next search starts after it, so every contact's numbers become an array.
            int numbersIdx = jsonString.indexOf("\"numbers\"");
            while (numbersIdx != -1){
                // Finds the closing ]" of this contact's quoted numbers string. Traced: the
                // segment "numbers":"[\"555\",\"666\"]" becomes "numbers":["555","666"] after the
                // three replacements below, which drop the quote before [, drop the quote after ],
                // then turn every \" into a plain quote.
                int numberIdxEnd = jsonString.indexOf("]\"", numbersIdx);
                // With no ]" after the key, that contact's value stays as it is and the search
                // moves on to the next key.
                if (numberIdxEnd != -1){
                    String replacingString = jsonString.substring(numbersIdx, numberIdxEnd + 2);
                    String fixedString = replacingString.replace("\"[\\\"", "[\\\"")
                                                        .replace("\\\"]\"", "\\\"]")
                                                        .replace("\\\"", "\"");
                    jsonString = jsonString.replace(replacingString, fixedString);
                }
                numbersIdx = jsonString.indexOf("\"numbers\"", numbersIdx + 1);
            }

            // The rewritten JSON goes as the contacts parameter; the finish handler starts the
            // picture steps after this request.
            new SyncRestHelper(_context).from(AllerenApp.getApi() + "/contacts").withMethod(SyncRestHelper.Method.POST).withCredentials()
                    .withParam("contacts", jsonString).onError(errorHandler).onSuccess(successHandler).onFinish(finishHandler).execute();
        }

        /**
         * Fetches server contacts with GET /contacts and merges them into the local table. The
         * finish handler notifies the contacts URI and then starts uploadAddressBook without
         * reading status, so the upload follows a failed pull too.
         */
        private void pullAddressBook() {

            try {
                SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {

                    @Override
                    public void onSuccess(String result) {

                        ListItemResponse<AddressBookContact> contactsListResponse =
                                JSON.parseObject(result, new TypeReference<ListItemResponse<AddressBookContact>>() {
                                });

                        if (!contactsListResponse.isSuccess()) {
                            Log.e(TAG, "Failed to load Address Book.");
                        } else {

                            List<AddressBookContact> contacts = contactsListResponse.getData();

                            Iterator<AddressBookContact> iter = contacts.iterator();

                            while (iter.hasNext()) {

                                AddressBookContact contact = iter.next();

                                // Matches first by server id; when that finds nothing, a full scan
                                // looks for a local contact with the same name ignoring case, so a
                                // contact made on the device is updated in place instead of
                                // duplicated. Example: server "Ann" with id X and a local row
                                // "ann" with a local id update that local row with X's data.
                                AddressBookContact existingC = DataProvider.Contacts.findById(_context, contact.getId());

                                if (existingC == null) {
                                    Cursor cursor = null;
                                    try{
                                        cursor = DataProvider.Contacts.findAll(_context);

                                        while (cursor.moveToNext()) {

                                            AddressBookContact cContact = DataProvider.parseContact(cursor);
                                            if (cContact.getName().equalsIgnoreCase(contact.getName())){
                                                existingC = cContact;
                                                break;
                                            }
                                        }
                                    }catch (Exception ex) {
                                        Crittercism.logHandledException(ex);
                                    } finally {

                                        if(cursor != null)
                                            cursor.close();
                                    }
                                }

                                if (existingC == null) {
                                    DataProvider.Contacts.insert(_context, contact);
                                } else {
                                    // Copies the local row's localPhoto onto the server copy
                                    // before the update keyed by the local row's id, so the
                                    // on-device picture path survives the overwrite.
                                    contact.setLocalPhoto(existingC.getLocalPhoto());
                                    DataProvider.Contacts.update(_context, contact, existingC.getId());
                                }
                            }
                        }
                    }
                };
                SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String result) {
                        Log.e(TAG, "Could not load address book.");
                    }
                };

                SyncRestHelper.FinishHandler finishHandler = new SyncRestHelper.FinishHandler() {
                    @Override
                    public void onTaskFinish(boolean status, String result, SyncRestHelper task) {
                        _context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
                        uploadAddressBook();
                    }
                };

                new SyncRestHelper(_context).from(AllerenApp.getApi() + "/contacts").withMethod(SyncRestHelper.Method.GET).withCredentials()
                        .onError(errorHandler).onSuccess(successHandler).onFinish(finishHandler).execute();
            } catch (Exception e) {
                Crittercism.logHandledException(e);
                // When building or running the request throws, the contacts URI is still notified,
                // but uploadAddressBook is not reached in this case.
                _context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
            }
        }

        /**
         * Downloads one contact's remote photo, stores it under the app's files directory and
         * records that path as the contact's localPhoto. The urls argument is ignored because the
         * URL comes from the contact, and callers pass an empty array.
         */
        private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

            AddressBookContact _abContact;

            public DownloadImageTask(AddressBookContact abContact){
                _abContact = abContact;
            }

            protected Bitmap doInBackground(String... urls) {
                Bitmap icon = null;
                try {
                    InputStream in = new URL(_abContact.getPhoto()).openStream();
                    // decodeStream returns null for bytes that are not an image, and any network
                    // error also leaves icon null; onPostExecute then only logs.
                    icon = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return icon;
            }

            /**
             * Runs on the main thread as AsyncTask's post-execute step, so the compress and file
             * write below happen there. Files are named by the current millisecond inside
             * filesDir/bitmapIdx, which mkdirs creates on first use.
             */
            protected void onPostExecute(Bitmap result) {
                if (result != null){
                    File bitmapDir = AllerenApp.getContext().getFilesDir();
                    File bitmapIdx = new File(bitmapDir.getAbsolutePath() + "/bitmapIdx");
                    if (!bitmapIdx.exists()){
                        bitmapIdx.mkdirs();
                    }
                    final File bitmapAsFile = new File(bitmapIdx.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
                    // If a file with this millisecond name already exists, nothing is written and
                    // the contact keeps a null localPhoto, so it is picked again on the next sync.
                    if (!bitmapAsFile.exists()){
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        result.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        try {
                            final OutputStream outputStream = new FileOutputStream(bitmapAsFile);
                            baos.writeTo(outputStream);
                            baos.close();

                            outputStream.flush();
                            outputStream.close();
                            _abContact.setLocalPhoto(bitmapAsFile.getAbsolutePath());
                            // Saving the path keeps downloadMissingContactPictures from selecting
                            // this contact again, since it only picks contacts whose localPhoto is
                            // null.
                            DataProvider.Contacts.save(_context, _abContact);
                        } catch (Exception ex) {
                            Crittercism.logHandledException(ex);
                        }
                    }
                } else {
                    Log.e(Offer.class.getName(), "Could not get image");
                }
            }
        }
    }

    /**
     * Pulls interview subscriptions from the interview API, upserts each one stamped with the
     * current account, downloads its custom ringtone, and deletes local interviews that are
     * missing from the response.
     */
    public static class SynchronizeInterviewsThread extends Thread {

        private final String TAG = SynchronizeInterviewsThread.class.getName();
        private final Context _context;

        public SynchronizeInterviewsThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {


            Account acc = AllerenApp.getAccount();

            // Interviews sync only with a signed-in account, and then only if isAllerenApp is false
            // or the account's tests map has key "3".
            if (acc != null && (!AllerenApp.isAllerenApp() || (acc.getTests() != null && acc.getTests().containsKey("3")))){
                Log.d(TAG, "Running Synchronize Interviews");

                try {

                    SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {

                        @Override
                        public void onSuccess(String result) {

                            ListItemResponse<Interview> interviewsListResponse =
                                    JSON.parseObject(result.replace("_id", "id") , new TypeReference<ListItemResponse<Interview>>() {
                                    });

                            if (!interviewsListResponse.isSuccess()) {
                                Log.e(TAG, "Failed to load Interviews");
                            } else {

                                List<Interview> interviews = interviewsListResponse.getData();

                                Iterator<Interview> iter = interviews.iterator();

                                while (iter.hasNext()) {

                                    Interview newInterview = iter.next();

                                    Interview existingI = DataProvider.Interviews.find(_context, newInterview.getId());

                                    // Each interview is tied to the account read at this moment
                                    // and marked active before it is inserted or updated by id.
                                    Account acc = AllerenApp.getAccount();
                                    newInterview.setAcc(acc.getId());
                                    newInterview.setStatus(true);

                                    if (existingI == null) {
                                        DataProvider.Interviews.insert(_context, newInterview);
                                    } else {
                                        DataProvider.Interviews.update(_context, newInterview);
                                    }

                                    // Called with false for every interview in the response,
                                    // whether it was inserted or updated.
                                    newInterview.downloadCustomRingtone(false);
                                }

                                //check for deleted interviews
                                Cursor cursor = null;
                                try {

                                    // Every local interview is compared against the whole response
                                    // by case-insensitive id and deleted when not found; 20 local
                                    // and 15 returned rows make up to 300 id checks. An empty
                                    // successful response therefore deletes every local interview.
                                    cursor = DataProvider.Interviews.findAll(_context);

                                    while (cursor.moveToNext()) {

                                        Interview existingInterview = DataProvider.parseInterview(cursor);
                                        boolean disableInterview = true;

                                        for (Interview interview : interviews) {
                                            if (interview.getId().equalsIgnoreCase(existingInterview.getId())) {
                                                disableInterview = false;
                                                break;
                                            }
                                        }

                                        if (disableInterview) {
                                            existingInterview.setStatus(false);
                                            DataProvider.Interviews.delete(_context, existingInterview);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Crittercism.logHandledException(ex);
                                    Log.e(TAG, "Error Syncing Interviews " + ex.getMessage());
                                } finally {

                                    if (cursor != null)
                                        cursor.close();
                                }
                            }
                        }
                    };

                    SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                        @Override
                        public void onError(String result) {
                            Log.e(TAG, "Could not load interviews.");
                        }
                    };

                    SyncRestHelper.FinishHandler finishHandler = new SyncRestHelper.FinishHandler() {
                        @Override
                        public void onTaskFinish(boolean status, String result, SyncRestHelper task) {
                            // Notifies the interviews URI after the request without reading
                            // status.
                            _context.getContentResolver().notifyChange(AllerenApp.getInterviewsUrl(), null);
                        }
                    };

                    new SyncRestHelper(_context).from(AllerenApp.getIvApi() + "/interviews/subscriptions").withMethod(SyncRestHelper.Method.GET).withCredentials()
                            .onError(errorHandler).onSuccess(successHandler).onFinish(finishHandler).execute();
                } catch (Exception e) {
                    Crittercism.logHandledException(e);
                    _context.getContentResolver().notifyChange(AllerenApp.getInterviewsUrl(), null);
                }
            }
        }
    }

    /**
     * Pulls the blocked-number list and upserts each entry. Unlike the number and interview syncs
     * there is no removal pass, so local entries absent from the response stay as they are.
     */
    public static class SynchronizeBlockedNumbersThread extends Thread {

        private final String TAG = SynchronizeBlockedNumbersThread.class.getName();
        private final Context _context;

        public SynchronizeBlockedNumbersThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {

            Log.d(TAG, "Running Synchronize Blocked Numbers");

            try {

                SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {

                    @Override
                    public void onSuccess(String result) {

                        ListItemResponse<BlockedNumber> blockedNumbersListResponse =
                                JSON.parseObject(result.replace("_id", "id") , new TypeReference<ListItemResponse<BlockedNumber>>() {
                                });

                        if (!blockedNumbersListResponse.isSuccess()) {
                            Log.e(TAG, "Failed to load Blocked Numbers.");
                        } else {

                            List<BlockedNumber> numbers = blockedNumbersListResponse.getData();

                            Iterator<BlockedNumber> iter = numbers.iterator();

                            while (iter.hasNext()) {

                                BlockedNumber number = iter.next();

                                // Looking up by the number value, not the id, decides between
                                // insert and update.
                                BlockedNumber existingH = DataProvider.BlockedNumbers.find(_context, number.getNumber());

                                if (existingH == null) {
                                    DataProvider.BlockedNumbers.insert(_context, number);
                                } else {
                                    DataProvider.BlockedNumbers.update(_context, number);
                                }
                            }

                        }
                    }
                };
                SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String result) {
                        Log.e(TAG, "Could not load blocked numbers.");
                    }
                };

                SyncRestHelper.FinishHandler finishHandler = new SyncRestHelper.FinishHandler() {
                    @Override
                    public void onTaskFinish(boolean status, String result, SyncRestHelper task) {
                        _context.getContentResolver().notifyChange(AllerenApp.getBlockedNumbersUrl(), null);
                    }
                };

                new SyncRestHelper(_context).from(AllerenApp.getApi() + "/numbers/blocked").withMethod(SyncRestHelper.Method.GET).withCredentials()
                        .onError(errorHandler).onSuccess(successHandler).onFinish(finishHandler).execute();
            } catch (Exception e) {
                Crittercism.logHandledException(e);
                _context.getContentResolver().notifyChange(AllerenApp.getBlockedNumbersUrl(), null);
            }
        }
    }

    /**
     * Pulls events and merges them into the events table, dismissing an optional progress dialog
     * when the request finishes.
     */
    public static class SynchronizeEventsThread extends Thread {

        private final String TAG = SynchronizeEventsThread.class.getName();
        private final Context _context;
        /**
         * Null when built with the one-argument constructor, as onStartCommand and the periodic
         * loop do; it is passed to AllerenApp.dismissDialog either way.
         */
        private final ProgressDialog _progressDialog;

        public SynchronizeEventsThread(Context context) {
            _context = context;
            _progressDialog = null;
        }

        public SynchronizeEventsThread(Context context, ProgressDialog progressDialog) {
            _context = context;
            _progressDialog = progressDialog;
        }

        @Override
        public void run() {

            Log.d(TAG, "Running Synchronize Events");

            try {

                SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {

                    @Override
                    public void onSuccess(String result) {

                        ListItemResponse<History> historyResponse =
                                JSON.parseObject(result, new TypeReference<ListItemResponse<History>>() {
                                });

                        if (!historyResponse.isSuccess()) {
                            Log.e(TAG, "Failed to load events.");
                        } else {

                            List<History> histories = historyResponse.getData();

                            Iterator<History> iter = histories.iterator();

                            // An empty table takes one bulkInsert of the whole list; otherwise
                            // each event is looked up by id and inserted or updated. A first run
                            // with 500 events makes one bulk call instead of 500 lookups, while a
                            // table holding even one row takes the per-item path.
                            if (DataProvider.Events.count(_context) == 0) {
                                Log.d(TAG, "Bulk Inserting");
                                DataProvider.Events.bulkInsert(_context, histories, false);
                            } else {

                                while (iter.hasNext()) {

                                    History history = iter.next();

                                    if (DataProvider.Events.find(_context, history.getId()) == null) {
                                        DataProvider.Events.insert(_context, history, false);
                                    } else {
                                        DataProvider.Events.update(_context, history, false);
                                    }
                                }
                            }

                        }
                    }
                };
                SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String result) {
                        Log.e(TAG, "Could not load events.");
                    }
                };

                SyncRestHelper.FinishHandler finishHandler = new SyncRestHelper.FinishHandler() {
                    @Override
                    public void onTaskFinish(boolean status, String result, SyncRestHelper task) {
                        // Dismisses the dialog before notifying the events URI, whatever status
                        // the request ended with.
                        AllerenApp.dismissDialog(_progressDialog);
                        _context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
                    }
                };

                // The newest stored event's timestamp is appended as a path segment: timestamp T
                // gives /events/T, and an empty table requests plain /events.
                History latestEvent = DataProvider.Events.findLatest(_context);

                new SyncRestHelper(_context).from(AllerenApp.getApi() + "/events" + (latestEvent == null ? "" : "/" + latestEvent.getTimestamp())).withMethod(SyncRestHelper.Method.GET).withCredentials()
                        .onError(errorHandler).onSuccess(successHandler).onFinish(finishHandler).execute();
            } catch (Exception e) {
                Crittercism.logHandledException(e);
                _context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
            }
        }
    }

    /**
     * Pulls the account's phone numbers, upserts each by number string while keeping the local
     * send-to-voicemail flag, and marks local numbers missing from the response inactive instead
     * of deleting them. There is no finish handler, so this sync notifies no content URI.
     */
    public static class SynchronizeNumbersThread extends Thread {

        private final String TAG = SynchronizeNumbersThread.class.getName();
        private final Context _context;

        public SynchronizeNumbersThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {

            Log.d(TAG, "Running Synchronize Numbers");


            try {
                SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {

                    @Override
                    public void onSuccess(String result) {

                        ListItemResponse<PhoneNumber> numberResponse =
                                JSON.parseObject(result, new TypeReference<ListItemResponse<PhoneNumber>>() {
                                });

                        if (!numberResponse.isSuccess()) {
                            Log.e(TAG, "Could not load numbers.");
                        } else {

                            List<PhoneNumber> numbers = numberResponse.getData();

                            // An empty successful list skips both the upsert and the deactivation
                            // pass, so every local number keeps its current status.
                            if (numbers.size() == 0) {

                                Log.i(TAG, "Could not find any numbers.");

                            } else {

                                Iterator<PhoneNumber> iter = numbers.iterator();

                                while (iter.hasNext()) {

                                    PhoneNumber number = iter.next();

                                    PhoneNumber existingNumber = DataProvider.Numbers.find(_context, number.getNumber());

                                    if(existingNumber == null){

                                        DataProvider.Numbers.insert(_context, number);

                                    } else {

                                        // The voicemail flag is carried over from the local row so
                                        // the update does not replace it with the server's value.
                                        number.setSendToVoicemail(existingNumber.isSendToVoicemail());
                                        DataProvider.Numbers.update(_context, number);
                                    }
                                }

                                //check for deleted numbers
                                Cursor cursor = null;
                                try {

                                    cursor = DataProvider.Numbers.findAll(_context);

                                    while (cursor.moveToNext()) {

                                        PhoneNumber existingNumber = DataProvider.parseNumber(cursor);
                                        boolean disableNumber = true;

                                        for (PhoneNumber number : numbers) {
                                            // Matching here is by case-insensitive id, while the
                                            // upsert above matched by number string; a local row
                                            // is deactivated when no returned number has its id.
                                            if (number.getId().equalsIgnoreCase(existingNumber.getId())) {
                                                disableNumber = false;
                                                break;
                                            }
                                        }

                                        if (disableNumber) {
                                            // Status false with an update, not a delete, so the
                                            // row stays in the table with its other fields.
                                            existingNumber.setStatus(false);
                                            DataProvider.Numbers.update(_context, existingNumber);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Crittercism.logHandledException(ex);
                                } finally {

                                    if (cursor != null)
                                        cursor.close();
                                }
                            }
                        }
                    }
                };
                SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String result) {
                        Log.e(TAG, "Could not load numbers.");
                    }
                };

                new SyncRestHelper(_context).from(AllerenApp.getApi() + "/phones").withMethod(SyncRestHelper.Method.GET).withCredentials()
                        .onSuccess(successHandler).onError(errorHandler).execute();

            } catch (Exception e) {
                Crittercism.logHandledException(e);
            }
        }
    }

    /**
     * Fetches the signed-in account from the API root and stores it as signed in, inserting when
     * no account row is found and updating otherwise.
     */
    public static class SynchronizeAccountsThread extends Thread {

        private final String TAG = SynchronizeAccountsThread.class.getName();
        private final Context _context;

        public SynchronizeAccountsThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {

            Log.d(TAG, "Running Synchronize Accounts");

            try {
                SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {

                    @Override
                    public void onSuccess(String result) {

                        SingleItemResponse<Account> response =
                                JSON.parseObject(result, new TypeReference<SingleItemResponse<Account>>() {
                                });

                        // This single-item response is checked with isError, unlike the list
                        // syncs, which check isSuccess.
                        if (response.isError()) {
                            Log.e(TAG, "Could not load account.");
                        } else {

                            Account account = response.getData();
                            // Marked signed in before storing, whether the row is new or updated.
                            account.setSignedIn(true);
                            // find takes no id, so the insert-or-update choice does not depend on
                            // the returned account's id.
                            Account existingAccount = DataProvider.Accounts.find(_context);
                            if (existingAccount == null) {
                                DataProvider.Accounts.insert(_context, account);
                            } else {
                                DataProvider.Accounts.update(_context, account);
                            }
                        }
                    }
                };
                SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String result) {
                        Log.e(TAG, "Could not load account.");
                    }
                };
                new SyncRestHelper(_context).from(AllerenApp.getApi() + "/").withMethod(SyncRestHelper.Method.GET).withCredentials()
                        .onSuccess(successHandler).onError(errorHandler).execute();
            } catch (Exception e) {
                Crittercism.logHandledException(e);
            }
        }
    }
}
