/*
 * Shows the stored chat history for the imsi setting as a scrolling column of day headers and
 * message bubbles, and sends new messages. onCreate reads the imsi from SettingsDataSource, loads
 * every Chat for it, asks the service to mark external messages as seen, and inflates one view per
 * message into chat_cont. The fields first_day and who_send decide when a new day header or sender
 * run starts. A receiver registered in onCreate and removed in onDestroy handles newChat events by
 * appending the message and then recreating the activity, which rebuilds the list from the
 * database. The send button broadcasts the text to the service, saves it locally and appends it at
 * once.
 */
package com.selvitro.nova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitro.nova.sql.dao.ChatDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.Chat;
import com.selvitro.nova.sql.models.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatActivity extends AppCompatActivity {
    /**
     * Looked up from scroll_v in onCreate before the send listener is attached, so the listener
     * and the delayed runnables can use it.
     */
    ScrollView scroll;
    /**
     * Subscriber key read from settings in onCreate; it selects which chats getAll loads and is
     * passed to save for each new message.
     */
    String imsi ="";
    /**
     * Date part (first 10 characters of getDateAdd) of the last day header added; empty until the
     * first header, and any message whose date part differs adds a new header.
     */
    String first_day="";
    /**
     * True when the latest message began a new sender run, false when it continued the previous
     * sender's run.
     */
    Boolean first = true;
    /**
     * Sender id of the current run of messages; cleared whenever a day header is added, so the
     * first message of each day always starts a new run.
     */
    String who_send="";
    /**
     * Handles broadcasts on the app action; the typ extra must be present because equals is called
     * on it directly. Only newChat is acted on, and recreate() runs for every newChat event
     * whatever the iu value, so the history is reloaded from the database either way.
     */
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("typ").equals("newChat")) {
                String tresc = intent.getStringExtra("m");
                String id = intent.getStringExtra("id");

                // The message is loaded from the database by the broadcast's id rather than built
                // from the extras; the m text extra is only logged.
                ChatDataSource cd = new ChatDataSource(getBaseContext());
                cd.open();
                Chat message = cd.getById(id);
                cd.close();

                Log.e("recive chat", "tresc = " + tresc);


                String is_user = intent.getStringExtra("iu");

                // iu must be present as well; a message whose iu is not "1" is drawn with
                // addMessageToview before the rebuild.
                if(!is_user.equals("1")){
                    addMessageToview(message);
                }
                // Restarts the activity: onDestroy unregisters this receiver, and the new onCreate
                // registers a fresh one and redraws every stored message.
                recreate();
            }
        }
    };

   /**
    * Appends one incoming message to chat_cont, using the same day-header and sender-run state as
    * onCreate so it joins the existing list. It always uses the my_chat_message bubble, the layout
    * onCreate picks for non-user messages. Example: if first_day holds one day and the message's
    * first ten characters name another, a my_chat_day header with the new date part is added and
    * who_send is cleared.
    */
   public void addMessageToview(Chat message){
       Log.e("tresc wiadomosci ",""+message);
       LinearLayout mainLayout = (LinearLayout) findViewById(R.id.chat_cont);

       View view2;
       // Inflated with the container as parent for layout params but not attached, so it appears
       // only when addView runs at the end.
       view2 = getLayoutInflater().inflate(R.layout.my_chat_message, mainLayout, false);
       View view_day;
       View view_who;
       // A date shorter than 10 characters never triggers a header, since substring(0, 10) would
       // throw on it.
       if (first_day.equals("") && message.getDateAdd().length() >= 10) {
           first_day = message.getDateAdd().substring(0, 10);
           view_day = getLayoutInflater().inflate(R.layout.my_chat_day, null, false);
           TextView txtTimeFrom = (TextView) view_day.findViewById(R.id.txtMsgFrom);
           txtTimeFrom.setText(first_day);
           mainLayout.addView(view_day);
           who_send="";
       } else {
               if (message.getDateAdd().length() >= 10 && !first_day.equals(message.getDateAdd().substring(0, 10))) {
                   view_day = getLayoutInflater().inflate(R.layout.my_chat_day, null, false);
                   first_day = message.getDateAdd().substring(0, 10);
                   TextView txtTimeFrom = (TextView) view_day.findViewById(R.id.txtMsgFrom);
                   txtTimeFrom.setText(first_day);
                   mainLayout.addView(view_day);
                   who_send="";
               }
       }
       // An empty who_send means this message opens a new sender run; otherwise its sender id is
       // compared with the previous one.
       if (who_send.equals("")) {
           who_send = message.getSenderId();
           if (message.getIsUser().equals("1")) {
               view_who = getLayoutInflater().inflate(R.layout.my_chat_me, null, false);
           } else {
               view_who = getLayoutInflater().inflate(R.layout.my_chat_who, null, false);
           }
           TextView txtTimeFrom = (TextView) view_who.findViewById(R.id.txtMsgFrom);
           txtTimeFrom.setText(who_send);
           first = true;
       } else {
           // The same sender as the previous message continues the run.
           if (who_send.equals(message.getSenderId())) {
                   first=false;
           } else {


               who_send = message.getSenderId();
               first = true;
               if (message.getIsUser().equals("1")) {
                   view_who = getLayoutInflater().inflate(R.layout.my_chat_me, null, false);
               } else {
                   view_who = getLayoutInflater().inflate(R.layout.my_chat_who, null, false);
               }
               TextView txtTimeFrom = (TextView) view_who.findViewById(R.id.txtMsgFrom);
               txtTimeFrom.setText(who_send);
           }


       }




       TextView tv = (TextView) view2.findViewById(R.id.txtMsgFrom);

       tv.setText(message.getText());

       TextView txtTimeFrom = (TextView) view2.findViewById(R.id.txtTimeFrom);

       // For a yyyy-MM-dd HH:mm:ss date, characters 10 to 15 are the space plus HH:mm, so the
       // label reads " HH:mm"; shorter dates leave the label as inflated.
       if(message.getDateAdd().length()>=16)
           txtTimeFrom.setText(message.getDateAdd().substring(10, 16));
       mainLayout.addView(view2);
   }
    /**
     * Pairs with registerReceiver in onCreate; it also runs on each recreate() started by the
     * receiver.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    /**
     * True only when an active network exists and reports connected; the send button refuses to
     * send otherwise.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.callfreedom.novaapp");
        // Only senders holding the app's BROADCAST permission can deliver to this receiver.
        registerReceiver(receiver, filter, Manifest.permission.BROADCAST, null);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.chat_cont);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);



        Window window = this.getWindow();

        // setStatusBarColor exists only from Lollipop on, so older releases keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }


        SettingsDataSource sd = new SettingsDataSource(getBaseContext());
        sd.open();
        Settings im  = sd.getByName("imsi");



        sd.close();
        // getValue is called on the result directly, so the imsi setting must already exist when
        // this screen opens.
        imsi = im.getValue();

        ChatDataSource chatdata = new ChatDataSource(getBaseContext());
        chatdata.open();

        Log.e("string"," widomosci dla imsi "+imsi);
        // Headers are decided by comparing each message with the one before, so a day header
        // appears each time the date part changes in the order getAll returns.
        List<Chat> chat_messages = chatdata.getAll(imsi);
        chatdata.close();

        for(Chat message:chat_messages){
            // Messages with an empty date are skipped entirely.
            if (message.getDateAdd().length() >= 1) {
                if (message != null) {

                    // Each message with an external id other than "0" is reported to the service
                    // as seen, one broadcast per message.
                    if(message.getExternal_id()!=null&&!message.getExternal_id().equals("0")) {
                        Intent intent2 = new Intent();

                        intent2.setAction("com.callfreedom.servicenovaapp.rec");
                        intent2.putExtra("keyvalue", "setAsSeenChat");
                        intent2.putExtra("id", "" + message.getExternal_id());
                        sendBroadcast(intent2);
                    }


                    View view2;
                    // isUser "1" marks messages sent from this screen (the send path broadcasts
                    // is_user "1"); those use my_chat_message2, all others my_chat_message.
                    if (message.getIsUser().equals("1")) {
                        view2 = getLayoutInflater().inflate(R.layout.my_chat_message2, mainLayout, false);
                    } else {
                        view2 = getLayoutInflater().inflate(R.layout.my_chat_message, mainLayout, false);
                    }




                    View view_day;
                    View view_who;
                    // Same day-header rule as addMessageToview: the first dated message always
                    // gets a header, later ones only when their date part changes.
                    if (first_day.equals("") && message.getDateAdd().length() >= 10) {
                        first_day = message.getDateAdd().substring(0, 10);
                        view_day = getLayoutInflater().inflate(R.layout.my_chat_day, null, false);
                        TextView txtTimeFrom = (TextView) view_day.findViewById(R.id.txtMsgFrom);
                        txtTimeFrom.setText(first_day);
                        mainLayout.addView(view_day);
                        who_send="";
                    } else {
                        Log.e("string","widomosc "+message.getDateAdd());
                        if (message.getDateAdd().length() >= 10) {
                            if (!first_day.equals(message.getDateAdd().substring(0, 10))) {
                                view_day = getLayoutInflater().inflate(R.layout.my_chat_day, null, false);
                                first_day = message.getDateAdd().substring(0, 10);
                                TextView txtTimeFrom = (TextView) view_day.findViewById(R.id.txtMsgFrom);
                                txtTimeFrom.setText(first_day);
                                mainLayout.addView(view_day);
                                who_send="";
                            }
                        }
                    }
                    if (who_send.equals("")) {
                        who_send = message.getSenderId();
                        if (message.getIsUser().equals("1")) {
                            view_who = getLayoutInflater().inflate(R.layout.my_chat_me, null, false);
                        } else {
                            view_who = getLayoutInflater().inflate(R.layout.my_chat_who, null, false);
                        }
                        TextView txtTimeFrom = (TextView) view_who.findViewById(R.id.txtMsgFrom);
                        txtTimeFrom.setText(who_send);
                        first = true;
                    } else {
                        if (who_send.equals(message.getSenderId())) {
                            first=false;
                        } else {


                            who_send = message.getSenderId();
                            first = true;
                            if (message.getIsUser().equals("1")) {
                                view_who = getLayoutInflater().inflate(R.layout.my_chat_me, null, false);
                            } else {
                                view_who = getLayoutInflater().inflate(R.layout.my_chat_who, null, false);
                            }
                            TextView txtTimeFrom = (TextView) view_who.findViewById(R.id.txtMsgFrom);
                            txtTimeFrom.setText(who_send);
                        }
                    }

                    if(view2!=null){

                        // txtFrom shows getWhoWrite, the sender label stored with the message;
                        // addMessageToview does not set this field.
                        TextView texFrom = (TextView) view2.findViewById(R.id.txtFrom);
                        texFrom.setText(message.getWhoWrite());
                    }
                    if (view2 != null) {

                        TextView tv = (TextView) view2.findViewById(R.id.txtMsgFrom);

                        tv.setText(message.getText());

                        TextView txtTimeFrom = (TextView) view2.findViewById(R.id.txtTimeFrom);

                        if(message.getDateAdd().length()>=16)
                        txtTimeFrom.setText(message.getDateAdd().substring(10, 16));


                        mainLayout.addView(view2);


                        // Scrolls after each appended message.
                        scroll = (ScrollView) findViewById(R.id.scroll_v);


                        scroll.fullScroll(View.FOCUS_DOWN);
                    }
            }
            }
        }
        // Assigned here even when no message was drawn, so the send listener always finds it set.
        scroll = (ScrollView) findViewById(R.id.scroll_v);

//SCROLL DOWN
        scroll.fullScroll(View.FOCUS_DOWN);
//
        Handler handleryy = new Handler();
// Define the code block to be executed
        handleryy.postDelayed(new Runnable() {
            @Override
            public void run() {

                try{
                    scroll.fullScroll(View.FOCUS_DOWN);
            }catch (Exception e){}
            }
        }, 500);

        // Tells listeners on the app action to hide their progress indicator once the history is
        // drawn.
        Intent intent2 = new Intent();
        intent2.setAction("com.callfreedom.novaapp");
        intent2.putExtra("typ", "hideProgress");
        sendBroadcast(intent2);






        ImageButton send_butt = (ImageButton)findViewById(R.id.imageButton);
//Setting button click event listener for the send button
        send_butt.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Without a connection nothing is sent or saved and the typed text stays in the
                // field; a toast reports the error.
                if(isNetworkAvailable()) {
                    EditText mess = (EditText) findViewById(R.id.editText);
                    String mesage_txt = mess.getText().toString();

                    Date cDate = new Date();
                    // This format gives 19 characters: the first 10 are the date part used for
                    // headers, and characters 10 to 15 the " HH:mm" time label.
                    String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);

                    Intent intent2 = new Intent();

                    intent2.setAction("com.callfreedom.servicenovaapp.rec");
                    intent2.putExtra("text", "" + mess.getText().toString());
                    intent2.putExtra("keyvalue", "addChat");
                    intent2.putExtra("is_user", "1");
                    intent2.putExtra("date_add", "" + fDate);
                    intent2.putExtra("is_seen", "1");
                    // Passes the text, is_user, date and is_seen to the service under keyvalue
                    // addChat; only receivers holding the BROADCAST permission get it.
                    sendBroadcast(intent2, Manifest.permission.BROADCAST);

                    ChatDataSource chatdata = new ChatDataSource(getBaseContext());
                    chatdata.open();
                    // Saves a local copy so it survives recreate(); the returned Chat supplies the
                    // date used for the header and time label below.
                    Chat message = chatdata.save(mesage_txt, "1", imsi, "1", fDate, "1", imsi, "Ja", "0");
                    chatdata.close();


                    // Cleared only after the text has been captured in mesage_txt and saved.
                    mess.setText("");

                    View view2;
                    view2 = getLayoutInflater().inflate(R.layout.my_chat_message2, mainLayout, false);
                    View view_day;
                    View view_who;
                    // This path has no length check on the date; it relies on getDateAdd of the
                    // saved row holding the full timestamp written above.
                    if (first_day.equals("")) {
                        first_day = message.getDateAdd().substring(0, 10);
                        view_day = getLayoutInflater().inflate(R.layout.my_chat_day, null, false);
                        TextView txtTimeFrom = (TextView) view_day.findViewById(R.id.txtMsgFrom);
                        txtTimeFrom.setText(first_day);
                        mainLayout.addView(view_day);
                        who_send = "";
                    } else {

                            if (!first_day.equals(message.getDateAdd().substring(0, 10))) {
                                view_day = getLayoutInflater().inflate(R.layout.my_chat_day, null, false);
                                first_day = message.getDateAdd().substring(0, 10);
                                TextView txtTimeFrom = (TextView) view_day.findViewById(R.id.txtMsgFrom);
                                txtTimeFrom.setText(first_day);
                                mainLayout.addView(view_day);
                                who_send = "";
                        }
                    }
                    if (who_send.equals("")) {
                        who_send = message.getSenderId();

                        if (message.getIsUser().equals("1")) {
                            view_who = getLayoutInflater().inflate(R.layout.my_chat_me, null, false);
                        } else {
                            view_who = getLayoutInflater().inflate(R.layout.my_chat_who, null, false);
                        }
                        TextView txtTimeFrom = (TextView) view_who.findViewById(R.id.txtMsgFrom);
                        txtTimeFrom.setText(who_send);
                        first = true;
                    } else {


                        if (who_send.equals(message.getSenderId())) {
                            first=false;
                        } else {


                            who_send = message.getSenderId();
                            first = true;
                            if (message.getIsUser().equals("1")) {
                                view_who = getLayoutInflater().inflate(R.layout.my_chat_me, null, false);
                            } else {
                                view_who = getLayoutInflater().inflate(R.layout.my_chat_who, null, false);
                            }
                            TextView txtTimeFrom = (TextView) view_who.findViewById(R.id.txtMsgFrom);
                            txtTimeFrom.setText(who_send);
                        }
                    }


                    TextView tv = (TextView) view2.findViewById(R.id.txtMsgFrom);
                    TextView txtTimeFrom = (TextView) view2.findViewById(R.id.txtTimeFrom);
                    txtTimeFrom.setText(message.getDateAdd().substring(10, 16));
                    // The bubble shows mesage_txt as typed, not the text read back from the saved
                    // row.
                    tv.setText(mesage_txt);


                    mainLayout.addView(view2);

                    // scroll was assigned in onCreate before this listener was attached, so it is
                    // set here.
                    scroll.fullScroll(View.FOCUS_DOWN);

                    Handler handleryy = new Handler();
// Define the code block to be executed
                    handleryy.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                scroll.fullScroll(View.FOCUS_DOWN);
                            } catch (Exception e) {
                            }
                        }
                    }, 500);
                }else{
                    Toast.makeText(getApplicationContext(),getString(R.string.blad_internet),Toast.LENGTH_SHORT).show();
                }
            }

    } );

    }
}
