/*
 * Shows one conversation between the user's own phone number and another number, and lets the user
 * call that number or send a text message with an optional picture. onCreate puts the audio into
 * in-call mode and then runs bindControls, bindData and bindListeners in that order. bindData
 * reads both numbers from the launching intent; when the other number is missing, the user types
 * or picks one until validate() accepts it and bindContact fills the header. History loads off the
 * main thread in LoadContactHistoryTask, which runs again on onEventsChanged and on later resumes.
 * An attached picture in _attachmentUri cuts the text limit from 160 to 120 characters; on send it
 * becomes a pending event that is uploaded to S3 with temporary credentials from the app's API and
 * sent only after the upload.
 */
package com.alleren.base.activities.numbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.alleren.base.BitmapLoader;
import com.alleren.base.ContactsIdx;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.TextDrawable;
import com.alleren.base.activities.contacts.ContactEditor;
import com.alleren.base.activities.contacts.ContactList;
import com.alleren.base.adapters.ContactsAdapter;
import com.alleren.base.adapters.ConversationsContactAdapter;
import com.alleren.base.components.RoundedImageView;
import com.alleren.base.helpers.PhoneNumberValidator;
import com.alleren.base.helpers.http.SyncRestHelper;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.listeners.TextWatcher;
import com.alleren.base.models.client.Contact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.queues.SMSQueue;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * State lives in the fields below and is shared by the listener callbacks and by the two inner
 * AsyncTasks, all of which read and write the activity's fields directly.
 */
public class ConversationsContact extends BaseActivity {
    /**
     * Created only when no other number is known at bind time; it drives the contact search while
     * the user types.
     */
    private DialpadListener _dialpadListener;

    private Button _btnAddUnknown;
    private View _loKnownContact;
    private View _loUnknownContact;
    private TextView _tvName;
    private TextView _tvNumber;
    private ListView _lvConversation;
    private View _loMessage;
    private EditText _etMessage;
    private ImageButton _btnSend;
    private EditText _etContact;
    private Button _btnAddContact;
    private Spinner _sContacts;
    private RoundedImageView _ivPhoto;
    private Button _btnAttach;
    private android.widget.Button _btnCall;

    /**
     * Codes a calling activity gets back under XTRAS_ACTION from done(); onBackPressed passes
     * NEXT_NONE.
     */
    public static final int NEXT_NONE = 0;
    public static final int NEXT_EXTEND = 1;
    public static final int NEXT_CALL = 2;
    /**
     * The other party's number. It stays null until the intent supplies it or isValid accepts a
     * typed one, and bindListeners, sendSms, the call button and onEventsChanged all branch on it.
     */
    private String _otherNumber;

    /**
     * Request codes for the two contact pickers. onActivityResult also uses 0 and 1 for the
     * add-contact screens and the ATTACH_* codes for pictures, so every code must stay distinct.
     */
    private static final int RESULT_CODE_PICK_CONTACT = 1818;
    private static final int RESULT_CODE_PICK_CONTACT_FROM_APP = 1919;

    private TextView _tvLength;
    /**
     * onCreate saves the audio mode it overrides into oldAudioMode, and onPause puts it back.
     */
    private AudioManager _audioManager;
    private int oldAudioMode;
    private int oldRingerMode;
    /**
     * Event count from the previous history load; onPostExecute compares against it to decide
     * whether to scroll.
     */
    private int oldEventsCount = 0;
    /**
     * Current message length limit: 160 with no attachment, 120 with one. The LengthFilter on the
     * message field and the characters-left label both read it.
     */
    private int SMS_MAXTEXT = 160;
    /**
     * False until the first onResume, so the history load started from onCreate is not repeated
     * straight away.
     */
    private boolean didCreate = false;
    /**
     * When true, the next non-empty history load skips the scroll to the newest row; onPostExecute
     * resets it after one use.
     */
    private boolean stopScroll = false;

    /**
     * Search matches for the typed number. DialpadListener fills it, and the ContactsAdapter set
     * in bindData shows it. The instance is never replaced, so notifyDataSetChanged is enough to
     * show new contents.
     */
    private final ArrayList<Contact> _contacts = new ArrayList<Contact>();

    private ImageLoader imageLoader;

    /**
     * Request codes for a gallery pick and a camera capture.
     */
    private static int ATTACH_PICTURE = 1711;
    private static int ATTACH_CAMERA_PICTURE = 1712;

    /**
     * Picture waiting to be sent. While it is non-null the limit is 120, send is enabled even with
     * no text, and sendSms goes through the upload path.
     */
    private Uri _attachmentUri;

    private RelativeLayout _rlAttachment;
    private ImageView _ivAttachment;

    private Button _btnViewAttachment;
    private Button _btnReplaceAttachment;
    private Button _btnRemoveAttachment;

    private ConversationsContactAdapter _conversationsContactAdapter;


    /**
     * Takes the shared image loader once; both photo loaders below use it.
     */
    public ConversationsContact() {
        imageLoader = ImageLoader.getInstance();

    }

    /**
     * Looks up every view. It must run after setContentView and before bindData and bindListeners,
     * which use these fields. Send starts disabled until there is text or an attachment.
     */
    private void bindControls() {
        _loUnknownContact = findViewById(R.id.conversationsContact_loUnknownContact);
        _sContacts = (Spinner)findViewById(R.id.conversationsContact_sContacts);
        _etContact = (EditText)findViewById(R.id.conversationsContact_etContact);

        _loKnownContact = findViewById(R.id.conversationsContact_loKnownContact);
        _ivPhoto = (RoundedImageView)findViewById(R.id.conversationsContact_ivPhoto);
        _tvName = (TextView)findViewById(R.id.conversationsContact_tvName);
        _tvNumber = (TextView)findViewById(R.id.conversationsContact_tvNumber);
        _btnAddUnknown = (Button)findViewById(R.id.conversationsContact_btnAddUnknown);

        _lvConversation = (ListView)findViewById(R.id.conversationsContact_lvConversation);
        _lvConversation.setSelector(new ColorDrawable(Color.TRANSPARENT));
        _lvConversation.setItemsCanFocus(false);
        // Stacking from the bottom with normal transcript mode opens the list at the newest rows
        // and follows new rows while the user is already at the end.
        _lvConversation.setStackFromBottom(true);
        _lvConversation.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        _lvConversation.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL );

        _loMessage = findViewById(R.id.conversationsContact_loMessage);
        _etMessage = (EditText)findViewById(R.id.conversationsContact_etMessage);
        _tvLength = (TextView) findViewById(R.id.conversationsContact_tvLength);

        _btnSend = (ImageButton) findViewById(R.id.conversationsContact_btnSend);
        _btnSend.setEnabled(false);
        sendProgress = (ProgressBar) findViewById(R.id.conversationsContact_sendProgress);

        // Initial limit is 160 because no attachment exists yet.
        _etMessage.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(SMS_MAXTEXT)
        });

        _rlAttachment = (RelativeLayout) findViewById(R.id.conversationsContact_loAttachment);
        _ivAttachment = (ImageView) findViewById(R.id.conversationContact_ivAttachment);
        _btnViewAttachment = (Button) findViewById(R.id.attachment_view);
        _btnReplaceAttachment = (Button) findViewById(R.id.attachment_replace);
        _btnRemoveAttachment = (Button) findViewById(R.id.attachment_remove);

        _btnCall = (android.widget.Button) findViewById(R.id.conversationsContact_btnCall);

        // Sizes the phone icon to 80% of its intrinsic size, shifted left. For a 48x48 icon at
        // normal density the bounds are (-10, 2, 28, 40); at low density they are (-5, 0, 33, 38).
        final Drawable phonedrawable = getResources().getDrawable(R.drawable.ic_action_white_action_phone_start);

        if (getApplicationContext().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
            phonedrawable.setBounds(
                    -5,
                    0,
                    (int)(phonedrawable.getIntrinsicWidth()*0.8)-5,
                    (int)(phonedrawable.getIntrinsicHeight()*0.8)
            );
        } else {
            phonedrawable.setBounds(
                    -10,
                    2,
                    (int)(phonedrawable.getIntrinsicWidth()*0.8)-10,
                    (int)(phonedrawable.getIntrinsicHeight()*0.8)+2
            );
        }
        // ScaleDrawable.getDrawable returns the wrapped icon, so the button gets phonedrawable
        // with the bounds set above.
        ScaleDrawable phonesd = new ScaleDrawable(phonedrawable, Gravity.NO_GRAVITY, _btnCall.getHeight(), _btnCall.getHeight());

        _btnCall.setCompoundDrawables(phonesd.getDrawable(), null, null, null);

        _btnAttach = (Button) findViewById(R.id.conversationsContact_btnAttach);
        _btnAddContact = (Button) findViewById(R.id.conversationsContact_btnAddContact);
    }

    /**
     * Opens the system insert-or-edit contact screen with the other number filled in; its result
     * comes back with request code 0. If no app handles the intent, the exception is logged and
     * nothing is shown.
     */
    private void addContactToPhone() {
        try {
            Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            i.putExtra("finishActivityOnSaveCompleted", true); // the contacts app's extra key; the SDK has no constant for it
            i.putExtra(ContactsContract.Intents.Insert.PHONE, _otherNumber);

            startActivityForResult(i, 0);

        } catch (ActivityNotFoundException anf) {
            Crittercism.logHandledException(anf);
        }
    }

    /**
     * Opens the app's own contact editor as a modal. It uses request code 1, which
     * onActivityResult rebinds on whatever result code comes back.
     */
    private void addContactToApp() {
        Intent i = new Intent(this, ContactEditor.class);
        i.putExtra("XTRAS_OTHER_NUMBER", _otherNumber);
        i.putExtra("XTRAS_MODAL", true);
        startActivityForResult(i, 1);
    }

    /**
     * Dispatches on the request code. Every branch except code 1 needs RESULT_OK, so cancelling
     * the app's contact editor still refreshes the header.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // Reindexes contacts so that later findContact calls see the newly saved contact.
            AllerenApp.indexContacts();
            Uri uri = returnedIntent.getData();

            if (uri != null) {
                Cursor cursor = null;

                try {
                    // Reads the saved contact's photo and name from the returned URI. Any failure
                    // is logged and leaves the header as it was.
                    cursor =  getContentResolver().query(
                            uri,
                            new String[]{
                                    ContactsContract.Contacts.PHOTO_URI,
                                    ContactsContract.Contacts.DISPLAY_NAME
                            },
                            null,
                            null,
                            null);

                    cursor.moveToFirst();
                    String photo = cursor.getString(0);
                    String name = cursor.getString(1);

                    if (photo != null) {
                        String photoUri = Uri.parse(photo).toString();

                        // When the photo URI contains the numeric id of the app's contact icon
                        // resource, that drawable is set directly instead of going through the
                        // image loader.
                        if (photoUri.contains(String.valueOf(R.drawable.app_contact_icon))) {
                            _ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.app_contact_icon));
                        }
                        else {
                            loadPhotoForUri(photoUri);
                        }
                    }
                    // A saved contact no longer needs the add button, so the call button goes back
                    // to the right edge, undoing bindContact's layout for an unknown number.
                    _btnAddUnknown.setVisibility(View.GONE);
                    _tvName.setText(name);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _btnCall.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    _btnCall.setLayoutParams(params);

                } catch (Exception e) {
                    Crittercism.logHandledException(e);
                } finally {
                    if (cursor != null) cursor.close();
                }


            }
        } else if (requestCode == 1) {
            bindContact();
        } else if (resultCode == Activity.RESULT_OK && requestCode == ATTACH_PICTURE) {
            // Gallery pick. The URI is stored before decoding, so a load failure in the listener
            // must clear it again.
            Uri uri = returnedIntent.getData();
            _attachmentUri = uri;

            if (uri != null) {
                try {
                    // getPath returns a file path only when the provider exposes the DATA column.
                    // Otherwise the URI is loaded asynchronously through the image loader, and on
                    // failure the attachment is dropped and the preview hidden.
                    String imageFilePath = getPath(_attachmentUri);
                    _ivAttachment.setImageBitmap(null);

                    if (imageFilePath == null) {
                        imageLoader.loadImage(_attachmentUri.toString(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {}

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {}

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                _attachmentUri = null;
                                _rlAttachment.setVisibility(View.GONE);
                                Toast.makeText(ConversationsContact.this, "Failed to load image.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                _ivAttachment.setImageBitmap(loadedImage);
                            }
                        });
                    } else {
                        // With a file path, the true flag makes getResizedImage decode straight
                        // from the file with a FileInputStream.
                        _ivAttachment.setImageBitmap(getResizedImage(Uri.parse(imageFilePath), true));
                    }

                    _rlAttachment.setVisibility(View.VISIBLE);
                    _ivAttachment.setVisibility(View.VISIBLE);

                    updateSendButtonEnabled();

                    // The limit drops to 120 because a picture is attached. updateSMSLimit also
                    // cuts longer text, so 150 typed characters become their first 120.
                    SMS_MAXTEXT = 120;
                    updateSMSLimit();

                } catch (Exception e) {
                    Crittercism.logHandledException(e);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == ATTACH_CAMERA_PICTURE) {
            // takePhoto told the camera to write to the fixed temp file. Moving it to a name built
            // from the current time keeps the next capture from overwriting it and keeps
            // deleteTempFile from removing it.
            File file = getTempFile(this);
            final File newPath = new File(AllerenApp.getWorkingDirectory(), this.getPackageName());

            if (!newPath.exists()) {
                newPath.mkdir();
            }

            File renamed = new File(newPath, String.valueOf(System.currentTimeMillis()) + ".jpg");
            file.renameTo(renamed);

            try {
                _attachmentUri = Uri.fromFile(renamed);

                _rlAttachment.setVisibility(View.VISIBLE);
                _ivAttachment.setVisibility(View.VISIBLE);

                // The false flag sends the file: URI through the content resolver in readBitmap.
                _ivAttachment.setImageBitmap(getResizedImage(_attachmentUri, false));

                SMS_MAXTEXT = 120;
                updateSMSLimit();

                updateSendButtonEnabled();

            } catch (Exception e) {
                Crittercism.logHandledException(e);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RESULT_CODE_PICK_CONTACT) {
            // Phone address book pick: takes the contact id from the picked URI, queries the phone
            // URI with that id appended, and copies the first number row into the contact field.
            Uri contactData = returnedIntent.getData();
            Cursor c = null;

            try {

                c =  getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {

                    String id =c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                    Cursor phones = null;

                    try {
                        phones = getContentResolver().query(
                                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id),
                                null,
                                null,
                                null, null);

                        if (phones.moveToFirst()) {
                            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Setting the text runs DialpadListener, which searches for matching
                            // contacts.
                            _etContact.setText(number);

                            // After 500 ms, focus moves to the message field and the keyboard is
                            // forced open. If the contact field held focus, losing it runs
                            // validate() through the focus listener, which accepts the number and
                            // binds the conversation.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (_etMessage.requestFocus()) {
                                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(_etMessage, InputMethodManager.SHOW_FORCED);
                                    }

                                }
                            }, 500);
                        }
                    } catch (Exception e) {
                        Crittercism.logHandledException(e);
                    } finally {
                        if (phones != null) phones.close();
                    }
                }

            } catch (Exception e) {
                Crittercism.logHandledException(e);
            } finally {
                if (c != null) c.close();
            }
        } else if(resultCode == Activity.RESULT_OK && requestCode == RESULT_CODE_PICK_CONTACT_FROM_APP) {
            // The app's own picker returns the number under XTRAS_NUMBER; it is then handled like
            // a phone book pick.
            Bundle bundle = returnedIntent.getExtras();

            if (bundle != null) {
                String number = bundle.getString("XTRAS_NUMBER");

                if (number != null) {
                    _etContact.setText(number);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (_etMessage.requestFocus()) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(_etMessage, InputMethodManager.SHOW_FORCED);
                            }

                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Returns the file path of a media URI from the MediaStore DATA column. It returns null when
     * the query finds no row, lacks the column or throws, and callers treat null as "load through
     * the image loader".
     */
    public String getPath(Uri uri) {
        String res = null;

        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(uri, proj, null, null, null);

            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
        } catch(Exception ex) {
            Crittercism.logHandledException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return res;
    }

    /**
     * Loads a contact photo asynchronously after passing the URI through BitmapLoader's
     * conversion. A failure shows the default avatar; a success sets the corner radius to half the
     * width so a square photo shows as a circle, for example radius 48 for a 96-pixel photo.
     */
    private void loadPhotoForUri(String uri) {
        imageLoader.loadImage(
                BitmapLoader.getImageLoaderProperContactPhotoURI(uri),
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri,
                                                View view, FailReason failReason) {
                        _ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));

                    }

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {

                        _ivPhoto.setCornerRadius(loadedImage.getWidth() / 2);
                        _ivPhoto.setImageBitmap(loadedImage);
                    }
                });
    }

    /**
     * Fills the header for _otherNumber and starts the history load. If the contact lookup returns
     * null or the own number is missing, the user is sent home and nothing else is bound.
     */
    private void bindContact() {
        final Contact contact = ContactsIdx.getInstance(this).findContact(_otherNumber);
        final PhoneNumber number = getNumber();

        if (contact == null || number == null) {
            GoTo.Home();
            return;
        }

        if (contact.hasPhoto()) {
            String photoUri = contact.getPhoto().toString();
            loadPhotoForUri(photoUri);
        } else {
            _ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
        }

        // A contact without an id is not saved in an address book. The add button is shown with a
        // chooser, and the call button's right alignment is cleared (0 removes the rule) so both
        // buttons fit.
        if (contact.getId() == null) {
            _btnAddUnknown.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _btnCall.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            _btnCall.setLayoutParams(params);

            _btnAddUnknown.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Item order matters: index 0 opens the phone address book and index 1 opens
                    // the app's own editor.
                    final CharSequence[] items = {
                            "Phone Address Book",
                            getResources().getString(R.string.numberSettings_tvAddressBook)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ConversationsContact.this);
                    builder.setTitle("Add Contact To")
                            .setItems(
                                    items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                addContactToPhone();
                                            } else if (which == 1) {
                                                addContactToApp();
                                            }
                                        }
                                    }).show();
                }
            });
        } else {
            _btnAddUnknown.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _btnCall.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            _btnCall.setLayoutParams(params);
        }

        // Tapping the name or number offers a home-screen shortcut. It is a broadcast with the
        // launcher's install action, carrying an intent back to this activity with both numbers as
        // extras, so bindData reopens this same conversation.
        final View.OnClickListener clicky = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ConversationsContact.this)
                        .setTitle("Create a shortcut")
                        .setMessage("Do you want to create a shortcut for this contact on your home-screen?")
                        .setPositiveButton("Yes. Do it.", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                getApplicationContext().sendBroadcast(new Intent()
                                                .putExtra(
                                                        "android.intent.extra.shortcut.INTENT",
                                                        new Intent(getApplicationContext(), ConversationsContact.class)
                                                                .putExtra("XTRAS_NUMBER", number.getNumber())
                                                                .putExtra("XTRAS_OTHER_NUMBER", contact.getNumber())
                                                                .setAction(Intent.ACTION_VIEW)
                                                )
                                                .putExtra(
                                                        "android.intent.extra.shortcut.NAME",
                                                        contact.getName()
                                                )
                                                .putExtra(
                                                        "android.intent.extra.shortcut.ICON_RESOURCE",
                                                        Intent.ShortcutIconResource.fromContext(
                                                                getApplicationContext(),
                                                                R.drawable.app_icon
                                                        )
                                                ).setAction("com.android.launcher.action.INSTALL_SHORTCUT")
                                );
                            }
                        })
                        .setNegativeButton("Maybe later.", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();
            }
        };
        _tvName.setOnClickListener(clicky);
        _tvNumber.setOnClickListener(clicky);

        _tvName.setText(contact.getName());
        _tvNumber.setText(contact.getNumber());

        // History loads off the main thread; the rows arrive in
        // LoadContactHistoryTask.onPostExecute.
        AllerenApp.startTask(new LoadContactHistoryTask(this, getNumber(), _otherNumber));

        _lvConversation.setFooterDividersEnabled(false);
        _lvConversation.setHeaderDividersEnabled(false);
        _lvConversation.setDividerHeight(0);
    }

    /**
     * Works out the limit again from whether an attachment is pending, then reapplies the filter,
     * the send state, the truncation and the label. The filter only limits new input, so existing
     * text is cut explicitly. For example, 20 characters with an attachment shows "100 characters
     * left".
     */
    private void updateSMSLimit() {
        if (_attachmentUri != null) {
            SMS_MAXTEXT = 120;

        } else {
            SMS_MAXTEXT = 160;
        }
        _etMessage.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(SMS_MAXTEXT)
        });

        // Uses the same condition as updateSendButtonEnabled: text of 1 to SMS_MAXTEXT characters,
        // or an attachment with any text.
        _btnSend.setEnabled(
                (_etMessage.getText().length() > 0 && _etMessage.getText().length() <= SMS_MAXTEXT)
                        || _attachmentUri != null
        );

        if (_etMessage.getText().length() > SMS_MAXTEXT) {
            _etMessage.setText(_etMessage.getText().subSequence(0, SMS_MAXTEXT));
        }

        _tvLength.setText(String.format(
                "%s characters left",
                SMS_MAXTEXT - _etMessage.getText().length())
        );
    }

    /**
     * Reads both numbers from the intent. The own number is taken only if none is set yet, and may
     * arrive as a PhoneNumber or a string; any other type is logged and the method returns with
     * the screen unbound. The other number decides the layout: missing shows the entry field and
     * spinner, present shows the header.
     */
    public void bindData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // With no extras at all, the error goes to handleError and nothing is bound.
        if (bundle == null) {
            AllerenApp.handleError("XXX", "Phone-number not set.", this);
        } else {
            Object number = null;

            if (getNumber() == null) {
                number = bundle.get("XTRAS_NUMBER");

                if (number instanceof PhoneNumber) {
                    setNumber((PhoneNumber) number);
                } else if (number instanceof String) {
                    setNumber(bundle.getString("XTRAS_NUMBER"));
                } else {
                    Log.e(this.getClass().getName(), "Could not set the number.");
                    return;
                }
            }

            PhoneNumber number1 = getNumber();

            if (number1 == null) {
                GoTo.Home();
            } else {
                _otherNumber = bundle.getString("XTRAS_OTHER_NUMBER");

                if (_otherNumber == null) {
                    _loUnknownContact.setVisibility(View.VISIBLE);
                    _sContacts.setAdapter(new ContactsAdapter(this, _contacts));

                } else {
                    _loKnownContact.setVisibility(View.VISIBLE);
                    _sContacts.setVisibility(View.GONE);
                    bindContact();
                }

                // A number that cannot text hides the composer. An inactive number hides the call
                // and attach buttons but keeps their space, because INVISIBLE is used rather than
                // GONE.
                if (!number1.isText()) {
                    _loMessage.setVisibility(View.GONE);
                }

                if (!number1.isActive()) {
                    _btnCall.setVisibility(View.INVISIBLE);
                    _btnAttach.setVisibility(View.INVISIBLE);
                }

                // For an unknown contact, the contact field takes focus and the window asks for
                // the keyboard.
                if (_otherNumber == null) {
                    _btnAddContact.setVisibility(View.VISIBLE);
                    if (_etContact.requestFocus()) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                }
            }
        }
    }

    public String getOtherNumber() {
        return _otherNumber;
    }

    /**
     * Send is enabled when the text has 1 to SMS_MAXTEXT characters or an attachment is pending.
     * For example, empty text with a picture gives enabled, and empty text without one gives
     * disabled.
     */
    private void updateSendButtonEnabled() {
        _btnSend.setEnabled(
                (_etMessage.getText().length() > 0 && _etMessage.getText().length() <= SMS_MAXTEXT)
                        || _attachmentUri != null
        );
    }

    /**
     * Attaches all handlers. It must run after bindData, because DialpadListener is only added
     * when no other number was known at that point.
     */
    public void bindListeners() {
        if (_otherNumber == null) {
            _dialpadListener = new DialpadListener();

            _etContact.addTextChangedListener(_dialpadListener);
            _sContacts.setOnItemSelectedListener(_dialpadListener);
        }

        _etMessage.addTextChangedListener(new com.alleren.base.listeners.TextWatcher() {
            @Override
            public void onTextChanged(CharSequence currentInput, int start, int before, int count) {
                // Builds the label from the current limit, for example 35 typed characters under
                // 160 gives "125 characters left".
                _tvLength.setText(String.format("%s characters left", SMS_MAXTEXT - currentInput.length()));
                updateSendButtonEnabled();
            }
        });

        _btnSend.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                sendSms();
            }
        });

        // The call button does nothing until the other number is known.
        _btnCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_otherNumber != null) {
                    makeCall(_otherNumber);
                }

            }
        });

        // Leaving the contact field is when a typed number is checked; validate binds the
        // conversation only if the number is accepted.
        _etContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validate();
                }
            }
        });

        _btnAttach.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dialog is built once the activity is finishing. Choice 0 opens the camera,
                // and any other choice opens the gallery.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConversationsContact.this);
                    builder.setTitle("Attach Picture From")
                            .setItems(
                                    new CharSequence[] { "Camera" , "Picture Gallery"},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                takePhoto();
                                            } else {
                                                photoFromGallery();
                                            }
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {}
                                    }).show();
                }
            }
        });

        _btnViewAttachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_attachmentUri != null) {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(_attachmentUri);
                    intent.setType("image/jpeg");

                    startActivity(intent);
                }
            }
        });

        // Removing the attachment hides the preview, clears the URI, deletes the camera temp file,
        // and returns the limit to 160.
        _btnRemoveAttachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _rlAttachment.setVisibility(View.GONE);
                _attachmentUri = null;
                deleteTempFile(ConversationsContact.this);
                updateSendButtonEnabled();
                updateSMSLimit();
            }
        });

        _btnReplaceAttachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replace reopens the attach chooser, and the new pick overwrites _attachmentUri.
                _btnAttach.performClick();
            }
        });

        // Contact chooser: index 0 opens the app's contact list in picker mode (request 1919), and
        // index 1 opens the system picker limited to phone entries (request 1818).
        _btnAddContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConversationsContact.this);
                builder.setTitle("Select Contact From")
                        .setItems(
                                new CharSequence[] {
                                        getResources().getString(R.string.callDialpad_appAddressBook),
                                        "Phone Address Book"
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            Intent i = new Intent(ConversationsContact.this, ContactList.class);
                                            i.putExtra("XTRAS_ACTION", "picker");
                                            i.putExtra("XTRAS_MODAL", true);
                                            startActivityForResult(i, RESULT_CODE_PICK_CONTACT_FROM_APP);
                                        } else if (which == 1) {
                                            try {
                                                Intent picker = new Intent(
                                                        Intent.ACTION_PICK,
                                                        ContactsContract.Contacts.CONTENT_URI).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                                startActivityForResult(picker, RESULT_CODE_PICK_CONTACT);
                                            } catch (Exception ex){
                                                Crittercism.logHandledException(ex);
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {}
                                }).show();
            }
        });
    }

    /**
     * The camera writes the full image into the temp file from getTempFile, and the
     * ATTACH_CAMERA_PICTURE branch of onActivityResult picks it up.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(ConversationsContact.this)));
        startActivityForResult(intent, ATTACH_CAMERA_PICTURE);
    }

    /**
     * Wraps an image-only content request in a chooser; the result comes back as ATTACH_PICTURE.
     */
    private void photoFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), ATTACH_PICTURE);
    }

    /**
     * The path is always <working directory>/<package name>/attachment_picture.jpg. mkdir creates
     * only the last folder, so the working directory has to exist already.
     */
    private File getTempFile(Context context){
        File path = new File(AllerenApp.getWorkingDirectory(), context.getPackageName());
        if(!path.exists()) {
            path.mkdir();
        }
        return new File(path,"attachment_picture.jpg");
    }

    /**
     * Deletes the fixed temp file if it exists; errors are logged, not thrown.
     */
    private void deleteTempFile(Context context) {
        try{
            File file = getTempFile(context); //context being the Activity pointer
            if(file.exists())
                file.delete();
        } catch (Exception ex) {
            Crittercism.logHandledException(ex);
        }
    }

    private ProgressBar sendProgress;

    /**
     * Shows the progress spinner first. With no other number it shows a toast and resets.
     * Otherwise a picture goes through the upload path, which queues the message itself, and plain
     * text goes through sendText. In both cases the field is cleared and the button reset at once,
     * without waiting for delivery.
     */
    private void sendSms() {
        sendButtonLoading();
        if (_otherNumber == null) {
            Toast.makeText(this, "Enter a number to send an SMS to!", Toast.LENGTH_LONG).show();
            sendButtonReset();
        } else {
            if (_attachmentUri != null) {
                String smsText = _etMessage.getText().toString();
                startAttachmentUpload(smsText);
                _rlAttachment.setVisibility(View.GONE);
            } else {
                sendText(_otherNumber, _etMessage.getText().toString(), null, null);
            }

            clearSMSField();
            sendButtonReset();
        }
    }

    /**
     * The progress bar takes the send button's place, and the button is disabled so the same
     * message cannot be sent twice.
     */
    public void sendButtonLoading() {
        _btnSend.setEnabled(false);
        sendProgress.setVisibility(View.VISIBLE);
        _btnSend.setVisibility(View.INVISIBLE);
    }

    public void clearSMSField() {
        _etMessage.setText("");
    }

    /**
     * Restores the 160 limit; updateSMSLimit then enables send again only if text or an attachment
     * is still present.
     */
    public void sendButtonReset() {
        sendProgress.setVisibility(View.GONE);
        _btnSend.setVisibility(View.VISIBLE);
        _btnSend.setEnabled(false);

        SMS_MAXTEXT = 160;
        updateSMSLimit();
    }

    /**
     * Decodes a scaled-down bitmap. With false it goes through readBitmap and the content
     * resolver; with true it opens the URI's path as a plain file. Both use sample size 2, or 8
     * when the maximum heap is at most 35 decimal megabytes. For example, a 33554432-byte heap
     * gives 33.5, so 8; a 64 MiB heap gives 67.1, so 2.
     */
    private Bitmap getResizedImage(Uri attachment, boolean isStream){
        Bitmap bitmap = null;

        if (!isStream) {
            //read local images
            bitmap = readBitmap(attachment);
        } else {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;

                if ((float)Runtime.getRuntime().maxMemory()/1000000 <= 35) {
                    options.inSampleSize = 8;
                }

                options.inPurgeable = true;
                final FileInputStream fis = new FileInputStream(attachment.getPath());

                bitmap = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
            } catch (IOException ex) {
                Crittercism.logHandledException(ex);
            }
        }

        return bitmap;
    }

    /**
     * Prepares a picture message and starts its upload. The sanitised name of "IMG:01.jpg" is
     * "IMG_01", the key is <account id>/<number id>/IMG_01, and the public URL is
     * <endpoint>/<bucket>/<key>.jpg, which uploadAttachmentToS3 must reproduce exactly.
     */
    private void startAttachmentUpload(String smsText) {
        if(_attachmentUri != null) {
            // Replaces | ? ; = * < " : > + [ ] / and ' with underscores, then strips .jpeg and
            // .jpg.
            String filename = _attachmentUri.getLastPathSegment().replaceAll("[|?;=*<\":>+\\[\\]/']", "_").replace(".jpeg", "").replace(".jpg", "");
            String objectKey = AllerenApp.getAccount().getId() + "/" + getNumber().getId() + "/"+ filename;
            String bucketName = "example-upload-bucket";
            String uploadedAttachmentUrl = AllerenApp.getS3Endpoint() + "/" + bucketName + "/" + objectKey + ".jpg";

            // Saves a JPEG copy at quality 90 into the working directory under the sanitised name
            // before the upload starts.
            Bitmap bitmap = getResizedImage(_attachmentUri, false);

            if (bitmap != null) {
                File file = new File(AllerenApp.getWorkingDirectory(), filename + ".jpg");
                FileOutputStream out;

                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Error Pre-saving : " + e.getMessage());
                    Crittercism.logHandledException(e);
                }
            }

            final SMSQueue queue = SMSQueue.getInstance(this);
            // The pending event carries the final URL, so the message shows in the history while
            // the upload runs. uploadAttachmentToS3 later sends it or marks it failed.
            final History tempEvent = queue.createTempEvent(getNumber().getNumber(), _otherNumber, smsText, uploadedAttachmentUrl);
            // Copied to a local because the field is cleared below, before the delayed task runs.
            final Uri attachmentUri = _attachmentUri;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AllerenApp.startTask(new UploadAttachmentTask(ConversationsContact.this, tempEvent, attachmentUri));
                }
            }, 500);

            // Once queued, the attachment state is cleared, the temp file deleted and the limit
            // returned to 160.
            _attachmentUri = null;
            deleteTempFile(this);
            SMS_MAXTEXT = 160;
            updateSMSLimit();
        }
    }

    /**
     * Decodes through an asset file descriptor from the content resolver, with the same sampling
     * as getResizedImage. It returns null for a null URI or any failure.
     */
    private Bitmap readBitmap(Uri selectedImage) {
        Bitmap bm = null;
        if (selectedImage != null) {
            bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inPurgeable = true;
            if ((float)Runtime.getRuntime().maxMemory()/1000000 <= 35) {
                options.inSampleSize = 8;
            }

            AssetFileDescriptor fileDescriptor;
            try {
                fileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage, "r");
                bm = BitmapFactory.decodeFileDescriptor(
                        fileDescriptor.getFileDescriptor(), null, options
                );
                fileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return bm;
    }

    /**
     * Runs once credentials have been fetched. It rebuilds the key, decodes the picture again,
     * compresses it to JPEG quality 90 in memory, uploads it with a public-read ACL so the URL in
     * the message can be opened, and then sends the queued event. Any failure, including a picture
     * that cannot be decoded, marks the event failed.
     */
    private void uploadAttachmentToS3(BasicSessionCredentials credentials, History tempEvent, Uri attachmentUri) {
        try {
            // the same name as the address startAttachmentUpload sends
            String filename = attachmentUri.getLastPathSegment().replaceAll("[|?;=*<\":>+\\[\\]/']", "_").replace(".jpeg", "").replace(".jpg", "");
            // Stripping removed the extension, so ".jpg" is normally added back here, matching the
            // ".jpg" that startAttachmentUpload appends to the URL.
            if (!filename.contains(".jpg")) {
                filename = filename + ".jpg";
            }
            String objectKey = AllerenApp.getAccount().getId() + "/" + getNumber().getId() +  "/"+ filename;

            String bucketName = "example-upload-bucket";

            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("image/jpeg");

            Bitmap bitmap = readBitmap(attachmentUri);

            if (bitmap == null) {
                throw new Exception("Could not read bitmap");
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream imageStream = new ByteArrayInputStream(bitmapdata);

            // Release some memory
            bitmap.recycle();

            // The client signs with the temporary session credentials and talks to the app's
            // configured endpoint.
            AmazonS3Client s3Client = new AmazonS3Client(credentials);
            s3Client.setEndpoint(AllerenApp.getS3Endpoint());

            PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, imageStream, meta);
            request.setCannedAcl(CannedAccessControlList.PublicRead);

            s3Client.putObject(request);

            // Send Stored History
            SMSQueue queue = SMSQueue.getInstance(this);
            // The event is sent only after the put has returned without an exception.
            queue.sendSMS(tempEvent);

        } catch (Exception ex) {
            Crittercism.logHandledException(ex);
            attachmentFailed(tempEvent);
        }
    }

    /**
     * A message whose attachment can't be uploaded is marked failed, as SMSQueue marks one it
     * can't send, and the user is told.
     */
    private void attachmentFailed(History tempEvent) {
        tempEvent.setTwilioStatus("client_failed");
        DataProvider.Events.update(this, tempEvent, true);
        // Posted to the UI thread because the callers can run on worker threads, where a toast
        // cannot be shown directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ConversationsContact.this, "Could not send SMS.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Trims the contact field and checks it against the own number's country. A valid number is
     * stored in _otherNumber in formatted form and gives true. An invalid one clears _otherNumber.
     * An empty field gives false and leaves _otherNumber as it was.
     */
    public boolean isValid() {
        boolean result = false;
        String tContacts = _etContact.getText().toString().trim();

        if (tContacts.length() != 0) {
            if (!PhoneNumberValidator.isValidPhoneNumber(tContacts, getNumber().getCountry())) {
                _otherNumber = null;
            } else {
                _otherNumber = PhoneNumberValidator.formatPhoneNumber(tContacts, getNumber().getCountry());
                result = true;
            }
        }

        return result;
    }

    /**
     * On an accepted number, the conversation is bound and the screen switches from the entry
     * layout to the header layout; a rejected number leaves the entry layout in place.
     */
    public void validate() {
        boolean valid = isValid();

        if (valid) {
            bindContact();

            _loUnknownContact.setVisibility(View.GONE);
            _loKnownContact.setVisibility(View.VISIBLE);
            _sContacts.setVisibility(View.GONE);
        }
    }

    /**
     * The empty-history hint is drawn as the list background with TextDrawable. setBackground
     * needs API 16, so older versions show no hint.
     */
    private void displayNoNumberMessage(boolean show) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            if (show) {
                _lvConversation.setBackground(new TextDrawable("You don't have any conversations, yet.", 30f));
            } else {
                _lvConversation.setBackground(null);
            }
        }
    }

    /**
     * Reloads history when events change, but only once the own number, the other number and the
     * list view all exist; calls made before binding are ignored.
     */
    @Override
    protected void onEventsChanged() {
        super.onEventsChanged();

        if (getNumber() == null || _otherNumber == null || _lvConversation == null) {
            return;
        }

        AllerenApp.startTask(new LoadContactHistoryTask(this, getNumber(), _otherNumber));
    }

    /**
     * Loads the conversation's events off the main thread and marks them read. Counts are compared
     * with oldEventsCount so the list scrolls only when it grew.
     */
    private class LoadContactHistoryTask extends AsyncTask<String, Void, Cursor> {
        private Context _ctx;
        private PhoneNumber _number;
        private String _otherNumber;

        public LoadContactHistoryTask(Context ctx, PhoneNumber number, String otherNumber) {
            _ctx = ctx;
            _number = number;
            _otherNumber = otherNumber;
        }

        @Override
        protected Cursor doInBackground(String... params) {
            // The query and the read marking both happen in the background.
            Cursor cursor = DataProvider.Events.findAll(_ctx, _number.getNumber(), _otherNumber);
            if(_number.hasUpdates(_otherNumber)){
                _number.markRead(_otherNumber);
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // An empty cursor is closed here because no adapter will own it.
            if (result.getCount() == 0) {
                displayNoNumberMessage(true);
                result.close();
            } else {
                displayNoNumberMessage(false);

                // The first non-empty load creates the adapter, and later loads swap the cursor
                // into it.
                if (_conversationsContactAdapter == null) {
                    _conversationsContactAdapter = new ConversationsContactAdapter(_ctx, result, _audioManager);
                    _lvConversation.setAdapter(_conversationsContactAdapter);
                } else {
                    _conversationsContactAdapter.changeCursor(result);
                }

                // Example: from 10 rows to 11, the list scrolls to the end. From 10 to 10, or
                // after onResume set stopScroll, it does not scroll, and the flag is reset.
                if (result.getCount() <= oldEventsCount) {
                    stopScroll = true;
                }

                oldEventsCount = result.getCount();

                if (!stopScroll) {
                    _lvConversation.postDelayed(new Runnable() {
                        public void run() {
                            // After 500 ms, selects past the last row, which moves the list to the
                            // newest message.
                            _lvConversation.setSelection(_lvConversation.getCount());
                        }
                    }, 500);
                } else {
                    stopScroll = false;
                }
            }
        }
    }

    /**
     * Fetches temporary S3 credentials from the API and hands them to uploadAttachmentToS3. The
     * event and URI are captured at construction because the activity's fields are cleared before
     * the task runs.
     */
    private class UploadAttachmentTask extends AsyncTask {
        private Context _ctx;
        private History _tempEvent;
        private Uri _attachmentUri;

        public UploadAttachmentTask(Context ctx, History tempEvent, Uri attachmentUri) {
            _ctx = ctx;
            _tempEvent = tempEvent;
            _attachmentUri = attachmentUri;
        }

        @Override
        protected Object doInBackground(Object...params) {

            final SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The response must contain data.GetSessionTokenResult.Credentials with
                        // the three key fields. A missing level throws, which is caught and marks
                        // the event failed.
                        JSONObject credentials = JSON
                                .parseObject(result)
                                .getJSONObject("data")
                                .getJSONObject("GetSessionTokenResult")
                                .getJSONObject("Credentials");

                        BasicSessionCredentials tmpCreds = new BasicSessionCredentials(
                                credentials.getString("AccessKeyId"),
                                credentials.getString("SecretAccessKey"),
                                credentials.getString("SessionToken")
                        );

                        uploadAttachmentToS3(tmpCreds, _tempEvent, _attachmentUri);

                    } catch (Exception ex) {
                        Crittercism.logHandledException(ex);
                        attachmentFailed(_tempEvent);
                    }
                }
            };

            // An API error marks the event failed on the UI thread.
            SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                @Override
                public void onError(String result) {
                    ConversationsContact.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attachmentFailed(_tempEvent);
                        }
                    });
                }
            };

            // GET <api>/phones/<number id>/S3AccessToken with the user's credentials. The task
            // returns null, so the outcome is reported only through the two handlers.
            new SyncRestHelper(ConversationsContact.this)
                    .from(AllerenApp.getApi() + "/phones/" + getNumber().getId() + "/S3AccessToken")
                    .withMethod(SyncRestHelper.Method.GET)
                    .withCredentials()
                    .onError(errorHandler)
                    .onSuccess(successHandler)
                    .execute();

            return null;
        }
    }

    /**
     * Lets the adapter react to the pause, then restores the audio mode saved in onCreate and the
     * default volume stream.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (_conversationsContactAdapter != null) {
            _conversationsContactAdapter.OnActivityPause();
        }

        _audioManager.setMode(oldAudioMode);
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Saves the current audio mode, switches to in-communication mode with the speaker off, and
     * routes the volume keys to the music stream. The three bind calls must run in this order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        oldAudioMode = _audioManager.getMode();
        oldRingerMode = _audioManager.getRingerMode();
        _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        _audioManager.setSpeakerphoneOn(false);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_conversations_contact);
        setFooterView(R.layout.activity_conversations_contact_footer);

        bindControls();
        bindData();
        bindListeners();

        useCustomActionBar();

        // With a known conversation the keyboard stays hidden; for an unknown one, bindData
        // already asked for it to be shown.
        if (_otherNumber != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Volume keys always adjust the music stream and show the volume panel. Back goes through
     * onBackPressed, and any other key is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                _audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                _audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Button sizes are known only after layout, so both icons are sized here on each focus change
     * to half the button. For example, a 120x60 button gets right 60 and bottom 30, with a small
     * left offset that depends on density.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);


        Drawable addUnknownDrawable = getResources().getDrawable(R.drawable.btn_add_contact);

        addUnknownDrawable.setBounds(
                -1,
                0,
                _btnAddUnknown.getWidth() / 2,
                _btnAddUnknown.getHeight() / 2
        );

        _btnAddUnknown.setCompoundDrawables(addUnknownDrawable, null, null, null);

        Drawable addDrawable = getResources().getDrawable(R.drawable.contact_icon);

        if (getApplicationContext().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
            addDrawable.setBounds(
                    -2,
                    0,
                    _btnAddContact.getWidth() / 2,
                    _btnAddContact.getHeight() / 2
            );
        } else {
            addDrawable.setBounds(
                    -4,
                    2,
                    _btnAddContact.getWidth() / 2,
                    _btnAddContact.getHeight() / 2
            );
        }

        _btnAddContact.setCompoundDrawables(addDrawable, null, null, null);

    }

    /**
     * When started for a result, back returns NEXT_NONE and the other number to the caller through
     * done; otherwise it is a normal back.
     */
    @Override
    public void onBackPressed() {
        if (getCallingActivity() != null) {
            done(NEXT_NONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When there is a caller, the keyboard is hidden first; errors such as having no focused view
     * are swallowed. Up is then treated like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (getCallingActivity() == null) {
            result = super.onOptionsItemSelected(item);
        } else {
            try {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {}// Do Nothing

            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Adds the navigation menu. The credit, extension and invite items are shown only when an
     * account exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.navigation, menu);

        final Account acc =getAccount();

        if (acc != null) {

            MenuItem buyCreditMenuItem = menu.findItem(R.id.awnBtnAddCredit);
            buyCreditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            buyCreditMenuItem.setVisible(true);

            buyCreditMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    GoTo.gotoBuyCreditsChoosePackage();
                    return false;
                }
            });

            // Enable Free-credit Menu Item
            if (acc.isConversationsSponsorpayTestEnabled() || (acc.isConversationsTapjoyTestEnabled() && !AllerenApp.isProPhoneApp())) {
                MenuItem freeCreditMenuItem = menu.findItem(R.id.awnBtnFreeCredit);

                freeCreditMenuItem.setVisible(true);

                freeCreditMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        GoTo.FreeCreditsSelect(true);
                        return false;
                    }
                });
            }

            final PhoneNumber number = getNumber();

            // Extension applies only to numbers without a subscription and is visible only while
            // the number is active. A click checks the status, then the expiry in milliseconds
            // against now; expiresAt equal to now gives 0, which means "already expired".
            if (number != null && !number.isSubscription()) {
                MenuItem extMenuItem = menu.findItem(R.id.awnBtnExtend);
                extMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                extMenuItem.setVisible(number.isActive());

                extMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (number != null) {
                            if (!number.getStatus()) {
                                Toast.makeText(ConversationsContact.this, "Number is no longer active.", Toast.LENGTH_SHORT).show();
                            } else if ((number.getExpiresAt() - System.currentTimeMillis()) <= 0) {
                                Toast.makeText(ConversationsContact.this, "Number has already expired.", Toast.LENGTH_SHORT).show();
                            } else {
                                GoTo.gotoBuyNumberExtensionPackageStart(number);
                            }
                        }
                        return false;
                    }
                });
            }

            // Enable Invite People
            MenuItem inviteFriendMenuItem = menu.findItem(R.id.awnBtnInvite);

            inviteFriendMenuItem.setVisible(true);

            inviteFriendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Invite replaces the composer's text with the invite message and logs an
                    // analytics event.
                    _etMessage.setText(getResources().getString(R.string.invite_message));

                    GoogleAnalytics.getInstance(ConversationsContact.this)
                            .getDefaultTracker()
                            .sendEvent("User Action", "Invite Friend", null, null);
                    return false;
                }
            });
        }

        // Returns true so the menu is always shown.
        return true;
    }

    /**
     * Hands the next-screen code and the other number back to the caller, then finishes.
     */
    private void done(int nextScreenCode) {
        Intent data = new Intent();
        data.putExtra("XTRAS_ACTION", nextScreenCode);
        data.putExtra("XTRAS_OTHER_NUMBER", _otherNumber);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * The first resume after onCreate only sets didCreate. Later resumes reload history with
     * stopScroll set, so the reload after returning to the screen does not jump the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (didCreate) {
            stopScroll = true;
            onEventsChanged();
        } else {
            didCreate = true;
        }

    }

    /**
     * Removes any leftover camera temp file before the activity goes away, then asks for a garbage
     * collection.
     */
    @Override
    protected void onDestroy() {
        deleteTempFile(this);
        super.onDestroy();
        System.gc();
    }

    /**
     * Watches the contact field and the spinner while the other number is unknown.
     */
    private class DialpadListener extends TextWatcher implements AdapterView.OnItemSelectedListener {

        @Override
        public void onTextChanged(CharSequence currentInput, int start, int before, int count) {
            String tContacts = currentInput.toString().trim();

            // findContacts fills the shared list with matches for the trimmed text.
            ContactsIdx.getInstance(ConversationsContact.this).findContacts(tContacts, _contacts);

            if (_contacts.size() > 0) {
                Contact nContact = _contacts.get(0);

                // Puts a virtual copy of the first match at index 0, so 3 matches become 4
                // entries. The spinner, hidden at one entry or fewer, therefore shows as soon as
                // any match exists.
                _contacts.add(0, new Contact()
                                .setId(nContact.getId())
                                .setName(nContact.getName())
                                .setNumber(nContact.getNumber())
                                .setPhoto(nContact.getPhoto())
                                .setVirtual(true)
                );
            }

            final ContactsAdapter adapter = (ContactsAdapter)_sContacts.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            _sContacts.setVisibility(_contacts.size() <= 1 ? View.INVISIBLE : View.VISIBLE);

        }

        @Override
        public void afterTextChanged(Editable currentInput) {}

        /**
         * Uses the row id as the index into _contacts. The virtual entry is ignored, so the first
         * row, which a spinner selects on its own, does not overwrite the typed text; a real pick
         * copies its number in and validates it.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Contact oContact = _contacts.get((int) id);

            if (oContact != null && !oContact.isVirtual()) {
                _etContact.setText(oContact.getNumber());

                validate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    }
}
