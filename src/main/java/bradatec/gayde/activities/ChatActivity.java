/*
 * Runs one chat screen with the contact whose id arrives in the launching intent. Messages are
 * kept in a local SQLite table (msgDB). On start, the server inbox is copied into it, and sent
 * messages are written to it around each server call. refreshChat then rebuilds the RecyclerView
 * adapter from that table whenever the handler gets a message or a "GCMBROADCAST" broadcast
 * arrives. Server calls go through Communicate on worker threads that wait for the reply and post
 * view changes back with runOnUiThread. The attachment panel and the emoticon panel are toggled by
 * their buttons and kept mutually exclusive through two flags.
 */
package bradatec.gayde.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.view.ViewHelper;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import bradatec.gayde.App;
import bradatec.gayde.R;
import bradatec.gayde.adapters.ChatActivityAdapter;
import bradatec.gayde.communication.Communicate;
import bradatec.gayde.utils.AnalyticsUtils;
import bradatec.gayde.utils.JSONUtils;
import bradatec.gayde.utils.MyConstants;
import bradatec.gayde.utils.TextUtils;
import bradatec.gayde.views.RobotoTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity builds on GaydeActivity, from which it uses msgDB, db, profileId, latitude,
 * longitude, context and several helpers. Those must be ready before onCreate's own steps run,
 * which the super.onCreate call at the start provides.
 */
public class ChatActivity extends GaydeActivity implements View.OnClickListener {

    /**
     * True while the attachment panel (myView) is open. onClick flips it on every chat_add click,
     * so any callOnClick on addButton toggles the panel rather than only closing it.
     */
    boolean clickedAddButton;
    /**
     * True while the emoticon panel is open. It is cleared by the emoticon button's second click
     * and by emoticonClicked after an emoticon is picked.
     */
    boolean clickedEmoticon;
    boolean clicado;
    boolean enviar;
    /**
     * Holds the UNIQUE_ID column of the contact's users row, read by runCheck. It is passed to
     * every adapter built in refreshChat and stays null when the contact has no row.
     */
    String photoThumbnail;
    /**
     * The attachment panel (dialog_chat). It is revealed and hidden with a circular animation from
     * its left edge.
     */
    View myView;
    /**
     * The send button, which is shown while the input has text. It shares its place with
     * myViewPerson, and only one of the two is visible at a time.
     */
    View myViewSend;
    View myViewEmoticon;
    /**
     * The image shown in the send button's place while the input is empty. onCreate loads the
     * signed-in profile's photo into it with Picasso.
     */
    View myViewPerson;
    ChatActivityAdapter chatActivityAdapter;
    String nameTitle;
    RecyclerView recyclerView;
    /**
     * Bridges worker threads to the main thread. Any sendEmptyMessage reaches handleMessage on the
     * thread that created it, and handleMessage reloads the chat from msgDB.
     */
    Handler handler;
    LinearLayoutManager layoutManager;
    LinearLayout linearLayout;
    EditText editText;
    /**
     * Set only by a PIC_CROP result. The code in this file never reads it afterwards.
     */
    Uri mImageCaptureUri;
    /**
     * The contact name as it arrives in the intent. onCreate URL-decodes it before putting it in
     * the toolbar.
     */
    String name;
    ImageView addButton;
    ImageView sendButton;
    ImageView emoticonButton;
    ProgressWheel progressWheel;
    String message;
    /**
     * The chat partner's id, taken from the intent. It keys the local messages table, the users
     * lookup, and the RECEIVER and ID_BLOCK parameters sent to the server.
     */
    String id;
    MyReceiver receiver;
    ImageView dialogImage;
    String regID;
    /**
     * The block and unblock icons sit inside dialogBlockLL and dialogUnblockLL. Those containers
     * are swapped between VISIBLE and GONE, so only one of the two actions is offered at a time.
     */
    ImageView dialogBlock;
    LinearLayout dialogBlockLL;
    ImageView dialogUnblock;
    LinearLayout dialogUnblockLL;
    ImageView dialogReport;
    ImageView dialogUnfriend;
    LinearLayout dialogUnfriendLL;
    ImageView dialogLocation;
    ImageView dialogFriend;
    LinearLayout dialogFriendLL;
    /**
     * One container per emoticon tile in the emoticon panel. emoticonListener looks each one up
     * and gives it a click listener that appends its text code to the input.
     */
    LinearLayout ll_emoticon_angel;
    LinearLayout ll_emoticon_angry;
    LinearLayout ll_emoticon_blink;
    LinearLayout ll_emoticon_blink_happier;
    LinearLayout ll_emoticon_broken_heart;
    LinearLayout ll_emoticon_cima;
    LinearLayout ll_emoticon_confused;
    LinearLayout ll_emoticon_confused2;
    LinearLayout ll_emoticon_cry;
    LinearLayout ll_emoticon_cry_river;
    LinearLayout ll_emoticon_evil;
    LinearLayout ll_emoticon_haha;
    LinearLayout ll_emoticon_happier;
    LinearLayout ll_emoticon_happy;
    LinearLayout ll_emoticon_heart;
    LinearLayout ll_emoticon_hypnotised;
    LinearLayout ll_emoticon_inlove;
    LinearLayout ll_emoticon_kiss;
    LinearLayout ll_emoticon_maior_menor;
    LinearLayout ll_emoticon_nerd;
    LinearLayout ll_emoticon_nothing;
    LinearLayout ll_emoticon_ops;
    LinearLayout ll_emoticon_sad;
    LinearLayout ll_emoticon_sadder;
    LinearLayout ll_emoticon_shame;
    LinearLayout ll_emoticon_sick;
    LinearLayout ll_emoticon_sleepy;
    LinearLayout ll_emoticon_speechless;
    LinearLayout ll_emoticon_surprised;
    LinearLayout ll_emoticon_tongue;
    LinearLayout ll_emoticon_clap;
    LinearLayout ll_emoticon_like;
    LinearLayout ll_emoticon_heart_gay;
    LinearLayout ll_emoticon_heart_bi;
    LinearLayout ll_emoticon_heart_gender;
    LinearLayout ll_emoticon_heart_trans;
    LinearLayout ll_emoticon_piece;
    LinearLayout ll_emoticon_laugh;
    LinearLayout ll_emoticon_teeth;
    View viewReceived;
    View viewSent;
    View viewChatOn;
    View viewChatOff;
    /**
     * Set only when the camera intent is launched. onResume reads it and clears it; a cancelled
     * camera clears it in onActivityResult.
     */
    Boolean photoCamera = false;
    /**
     * Target file for the camera app's full-size photo. It is set just before the camera intent
     * starts and is read again in onResume to upload the picture.
     */
    File photoPath;

    /**
     * Request codes for startActivityForResult. onActivityResult tells the results apart by these
     * values.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PIC_CROP = 2;
    private static final int PIC_CAMERA = 3;
    private static final int UPLOAD_SUCCESS = 0;
    private static final int UPLOAD_FAILED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the following steps matters. checkIntent fills id and name, which
        // getMessages, checkBlock and runCheck use. initComponents must find the views before any
        // listener is attached to them.
        super.onCreate(savedInstanceState);

        checkIntent();
        initComponents();
        getMessages();
        checkBlock();

        // The handler is created on the main thread, so handleMessage already runs there. In that
        // case runOnUiThread calls refreshChat at once rather than queuing it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshChat();
                    }
                });
            }
        };

        clickListeners();
        emoticonListener();

        dialogImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Item 0 takes a photo with the camera and item 1 picks one from the gallery. The
                // switch below relies on that order.
                final CharSequence[] optionsImage = {getResources().getString(R.string.profile_take), getResources().getString(R.string.profile_choose)};

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder.setItems(optionsImage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The spinner starts here and is stopped from onActivityResult, or
                                // from onResume's upload thread for a camera photo.
                                progressWheel.spin();
                                // Toggles the attachment panel, which is open when this dialog is
                                // used, so that it closes before the other app starts.
                                addButton.callOnClick();
                                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera writes its output to this fixed path, temp.png under
                                // MyConstants.PATH. Each capture overwrites the previous file.
                                photoPath = new File(MyConstants.PATH + "temp.png");
                                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoPath));
                                startActivityForResult(intentCamera, PIC_CAMERA);
                                // Set after startActivityForResult returns, which happens before
                                // the result comes back. onResume then sees true on return from
                                // the camera, unless onActivityResult cleared it for a cancel.
                                photoCamera = true;
                                break;
                            case 1:
                                progressWheel.spin();
                                addButton.callOnClick();
                                // Cleared so that returning from the gallery does not trigger
                                // onResume's camera upload.
                                photoCamera = false;
                                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(i, PICK_IMAGE);
                                break;
                            default:
                        }
                    }
                });
                builder.show();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Swaps the send button and the person image depending on whether the input
                    // has text. The reveal runs only when the target view is not already shown, so
                    // typing more letters does not replay it. For example, with a 48 px thumbnail
                    // the circle is centred at (24, 24) and grows from radius 0 to 48.
                    if (s.length() > 0) {
                        if (!myViewSend.isShown()) {
                            myViewSend.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Animator anim = ViewAnimationUtils.createCircularReveal(myViewSend, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail) / 2, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail) / 2, 0, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail));
                                anim.start();
                            }
                        }
                        myViewPerson.setVisibility(View.INVISIBLE);
                    } else {
                        if (!myViewPerson.isShown()) {
                            myViewPerson.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Animator anim = ViewAnimationUtils.createCircularReveal(myViewPerson, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail) / 2, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail) / 2, 0, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail));
                                anim.start();
                            }
                        }
                        myViewSend.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        try {
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
            // Decodes the URL-encoded name and shortens it through TextUtils.ellipsis with a limit
            // of 12 before it becomes the toolbar title. A null name throws NullPointerException
            // here, which is not caught by this block.
            String nametoolbar = TextUtils.ellipsis(URLDecoder.decode(name, "UTF-8"), 12);
            initToolbar(appBarLayout, nametoolbar);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
        try {
            // Hides the inherited menu button and shows a back button in its place that simply
            // finishes this activity.
            toolbarMenu.setVisibility(View.GONE);
            toolbarBack.setVisibility(View.VISIBLE);
            toolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myView.setElevation(4);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myViewEmoticon.setElevation(4);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A message is sent only when it is non-empty, still has characters once spaces
                // are removed, and the network is up. For example, "   " becomes "" and nothing is
                // sent. "hi there" passes. Other whitespace such as a newline is not removed, so
                // "\n" passes as well.
                if (!editText.getText().toString().isEmpty() && editText.getText().toString().replace(" ", "").length() > 0 && isNetworkAvailable()) {

                    try {
                        String message = editText.getText().toString();
                        // The URL-encoded text goes to the server. sendMessage gets the raw text
                        // together with utfEncode true, so it stores the same encoding locally,
                        // and later updates can match that stored row.
                        String messageEncoded = URLEncoder.encode(message, "UTF-8");
                        // The TIMESTAMP sent to the server comes from GetUTCdatetimeAsString. The
                        // local row's own time is taken separately inside sendMessage with
                        // getDateTime.
                        String date = TextUtils.GetUTCdatetimeAsString();
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                        params.add(new BasicNameValuePair("SENDER", profileId));
                        params.add(new BasicNameValuePair("RECEIVER", id));
                        params.add(new BasicNameValuePair("MESSAGE", messageEncoded));
                        params.add(new BasicNameValuePair("TIMESTAMP", date));

                        sendMessage(message, params, true);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        AnalyticsUtils.reportException(context, e);
                    }
                } else if (!isNetworkAvailable()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Network is not available, turn on internet access", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        dialogFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the attachment panel, then sends the friend request. The reply is not
                // read, so success or failure is not shown.
                addButton.callOnClick();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag", "gayde_set_friendrequest"));
                params.add(new BasicNameValuePair("ID1", profileId));
                params.add(new BasicNameValuePair("ID2", id));
                Communicate communicateFriend = new Communicate(getApplicationContext(), true);
                communicateFriend.execute(params);
            }
        });

        // runCheck is called on the main thread, so its body runs at once and sets photoThumbnail.
        // The refresh queued by sendEmptyMessage(0) below runs later, so the first adapter already
        // gets that value.
        runCheck();

        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the last rows, which are the newest because refreshChat
        // sorts by DATETIME, at the bottom of the screen.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // This first refresh shows whatever msgDB already holds, before getMessages' server reply
        // arrives.
        handler.sendEmptyMessage(0);

        // Loads the signed-in profile's photo by profileId with density 0. The person icon is
        // shown until the photo loads or if it fails.
        Picasso.with(ChatActivity.this).load(MyConstants.PHOTO_SERVER_URL + "?id=" + profileId + "&category=users&density=0").placeholder(R.drawable.ic_person_md).into((ImageView) myViewPerson);


        try {
            // The receiver is registered in onCreate and unregistered in onDestroy. A failure is
            // reported and the screen still works, but without live reloads.
            IntentFilter filter = new IntentFilter("GCMBROADCAST");
            receiver = new MyReceiver();
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(ChatActivity.this, e);
        }

    }

    /**
     * Accepts the contact id under either "CHAT ID" or "messageId", with the name under "name" in
     * both cases. If neither key is present, id and name stay null. The intent must carry extras,
     * because containsKey is called on the result of getExtras.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras.containsKey("CHAT ID")) {
            id = intent.getStringExtra("CHAT ID");
            name = intent.getStringExtra("name");
        } else if (extras.containsKey("messageId")) {
            id = intent.getStringExtra("messageId");
            name = intent.getStringExtra("name");
        }
    }

    /**
     * These views share this activity's onClick and are told apart by view id. The send, friend
     * and attach buttons have their own listeners in onCreate instead.
     */
    private void clickListeners() {
        addButton.setOnClickListener(this);
        emoticonButton.setOnClickListener(this);
        dialogBlock.setOnClickListener(this);
        dialogUnblock.setOnClickListener(this);
        dialogReport.setOnClickListener(this);
        dialogLocation.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_add:
                // Opening the attachment panel first closes the emoticon panel by clicking its
                // button, since that click toggles it shut while clickedEmoticon is true. The
                // emoticon case does the same in the other direction, so at most one panel is
                // open.
                hideKeyboard();
                if (clickedEmoticon) {
                    emoticonButton.callOnClick();
                }
                if (!clickedAddButton) {
                    clickedAddButton = true;
                    myView.setVisibility(View.VISIBLE);
                    if (checkLollipop()) {
                        // The circle is centred on the panel's left edge at height dialog_chat and
                        // grows from radius 0 to dialog_chat over 300 ms. For example, with
                        // dialog_chat at 200 px the centre is (0, 200) and the radius goes from 0
                        // to 200.
                        Animator anim = ViewAnimationUtils.createCircularReveal(myView, 0, (int) getResources().getDimension(R.dimen.dialog_chat), 0, (int) getResources().getDimension(R.dimen.dialog_chat));
                        anim.setDuration(300);
                        anim.start();
                    }
                } else {
                    clickedAddButton = false;
                    if (checkLollipop()) {
                        // The view is hidden only when the shrinking animation ends. Hiding it
                        // earlier would cut the animation off. Below Lollipop it is hidden at once.
                        Animator anim = ViewAnimationUtils.createCircularReveal(myView, 0, (int) getResources().getDimension(R.dimen.dialog_chat), (int) getResources().getDimension(R.dimen.dialog_chat), 0);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                myView.setVisibility(View.INVISIBLE);
                            }
                        });
                        anim.setDuration(300);
                        anim.start();
                    } else {
                        myView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.chat_emoticon:
                hideKeyboard();
                if (clickedAddButton) {
                    addButton.callOnClick();
                }
                if (!clickedEmoticon) {
                    clickedEmoticon = true;
                    myViewEmoticon.setVisibility(View.VISIBLE);
                    if (checkLollipop()) {
                        // This circle is centred at (dialog_emoticon, dialog_emoticon), the
                        // panel's far corner when its size is that dimension. The radius grows
                        // from 0 to dialog_emoticon.
                        Animator anim = ViewAnimationUtils.createCircularReveal(myViewEmoticon, (int) getResources().getDimension(R.dimen.dialog_emoticon), (int) getResources().getDimension(R.dimen.dialog_emoticon), 0, (int) getResources().getDimension(R.dimen.dialog_emoticon));
                        anim.setDuration(300);
                        anim.start();
                    }
                } else {
                    clickedEmoticon = false;
                    if (checkLollipop()) {
                        Animator anim = ViewAnimationUtils.createCircularReveal(myViewEmoticon, (int) getResources().getDimension(R.dimen.dialog_emoticon), (int) getResources().getDimension(R.dimen.dialog_emoticon), (int) getResources().getDimension(R.dimen.dialog_emoticon), 0);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                myViewEmoticon.setVisibility(View.INVISIBLE);
                            }
                        });
                        anim.setDuration(300);
                        anim.start();
                    } else {
                        myViewEmoticon.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.dialog_block:
                Block();
                break;
            case R.id.dialog_unblock:
                unBlock();
                break;
            case R.id.dialog_report:
                startReportDialog();
                break;
            case R.id.dialog_location:
                if (isNetworkAvailable()) {
                    try {
                        // Closes the attachment panel before sending. getRegId is called with null
                        // before latitude and longitude are read.
                        addButton.callOnClick();
                        getRegId(null);

                        // The location is sent as plain text in the form
                        // "GAYDE_MAP:<latitude>:<longitude>", for example "GAYDE_MAP:-23.5:-46.6".
                        // It is passed with utfEncode false, so neither the server copy nor the
                        // local copy is URL-encoded.
                        String message = "GAYDE_MAP:" + latitude + ":" + longitude;
                        String date = TextUtils.getDateTime();
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                        params.add(new BasicNameValuePair("SENDER", profileId));
                        params.add(new BasicNameValuePair("RECEIVER", id));
                        params.add(new BasicNameValuePair("MESSAGE", message));
                        params.add(new BasicNameValuePair("TIMESTAMP", date));

                        sendMessage(message, params, false);
                        // Leaves the switch on success and also on an exception in the catch
                        // below. The network check after the try is therefore reached only when
                        // the first isNetworkAvailable call returned false.
                        break;

                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                if (!isNetworkAvailable()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Network is not available, turn on internet access", Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Asks the server whether this contact is blocked and, if so, offers unblock instead of block.
     * The worker thread is needed because get() waits for the reply.
     */
    private void checkBlock() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_block"));
                    params.add(new BasicNameValuePair("ID_BLOCK", id));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    JSONObject json = communicate.get();
                    // Read before the success check. A reply without a "block" array throws
                    // JSONException, which is caught and reported, so no layout change happens.
                    JSONArray array = json.getJSONArray("block");

                    if (JSONUtils.isSuccessful(json)) {
                        // Only the first entry is compared with id. If the ids differ, the block
                        // option stays as the layout set it.
                        String idBlock = array.getJSONObject(0).getString("ID_BLOCKED");
                        if (idBlock.equals(id)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogBlockLL.setVisibility(View.GONE);
                                    dialogUnblockLL.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sends a block removal for this contact. On success it shows the block option again. On
     * failure or an exception, the layouts are left as they were.
     */
    private void unBlock() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_delete_block"));
                    params.add(new BasicNameValuePair("ID_BLOCK", id));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    JSONObject json = communicate.get();

                    if (JSONUtils.isSuccessful(json)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogBlockLL.setVisibility(View.VISIBLE);
                                dialogUnblockLL.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sends a block for this contact. On success it swaps in the unblock option, just as
     * checkBlock does when it finds an existing block.
     */
    private void Block() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_set_block"));
                    params.add(new BasicNameValuePair("ID_BLOCK", id));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    JSONObject json = communicate.get();

                    if (JSONUtils.isSuccessful(json)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogBlockLL.setVisibility(View.GONE);
                                dialogUnblockLL.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Reads this contact's rows ordered by DATETIME and marks all of them READ='YES' in the same
     * transaction. It then replaces the RecyclerView adapter with a new one over that cursor. Each
     * call builds a fresh adapter, so the list always shows the table's current state. The adapter
     * also gets msgDB and the handler, which it can use to trigger the next refresh.
     */
    public void refreshChat() {

        try {
            msgDB.beginTransaction();
            Cursor c = msgDB.rawQuery("SELECT * FROM messages WHERE ID = ? ORDER BY DATETIME;", new String[]{String.valueOf(id)});
            String markAsReadSQL = "UPDATE messages SET READ='YES' WHERE ID=?;";
            msgDB.execSQL(markAsReadSQL, new Object[]{String.valueOf(id)});

            // The cursor is handed to the adapter open, because the adapter reads rows from it
            // while the list is on screen.
            chatActivityAdapter = new ChatActivityAdapter(this, c, photoThumbnail, latitude, longitude, msgDB, handler);
            recyclerView.setAdapter(chatActivityAdapter);

            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(ChatActivity.this, e);
        }
    }

    /**
     * Runs only for RESULT_OK with a non-null Intent. Anything else, including a camera result
     * that returns no data, just stops the spinner, and a cancelled camera is not uploaded. The
     * camera photo itself is uploaded from onResume.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (requestCode == PICK_IMAGE) {

                            // Turns the gallery content URI into a file path through the
                            // MediaStore DATA column. The first row is read, and the path is
                            // logged for diagnosis.
                            Uri selectedImage = data.getData();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();
                            Log.i("PATH", "" + picturePath);

                            Bitmap photo = decodeFile(new File(picturePath));

                            // The photo is recompressed to JPEG at quality 80 in a temp file under
                            // the cache directory. That file is decoded again, and the result is
                            // what gets base64-encoded for upload.
                            File outputDir = getCacheDir();
                            File outputFile = File.createTempFile("temp", ".jpg", outputDir);
                            FileOutputStream fOut = new FileOutputStream(outputFile);
                            photo.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                            fOut.flush();
                            fOut.close();

                            Bitmap bmpDecoded = decodeFile(outputFile);
                            // A random UUID without dashes, 32 hex characters, names the uploaded
                            // picture. The same id forms the message text, for example
                            // "GAYDE_IMAGE:<uuid>.jpg".
                            String uuid = UUID.randomUUID().toString().replace("-", "");
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("tag", "gayde_upload_chatpic"));
                            params.add(new BasicNameValuePair("UUID", uuid));
                            params.add(new BasicNameValuePair("PHOTO", encodeTobase64(bmpDecoded)));
                            Communicate communicatePhoto = new Communicate(getApplicationContext(), true);
                            communicatePhoto.execute(params);


                            // The chat message is sent only after the upload reply carries success
                            // "1". The local row is written only after the message reply also
                            // succeeds, so a failed send leaves no row.
                            if (communicatePhoto.get().getString("success").equals("1")) {
                                String message = "GAYDE_IMAGE:" + uuid + ".jpg";
                                String date = TextUtils.getDateTime();
                                List<NameValuePair> paramsMsg = new ArrayList<NameValuePair>();
                                paramsMsg.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                                paramsMsg.add(new BasicNameValuePair("SENDER", profileId));
                                paramsMsg.add(new BasicNameValuePair("RECEIVER", id));
                                paramsMsg.add(new BasicNameValuePair("MESSAGE", message));
                                paramsMsg.add(new BasicNameValuePair("TIMESTAMP", date));
                                Communicate communicate = new Communicate(getApplicationContext(), true);
                                communicate.execute(paramsMsg);
                                try {
                                    if (communicate.get().getString("success").equals("1")) {
                                        // In this path the stored row takes its time from the
                                        // message reply's "timestamp". The locally built date only
                                        // goes to the server.
                                        String datestr = communicate.get().getString("timestamp");
                                        Log.i("DATE FROM SERVER", datestr);
                                        writeMessageSent(id, message, datestr);
                                        // The stored image row is shown through the handler, and
                                        // the text field is cleared on the main thread.
                                        handler.sendEmptyMessage(0);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                editText.setText("");
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AnalyticsUtils.reportException(context, e);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    AnalyticsUtils.reportException(context, e);
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    AnalyticsUtils.reportException(context, e);
                                }
                            }

                        } else if (requestCode == PIC_CROP) {
                            mImageCaptureUri = data.getData();
                        } else if (requestCode == PIC_CAMERA) {
                            Log.i("PHOTO", photoPath.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsUtils.reportException(context, e);
                    } finally {
                        // Runs whether the upload succeeded, failed or threw, so the spinner
                        // started by the attach dialog stops in every PICK_IMAGE, PIC_CROP and
                        // PIC_CAMERA case.
                        progressWheel.stopSpinning();
                    }
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else {
            // Only a result other than RESULT_OK cancels the pending camera upload. RESULT_OK with
            // null data keeps photoCamera set, so onResume still uploads the photo from photoPath.
            if (resultCode != RESULT_OK) {
                photoCamera = false;
            }
            progressWheel.stopSpinning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (photoCamera) {
            // the captured photo is uploaded only once
            photoCamera = false;
            Handler h = new Handler();
            // The upload starts 1000 ms after onResume. The Handler is created on the main thread,
            // so the runnable runs there, and only the work inside the new Thread leaves it.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.spin();
                        }
                    });
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Decodes the camera's file at photoPath and writes a JPEG copy at
                                // quality 85 to temp.jpeg under MyConstants.PATH. The upload below
                                // encodes the decoded bitmap.
                                Bitmap bmp = decodeFile(photoPath);
                                File file = new File(MyConstants.PATH + "temp.jpeg");
                                FileOutputStream fos = new FileOutputStream(file);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                fos.flush();
                                fos.close();

                                String uuid = UUID.randomUUID().toString().replace("-", "");
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("tag", "gayde_upload_chatpic"));
                                params.add(new BasicNameValuePair("UUID", uuid));
                                params.add(new BasicNameValuePair("PHOTO", encodeTobase64(bmp)));
                                Communicate communicatePhoto = new Communicate(getApplicationContext(), true);
                                communicatePhoto.execute(params);


                                if (communicatePhoto.get().getString("success").equals("1")) {
                                    String message = "GAYDE_IMAGE:" + uuid + ".jpg";
                                    String date = TextUtils.getDateTime();
                                    List<NameValuePair> paramsMsg = new ArrayList<NameValuePair>();
                                    paramsMsg.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                                    paramsMsg.add(new BasicNameValuePair("SENDER", profileId));
                                    paramsMsg.add(new BasicNameValuePair("RECEIVER", id));
                                    paramsMsg.add(new BasicNameValuePair("MESSAGE", message));
                                    paramsMsg.add(new BasicNameValuePair("TIMESTAMP", date));

                                    // Unlike the gallery path, the row is written with the local
                                    // date before the message is sent, and the message reply is
                                    // not checked. The row therefore exists once the upload has
                                    // succeeded.
                                    writeMessageSent(id, message, date);

                                    Communicate communicate = new Communicate(getApplicationContext(), true);
                                    communicate.execute(paramsMsg);

                                    // Records an analytics event in the category MESSAGES, with
                                    // action SEND and label IMAGE, for each camera image whose
                                    // upload succeeded.
                                    Tracker tracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("MESSAGES").setAction("SEND").setLabel("IMAGE").build());

                                    handler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressWheel.stopSpinning();
                                    }
                                });
                            }
                        }
                    });
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                }
            }, 1000);
        }
    }

    /**
     * Reads the contact's users row on the main thread. If several rows match, the loop keeps the
     * last row's NAME and UNIQUE_ID. If no row matches, nameTitle and photoThumbnail keep their
     * earlier values.
     */
    public void runCheck() {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              db.beginTransaction();
                              Cursor cursorToGetProfileData = db.rawQuery("SELECT UNIQUE_ID,NAME,FRIEND FROM users WHERE UNIQUE_ID=?;", new String[]{String.valueOf(id)});
                              if (cursorToGetProfileData.moveToFirst()) {
                                  int idxUniqueId = cursorToGetProfileData.getColumnIndex("UNIQUE_ID");
                                  int idxName = cursorToGetProfileData.getColumnIndex("NAME");
                                  do {
                                      nameTitle = cursorToGetProfileData.getString(idxName);
                                      photoThumbnail = cursorToGetProfileData.getString(idxUniqueId);
                                  } while (cursorToGetProfileData.moveToNext());
                              }
                              cursorToGetProfileData.close();
                              db.setTransactionSuccessful();
                              db.endTransaction();
                          }
                      }
        );
    }

    /**
     * Looks up each emoticon tile and gives it a listener that appends a fixed text code to the
     * input and then closes the panel through emoticonClicked. The code is plain text. For
     * example, "hi" followed by the happy tile becomes "hi:)". Because setText fires the text
     * watcher, the send button appears after the first pick.
     */
    public void emoticonListener() {
        ll_emoticon_angel = (LinearLayout) findViewById(R.id.ll_emoticon_angel);
        ll_emoticon_angry = (LinearLayout) findViewById(R.id.ll_emoticon_angry);
        ll_emoticon_blink = (LinearLayout) findViewById(R.id.ll_emoticon_blink);
        ll_emoticon_blink_happier = (LinearLayout) findViewById(R.id.ll_emoticon_blink_happier);
        ll_emoticon_broken_heart = (LinearLayout) findViewById(R.id.ll_emoticon_broken_heart);
        ll_emoticon_cima = (LinearLayout) findViewById(R.id.ll_emoticon_cima);
        ll_emoticon_confused = (LinearLayout) findViewById(R.id.ll_emoticon_confused);
        ll_emoticon_confused2 = (LinearLayout) findViewById(R.id.ll_emoticon_confused2);
        ll_emoticon_cry = (LinearLayout) findViewById(R.id.ll_emoticon_cry);
        ll_emoticon_cry_river = (LinearLayout) findViewById(R.id.ll_emoticon_cry_river);
        ll_emoticon_evil = (LinearLayout) findViewById(R.id.ll_emoticon_evil);
        ll_emoticon_haha = (LinearLayout) findViewById(R.id.ll_emoticon_haha);
        ll_emoticon_happier = (LinearLayout) findViewById(R.id.ll_emoticon_happier);
        ll_emoticon_happy = (LinearLayout) findViewById(R.id.ll_emoticon_happy);
        ll_emoticon_heart = (LinearLayout) findViewById(R.id.ll_emoticon_heart);
        ll_emoticon_hypnotised = (LinearLayout) findViewById(R.id.ll_emoticon_hypnotised);
        ll_emoticon_inlove = (LinearLayout) findViewById(R.id.ll_emoticon_inlove);
        ll_emoticon_kiss = (LinearLayout) findViewById(R.id.ll_emoticon_kiss);
        ll_emoticon_maior_menor = (LinearLayout) findViewById(R.id.ll_emoticon_maior_menor);
        ll_emoticon_nerd = (LinearLayout) findViewById(R.id.ll_emoticon_nerd);
        ll_emoticon_nothing = (LinearLayout) findViewById(R.id.ll_emoticon_nothing);
        ll_emoticon_ops = (LinearLayout) findViewById(R.id.ll_emoticon_ops);
        ll_emoticon_sad = (LinearLayout) findViewById(R.id.ll_emoticon_sad);
        ll_emoticon_sadder = (LinearLayout) findViewById(R.id.ll_emoticon_sadder);
        ll_emoticon_shame = (LinearLayout) findViewById(R.id.ll_emoticon_shame);
        ll_emoticon_sick = (LinearLayout) findViewById(R.id.ll_emoticon_sick);
        ll_emoticon_sleepy = (LinearLayout) findViewById(R.id.ll_emoticon_sleepy);
        ll_emoticon_speechless = (LinearLayout) findViewById(R.id.ll_emoticon_speechless);
        ll_emoticon_surprised = (LinearLayout) findViewById(R.id.ll_emoticon_surprised);
        ll_emoticon_tongue = (LinearLayout) findViewById(R.id.ll_emoticon_tongue);
        ll_emoticon_clap = (LinearLayout) findViewById(R.id.ll_emoticon_clap);
        ll_emoticon_like = (LinearLayout) findViewById(R.id.ll_emoticon_like);
        ll_emoticon_heart_gay = (LinearLayout) findViewById(R.id.ll_emoticon_heart_gay);
        ll_emoticon_heart_bi = (LinearLayout) findViewById(R.id.ll_emoticon_heart_bi);
        ll_emoticon_heart_gender = (LinearLayout) findViewById(R.id.ll_emoticon_heart_gender);
        ll_emoticon_heart_trans = (LinearLayout) findViewById(R.id.ll_emoticon_heart_trans);
        ll_emoticon_piece = (LinearLayout) findViewById(R.id.ll_emoticon_piece);
        ll_emoticon_laugh = (LinearLayout) findViewById(R.id.ll_emoticon_laugh);
        ll_emoticon_teeth = (LinearLayout) findViewById(R.id.ll_emoticon_teeth);

        ll_emoticon_teeth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener below follows this pattern: append the tile's code to the current
                // text, then close the emoticon panel.
                editText.setText(editText.getText() + ":b");
                emoticonClicked();
            }
        });

        ll_emoticon_clap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "(c)");
                emoticonClicked();
            }
        });

        ll_emoticon_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "(y)");
                emoticonClicked();
            }
        });

        ll_emoticon_heart_gay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "<g3");
                emoticonClicked();
            }
        });

        ll_emoticon_heart_bi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "<b3");
                emoticonClicked();
            }
        });

        ll_emoticon_heart_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "<q3");
                emoticonClicked();
            }
        });

        ll_emoticon_heart_trans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "<t3");
                emoticonClicked();
            }
        });

        ll_emoticon_piece.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "(p)");
                emoticonClicked();
            }
        });

        ll_emoticon_laugh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "=D");
                emoticonClicked();
            }
        });

        ll_emoticon_angel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "0:)");
                emoticonClicked();
            }
        });

        ll_emoticon_angry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":@");
                emoticonClicked();
            }
        });

        ll_emoticon_blink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ";)");
                emoticonClicked();
            }
        });

        ll_emoticon_blink_happier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ";D");
                emoticonClicked();
            }
        });

        ll_emoticon_broken_heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "</3");
                emoticonClicked();
            }
        });

        ll_emoticon_cima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "^^");
                emoticonClicked();
            }
        });

        ll_emoticon_confused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "Oo");
                emoticonClicked();
            }
        });

        ll_emoticon_confused2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "/:/");
                emoticonClicked();
            }
        });

        ll_emoticon_cry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":'(");
                emoticonClicked();
            }
        });

        ll_emoticon_cry_river.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "TT");
                emoticonClicked();
            }
        });

        ll_emoticon_evil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ">:)");
                emoticonClicked();
            }
        });

        ll_emoticon_haha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "/:)");
                emoticonClicked();
            }
        });

        ll_emoticon_happier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":D");
                emoticonClicked();
            }
        });

        ll_emoticon_happy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":)");
                emoticonClicked();
            }
        });

        ll_emoticon_heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "<3");
                emoticonClicked();
            }
        });

        ll_emoticon_hypnotised.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "*-*");
                emoticonClicked();
            }
        });

        ll_emoticon_inlove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "3)");
                emoticonClicked();
            }
        });

        ll_emoticon_kiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":*");
                emoticonClicked();
            }
        });

        ll_emoticon_maior_menor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "><");
                emoticonClicked();
            }
        });

        ll_emoticon_nerd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "8)");
                emoticonClicked();
            }
        });

        ll_emoticon_nothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":|");
                emoticonClicked();
            }
        });

        ll_emoticon_ops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "--'");
                emoticonClicked();
            }
        });

        ll_emoticon_sad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":(");
                emoticonClicked();
            }
        });

        ll_emoticon_sadder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":/");
                emoticonClicked();
            }
        });

        ll_emoticon_shame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":$");
                emoticonClicked();
            }
        });

        ll_emoticon_sick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":#");
                emoticonClicked();
            }
        });

        ll_emoticon_sleepy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + "z_z");
                emoticonClicked();
            }
        });

        ll_emoticon_speechless.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":x");
                emoticonClicked();
            }
        });

        ll_emoticon_surprised.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":O");
                emoticonClicked();
            }
        });

        ll_emoticon_tongue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText() + ":p");
                emoticonClicked();
            }
        });
    }

    /**
     * Fetches the messages addressed to the signed-in profile (profileId), not only those from
     * this contact, and stores each one locally. It runs on a worker thread because get() waits
     * for the server reply. The stored messages are then shown through the handler.
     */
    private void getMessages() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_messages"));
                    params.add(new BasicNameValuePair("ID", profileId));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    JSONObject json = communicate.get();
                    // The "messages" array is read before the success check, so a reply without it
                    // throws JSONException, which is reported, and nothing is stored.
                    JSONArray jsonArray = json.getJSONArray("messages");

                    if (JSONUtils.isSuccessful(json)) {
                        for (int i = 0; i < jsonArray.length(); i++) {

                            // Each message is stored under its ID_SENDER, so it appears in the
                            // chat whose id equals that sender. ID_RECEIVER is passed in, but the
                            // insert does not use it.
                            writeMessageReceived(jsonArray.getJSONObject(i).getString("ID_RECEIVER"), jsonArray.getJSONObject(i).getString("ID_SENDER"), jsonArray.getJSONObject(i).getString("MESSAGE"), jsonArray.getJSONObject(i).getString("TIMESTAMP"));

                        }
                        // A single refresh follows after all rows are stored, instead of one per
                        // message.
                        handler.sendEmptyMessage(0);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Reacts to the "GCMBROADCAST" broadcast by reloading the list from msgDB only. It does not
     * ask the server for new messages, so new rows must already be in the table by the time the
     * broadcast arrives.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshChat();
                }
            });
        }

    }

    /**
     * Closes the emoticon panel with a circle centred at half of dialog_emoticon, shrinking from
     * full radius to 0. A size of 200 px gives a centre of (100, 100) and radius 200 to 0. The
     * view is set to GONE when the animation ends, or at once below Lollipop.
     */
    public void emoticonClicked() {
        // Resetting the flag keeps the emoticon button in step, so its next click opens the panel
        // again rather than trying to close it.
        clickedEmoticon = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(myViewEmoticon, (int) getResources().getDimension(R.dimen.dialog_emoticon) / 2, (int) getResources().getDimension(R.dimen.dialog_emoticon) / 2, (int) getResources().getDimension(R.dimen.dialog_emoticon), 0);
            anim.start();
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    myViewEmoticon.setVisibility(View.GONE);
                }
            });
        } else {
            myViewEmoticon.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts one INBOUND row with READ='NO', keyed by senderID, in its own transaction. The ID
     * parameter is not written. refreshChat marks the row read the next time this chat is shown.
     */
    public void writeMessageReceived(String ID, String senderID, String MESSAGE, String DATETIME) {
        try {
            msgDB.beginTransaction();

            String sql = "INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME) VALUES(?,'INBOUND',?,'NO',?);";
            Log.i("SQL CHAT", sql);
            msgDB.execSQL(sql, new Object[]{senderID, MESSAGE, DATETIME});

            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    /**
     * Shows a report form with a radio group and a free-text field. On submit it sends the contact
     * id, the reporter's profileId, a violation code and the text. The reply is not awaited.
     */
    public void startReportDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_report);
        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_report_options_report);
        RobotoTextView button = (RobotoTextView) dialog.findViewById(R.id.dialog_report_submit);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_report_radiogroup);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected option maps to a VIOLATION code: pornography to 1, prostitution to
                // 2, child to 3 and other to 0. With no option checked, getCheckedRadioButtonId
                // returns -1 and no VIOLATION parameter is added.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag", "gayde_set_report"));
                params.add(new BasicNameValuePair("ID", id));
                params.add(new BasicNameValuePair("REPORTER", profileId));
                switch (selectedId) {
                    case R.id.dialog_report_options_pornography:
                        params.add(new BasicNameValuePair("VIOLATION", "1"));
                        break;
                    case R.id.dialog_report_options_child:
                        params.add(new BasicNameValuePair("VIOLATION", "3"));
                        break;
                    case R.id.dialog_report_options_prostitution:
                        params.add(new BasicNameValuePair("VIOLATION", "2"));
                        break;
                    case R.id.dialog_report_options_other:
                        params.add(new BasicNameValuePair("VIOLATION", "0"));
                        break;
                }
                params.add(new BasicNameValuePair("MESSAGE", editText.getText().toString()));
                Communicate communicate = new Communicate(getApplicationContext(), true);
                communicate.execute(params);
                // The dialog closes and the attachment panel is toggled, which closes it when it
                // was open.
                dialog.dismiss();
                addButton.callOnClick();
            }
        });

        dialog.show();
    }

    /**
     * Writes the message locally first, so it shows at once, then sends params and settles the row
     * from the reply. The row is found by id, the stored text and dateFirst. When utfEncode is
     * true, all three local calls receive the same URL-encoded text. For example, "olá mundo" is
     * stored and matched as "ol%C3%A1+mundo".
     */
    public void sendMessage(final String message, final List<NameValuePair> params, final boolean utfEncode) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Clearing the input on the main thread also swaps the send button back to the
                    // person image through the text watcher.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editText.setText("");
                        }
                    });

                    String dateFirst = TextUtils.getDateTime();

                    if (utfEncode) {
                        writeMessageSent(id, URLEncoder.encode(message, "UTF-8"), dateFirst);
                    } else {
                        writeMessageSent(id, message, dateFirst);
                    }

                    // First refresh, which shows the row that has just been written before the
                    // server answers.
                    handler.sendEmptyMessage(0);

                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);


                    // On success, the row's time is replaced with the server's "timestamp" and
                    // matched by dateFirst. Otherwise the row is marked as failed. If get()
                    // throws, the row keeps dateFirst and its original state.
                    if (JSONUtils.isSuccessful(communicate.get())) {

                        String datestr = communicate.get().getString("timestamp");

                        if (utfEncode) {
                            updateMessageSent(id, URLEncoder.encode(message, "UTF-8"), datestr, dateFirst);
                        } else {
                            updateMessageSent(id, message, datestr, dateFirst);
                        }
                    } else {
                        Log.i("ERROU", id + "/" + message + "/" + dateFirst);
                        if (utfEncode) {
                            updateMessageSentError(id, URLEncoder.encode(message, "UTF-8"), dateFirst);
                        } else {
                            updateMessageSentError(id, message, dateFirst);
                        }
                    }

                    // Second refresh, which shows the row's final timestamp or its failed state.
                    handler.sendEmptyMessage(0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    private void initComponents() {
        // Inflates activity_chat into content_frame, which comes from the layout that
        // GaydeActivity sets up. Some views are found through the inflated view and others through
        // the whole window. Both work only after addView has attached it.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        View view = getLayoutInflater().inflate(R.layout.activity_chat, null);
        frameLayout.addView(view);
        editText = (EditText) findViewById(R.id.chat_messagetosend);
        viewChatOn = view.findViewById(R.id.chat_on);
        viewChatOff = view.findViewById(R.id.chat_off);
        recyclerView = (RecyclerView) view.findViewById(R.id.activity_chat_recyclerview);
        emoticonButton = (ImageView) findViewById(R.id.chat_emoticon);
        sendButton = (ImageView) findViewById(R.id.chat_send);
        addButton = (ImageView) findViewById(R.id.chat_add);
        dialogLocation = (ImageView) findViewById(R.id.dialog_location);
        dialogFriend = (ImageView) findViewById(R.id.dialog_add);
        dialogBlock = (ImageView) findViewById(R.id.dialog_block);
        dialogUnblock = (ImageView) findViewById(R.id.dialog_unblock);
        dialogReport = (ImageView) findViewById(R.id.dialog_report);
        dialogImage = (ImageView) findViewById(R.id.dialog_attach);
        dialogUnfriendLL = (LinearLayout) findViewById(R.id.dialog_unfriend_ll);
        dialogBlockLL = (LinearLayout) findViewById(R.id.dialog_block_ll);
        dialogUnblockLL = (LinearLayout) findViewById(R.id.dialog_unblock_ll);
        myView = findViewById(R.id.dialog_chat);
        myViewSend = findViewById(R.id.chat_send);
        myViewPerson = findViewById(R.id.chat_image_send);
        myViewEmoticon = findViewById(R.id.dialog_emoticon);
        progressWheel = (ProgressWheel) findViewById(R.id.chat_progress);
        // The spinner is raised above its sibling views so that it stays visible over the list
        // while it spins, and it is scaled to 1.2 times its size on both axes.
        progressWheel.bringToFront();
        progressWheel.setBarColor(getResources().getColor(R.color.apptheme_accent));
        ViewHelper.setScaleX(progressWheel, 1.2f);
        ViewHelper.setScaleY(progressWheel, 1.2f);
        floatingActionButton.setTag(0);
    }
}
