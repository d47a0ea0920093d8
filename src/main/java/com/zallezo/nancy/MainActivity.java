/*
 * Runs a chat screen that sends typed or spoken questions to a remote ask service and shows the
 * replies in a list. At startup it reads a stored user name: with one, a hidden hello is sent;
 * without one, a welcome panel asks for the name first. Every question goes through AskNancy,
 * which may add a user row and posts JSON through comlink, and every reply comes back in OnResult.
 * The flags _loading, _firstAccess and _writeUserInput decide how the next request and reply are
 * handled. _listen and _Mute drive a hands-free loop in which each reply restarts speech
 * recognition.
 */
package com.zallezo.nancy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.avenan.json.RequestObject;
import com.avenan.json.comlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own network, text-to-speech, speech-recognition and adapter callback, so all these
 * events land on this one instance and share its fields.
 */
public class MainActivity extends Activity implements comlink.ComLinkListener<String>,
        TextToSpeech.OnInitListener, RecognitionListener,MessagesAdapter.speechLiteningBubble {

    /**
     * Shows the connection state: a writing notice when a question is echoed, and Online whenever
     * any reply arrives.
     */
    private TextView txtStatus;
    private EditText userInput;
    /**
     * Replaced by a new instance for each request, so only the latest one is held here; every
     * instance reports back to OnResult.
     */
    private comlink<String> _comLink;
    /**
     * The ask endpoint is built from the base, and IsOnline appends its own path to the same base.
     */
    private String commUrl = "http://chatbot.example/AIService.svc/",
            commAsk = commUrl+"Ask";
    private RecyclerView rcView;
    private MessagesAdapter adapter;
    /**
     * The adapter holds this same list, so rows are added or removed here and the adapter is then
     * told to refresh.
     */
    private List<ChatData> _chatList = new ArrayList<ChatData>();
    /**
     * True from the startup online check until the next reply, which OnResult then drops instead
     * of showing.
     */
    private boolean _loading = false;
    private TextToSpeech tts;
    private ImageView btnSpeak,speechReco;
    /**
     * _Mute starts true, so replies are not spoken until the speaker button is pressed; _listen is
     * true while microphone mode is on.
     */
    private boolean _Mute = true,_listen;
    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;
    private boolean mIslistening;
    /**
     * Loaded from preferences, where an empty string means no saved name; it is sent as the email
     * field with every question.
     */
    protected String _userName;
    /**
     * _firstAccess marks that the next reply answers the name introduction; a false
     * _writeUserInput makes the next AskNancy call send without echoing the question, and that
     * call then sets it back to true.
     */
    private boolean _firstAccess = false,_writeUserInput=true;
    /**
     * Item view of the listening placeholder row, handed over by the adapter when it binds that
     * row; used to switch its initialize and speak-now indicators.
     */
    private View _speechListener;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        AppBrain.addTestDevice("YOUR_TEST_DEVICE_ID");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake so a conversation, including hands-free listening, is not cut
        // off by the screen sleeping.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before the branch at the end of onCreate, which chooses between the greeting
        // and the welcome panel from _userName.
        loadUserName();
        rcView = findViewById(R.id.rcView);
        // Passing this activity as the init listener lets onInit enable the speaker button once
        // the engine is ready.
        tts = new TextToSpeech(this, this);

        // The adapter shares _chatList, so later changes only need a notify call.
        adapter = new MessagesAdapter(_chatList);
        adapter._listener = this;
        rcView.setAdapter(adapter);

        btnSpeak = findViewById(R.id.btnSpeak);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeakerClick();
            }
        });
        // Stays disabled until onInit confirms that US English is usable.
        btnSpeak.setEnabled(false);
        rcView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        txtStatus = findViewById(R.id.txtStatus);


        userInput = findViewById(R.id.userInput);
        userInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down sends the current text, like the send button; returning true
                // consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    AskNancy(userInput.getText().toString(), _userName);
                    return true;
                }
                return false;
            }
        });
        View sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AskNancy(userInput.getText().toString(), _userName);
            }
        });
        // Starts the online check; its reply is dropped in OnResult because _loading is set first.
        IsOnline();
        speechReco = findViewById(R.id.speechReco);
        speechReco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListening();
            }
        });

        // The recognizer uses a free-form language model and reports to this activity's
        // RecognitionListener methods.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
        mSpeechRecognizer.setRecognitionListener(this);

        // A saved name means a returning user: _writeUserInput is cleared so the hello is sent
        // without appearing as a user row.
        if(_userName !=null && !_userName.equals("")){
            _writeUserInput = false;
            AskNancy("hello", _userName);
        }
        else{
            // Without a name the welcome panel collects one; Enter and the save button both go
            // through createWelcome.
            findViewById(R.id.welcome).setVisibility(View.VISIBLE);
            final EditText txtUserName = findViewById(R.id.userName);
            txtUserName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        createWelcome( txtUserName);
                        return true;
                    }
                    return false;
                }
            });
            View saveButton = findViewById(R.id.btnSave);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createWelcome( txtUserName);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Toggles microphone mode. Turning it on swaps the icon, starts recognition with a placeholder
     * row and unmutes speech output if needed. Turning it off resets the placeholder indicators,
     * stops the recognizer and removes a trailing placeholder row.
     */
    protected void startListening() {
        if (!_listen) {
            speechReco.setImageResource(R.drawable.mic);
            _listen= true;
            listen();
            // SpeakerClick flips _Mute, so it is called only when muted; listening thus always
            // leaves the speaker on.
            if(_Mute)
                SpeakerClick();
        } else {

            speechReco.setImageResource(R.drawable.mic_normal);
            _listen= false;
            if(_speechListener!=null){
                _speechListener.findViewById(R.id.initialize).setVisibility(View.VISIBLE);
                _speechListener.findViewById(R.id.speakNow).setVisibility(View.GONE);
            }
            mSpeechRecognizer.stopListening();
            // Only the last row is checked, since listen always appends the placeholder at the
            // end.
            if(_chatList.size()>0 && _chatList.get(_chatList.size()-1).isProgress){
                _chatList.remove(_chatList.size()-1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }});
            }
        }
    }


    /**
     * Starts one recognition pass and appends an empty placeholder row; the adapter binds that row
     * with the progress layout and hands its view back through OnSpeechListeningBubble.
     */
    private void listen(){
        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
        ChatData chat = new ChatData();
        chat.isProgress = true;
        _chatList.add(chat);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                rcView.scrollToPosition(_chatList.size() - 1);
            }});
    }


    /**
     * Flips _Mute and swaps the speaker icon to match; when unmuted, OnResult reads replies aloud.
     */
    private void SpeakerClick(){
        if(_Mute){
            btnSpeak.setImageResource(R.drawable.speaker);
            _Mute = false;
        }
        else
        {
            _Mute = true;
            btnSpeak.setImageResource(R.drawable.speaker_norm);
        }
    }

    /**
     * Sends a request to the base URL plus IsOnline without setting Jobject; OnResult uses its
     * reply only to clear _loading.
     */
    public void IsOnline(){
        _loading = true;
        _comLink = new comlink<String>(String.class);
        _comLink.addListener(this);
        RequestObject reqObj = new RequestObject();
        reqObj.Url = commUrl + "IsOnline";
        _comLink.execute(reqObj);
    }



    /**
     * When _writeUserInput is true, the question is checked, shown as a user row and the input
     * cleared before sending. When false, it is sent without being shown and the flag is set back,
     * so only one call is hidden. Example: createWelcome clears the flag and sends My name is plus
     * the name, which is not shown, while the next typed question is.
     */
    public void AskNancy(String question,String userName){
        if(_writeUserInput){
            // Empty text stops here with a toast and refocuses the field with the keyboard shown;
            // nothing is sent.
            if(question.equals("") || question==null) {
                Toast.makeText(this, "Please write something!", Toast.LENGTH_SHORT).show();
                userInput.post(new Runnable(){
                    @Override
                    public void run() {
                        if(userInput.requestFocus()) {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                return;
            }
            else {
                txtStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        userInput.setText("");
                        txtStatus.setText("Nancy is writing...");
                    }
                });

                // While listening, the trailing placeholder is removed so the recognized
                // question's user row takes its place.
                if(_listen && _speechListener!=null && _chatList.get(_chatList.size()-1).isProgress)
                    _chatList.remove(_chatList.size()-1);

                ChatData myQuestion = new ChatData();
                myQuestion.message = question;

                myQuestion.isUser = true;
                _chatList.add(myQuestion);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        rcView.scrollToPosition(_chatList.size() - 1);
                    }
                });


            }
        }
        else if (!_writeUserInput){
            _writeUserInput = true;
        }
        // A new comlink for each call, registered to this activity so OnResult receives the reply.
        _comLink = new comlink<String>(String.class);
        _comLink.addListener(this);
        RequestObject reqObj = new RequestObject();
        JSONObject json = new JSONObject();


        // IsCai is always false; a JSON error is only printed, and the request still goes out with
        // the fields already set.
        try {
            json.put("question", question);
            json.put("email",userName);
            json.put("IsCai",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reqObj.Jobject = json;
        reqObj.Url = commAsk;
        _comLink.execute(reqObj);
    }

    @Override
    public void OnResult(String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText("Online");
            }
        });
        // Returns before the _loading check, so the reply to the name introduction is replaced by
        // a local Hello plus the name.
        if(_firstAccess){
            _firstAccess = false;
            ChatData welcomeMessage = new ChatData();
            welcomeMessage.message = "Hello "+_userName;
            welcomeMessage.isUser = false;
            _chatList.add(welcomeMessage);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    rcView.scrollToPosition(_chatList.size() - 1);
                    userInput.requestFocus();
                }
            });
            return;
        }

        // The first response answers the online check only
        if(_loading) {
            _loading = false;
            return;
        }


        ChatData myAnswer = new ChatData();
        myAnswer.message = result;

        _chatList.add(myAnswer);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                rcView.scrollToPosition(_chatList.size() - 1);
                // While muted there is no utterance to wait for, so listening restarts as soon as
                // the reply is shown; when unmuted, the completion listener from onInit restarts
                // it instead.
                if(_Mute && _listen) {
                    listen();
                }
            }
        });
        if(!_Mute) {
            HashMap<String, String> params = new HashMap<String, String>();
            // The utterance ID lets the engine report completion to the listener set in onInit;
            // QUEUE_FLUSH drops any speech still playing.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
            tts.speak(result,TextToSpeech.QUEUE_FLUSH,params);
        }

    }




    @Override
    protected void onDestroy() {
        if(mSpeechRecognizer != null)
            mSpeechRecognizer.destroy();
        if(tts != null)
            tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    // Runs listen on the UI thread because it touches the recognizer and the list
                    // adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(_listen)
                                listen();

                        }
                    });

                }
            });
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                btnSpeak.setEnabled(true);

            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }



    @Override
    public void onReadyForSpeech(Bundle params) {
        if(_speechListener != null){
            _speechListener.findViewById(R.id.initialize).setVisibility(View.GONE);
            _speechListener.findViewById(R.id.speakNow).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        if(_listen)
            startListening();
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if(matches.size()>0)
            AskNancy(matches.get(0),_userName);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void OnSpeechListeningBubble(View view) {
        _speechListener = view;
    }


    public void saveUserName(){
        // Stores the name under user in the private nancy preferences; apply writes in the
        // background.
        SharedPreferences.Editor editor = this.getApplicationContext().
                getSharedPreferences("nancy", Context.MODE_PRIVATE).edit();
        editor.putString("user", _userName);
        editor.apply();
    }


    public void loadUserName(){
        // An empty default is what onCreate treats as no saved name.
        SharedPreferences prefs = this.getApplicationContext().
                getSharedPreferences("nancy", Context.MODE_PRIVATE);
        _userName = prefs.getString("user","");
    }


    /**
     * A non-empty name sets _firstAccess and clears _writeUserInput, saves the name, hides the
     * panel and sends the introduction hidden. Its reply becomes a local greeting. An empty name
     * only shows an error on the field.
     */
    private void createWelcome( EditText txtUserName){
        String userName = txtUserName.getText().toString();
        if(userName !=null && !userName.equals("")) {
            _firstAccess = true;
            _writeUserInput = false;
            _userName = userName;
            saveUserName();
            findViewById(R.id.welcome).setVisibility(View.GONE);
            AskNancy("My name is " + _userName, _userName);
        }
        else{
            txtUserName.setError("Please provide a username");
        }
    }
}
