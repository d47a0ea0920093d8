/*
 * Drives MainActivity in Robolectric against the local ChatbotService and checks what the screen,
 * the saved preferences, the toast and the speech shadows show after each user action. Each test
 * gets a fresh server from startChatbot and loses it in stopChatbot. The helpers from Start play
 * the speech engine and the recognizer, and they wait out background requests. The server answers
 * Ask with You asked me "question", email., so each expected bubble shows which question and name
 * the app sent. Calling saveName before launch makes the app treat the user as returning.
 */
package com.zallezo.nancy;

import static com.zallezo.nancy.Start.bubbles;
import static com.zallezo.nancy.Start.engineReady;
import static com.zallezo.nancy.Start.shows;
import static com.zallezo.nancy.Start.waitForReplies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import chatbot.ChatbotService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Answers the app's IsOnline and Ask requests; start() also routes this JVM's HTTP through it
     * as a proxy, so it has to be running before any activity is launched.
     */
    private HttpServer chatbot;

    @Before
    public void startChatbot() throws Exception {
        chatbot = ChatbotService.start();
    }

    @After
    public void stopChatbot() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        chatbot.stop(0);
    }

    /**
     * setup() runs create, start and resume; waitForReplies then lets the requests made on launch
     * finish and reach the views.
     */
    private static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForReplies();
        return activity;
    }

    /**
     * Uses the same preferences file and key that the test later reads back; commit writes
     * synchronously, so the name is there before the activity looks for it.
     */
    private static void saveName(String name) {
        RuntimeEnvironment.getApplication().getSharedPreferences("nancy", Context.MODE_PRIVATE)
                .edit().putString("user", name).commit();
    }

    private static void ask(MainActivity activity, String question) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.userInput)).setText(question);
        activity.findViewById(R.id.send).performClick();
        waitForReplies();
    }

    @Test
    public void startGoesOnline() throws Exception {
        MainActivity activity = launch();

        // Online is exactly the text the server's IsOnline handler sends back.
        assertEquals("Online", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void newUserSavesName() throws Exception {
        MainActivity activity = launch();
        View welcome = activity.findViewById(R.id.welcome);
        EditText userName = activity.findViewById(R.id.userName);
        // With no saved name the welcome panel is shown.
        assertEquals(View.VISIBLE, welcome.getVisibility());

        // Saving with an empty field only sets an error on it; the panel stays up.
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Please provide a username", userName.getError().toString());
        assertEquals(View.VISIBLE, welcome.getVisibility());

        userName.setText("Ann");
        activity.findViewById(R.id.btnSave).performClick();
        waitForReplies();
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals("Ann", activity.getSharedPreferences("nancy", Context.MODE_PRIVATE).getString("user", ""));
        // The greeting is the only bubble, and its text is not in the form of the server's Ask
        // replies, which all begin You asked me.
        assertEquals(Arrays.asList("bot: Hello Ann"), bubbles(activity));
    }

    @Test
    public void returningUserIsGreeted() throws Exception {
        saveName("Ann");
        MainActivity activity = launch();

        assertEquals(View.GONE, activity.findViewById(R.id.welcome).getVisibility());
        // A saved name skips the panel and makes the app ask hello at launch; the reply shows the
        // name arrived in the email field.
        assertEquals(Arrays.asList("bot: You asked me \"hello\", Ann."), bubbles(activity));
    }

    @Test
    public void askingShowsQuestionAndReply() throws Exception {
        saveName("Ann");
        MainActivity activity = launch();
        EditText userInput = activity.findViewById(R.id.userInput);
        TextView status = activity.findViewById(R.id.txtStatus);

        userInput.setText("Who are you?");
        // Enter on the input field sends, just as the send button does in ask().
        userInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForReplies();
        assertEquals(Arrays.asList("bot: You asked me \"hello\", Ann.", "user: Who are you?",
                "bot: You asked me \"Who are you?\", Ann."), bubbles(activity));
        assertEquals("Online", status.getText().toString());
        // The field is cleared once the question is sent.
        assertEquals("", userInput.getText().toString());

        // An empty question only raises a toast: no bubble is added and the status is left
        // unchanged.
        ask(activity, "");
        assertEquals("Please write something!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, bubbles(activity).size());
        assertEquals("Online", status.getText().toString());
    }

    @Test
    public void speakerReadsRepliesWhenOn() throws Exception {
        saveName("Ann");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForReplies();
        MainActivity activity = controller.get();
        ImageView btnSpeak = activity.findViewById(R.id.btnSpeak);
        // The speaker stays disabled until the text-to-speech engine reports ready, which here
        // happens only when engineReady calls onInit.
        assertFalse(btnSpeak.isEnabled());
        TextToSpeech tts = engineReady();
        assertTrue(btnSpeak.isEnabled());

        // The first click turns the speaker on, shown by the speaker image; replies are then read
        // aloud without the bot: prefix.
        btnSpeak.performClick();
        assertTrue(shows(btnSpeak, R.drawable.speaker));
        ask(activity, "Can you talk?");
        assertEquals(Arrays.asList("You asked me \"Can you talk?\", Ann."), shadowOf(tts).getSpokenTextList());

        // The second click turns it off, so the spoken list stays at one entry after the next
        // reply.
        btnSpeak.performClick();
        assertTrue(shows(btnSpeak, R.drawable.speaker_norm));
        ask(activity, "Quiet now?");
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());

        // Destroying the activity has to shut the engine down.
        controller.destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void voiceQuestionsAreAnsweredAloud() throws Exception {
        saveName("Ann");
        MainActivity activity = launch();
        TextToSpeech tts = engineReady();
        ImageView speechReco = activity.findViewById(R.id.speechReco);
        // The recognizer the activity created during launch.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        String greeting = "bot: You asked me \"hello\", Ann.";

        // Turning the mic on also switches the speaker on and adds a listening bubble that stays
        // in its initialize state until the recognizer reports ready for speech.
        speechReco.performClick();
        waitForReplies();
        assertTrue(shows(speechReco, R.drawable.mic));
        assertTrue(shows(activity.findViewById(R.id.btnSpeak), R.drawable.speaker));
        assertEquals(Arrays.asList(greeting, "listening: initialize"), bubbles(activity));
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertEquals(Arrays.asList(greeting, "listening: speakNow"), bubbles(activity));

        // hear fires ready for speech and then the results, so the question and its reply appear
        // and the reply is spoken.
        Start.hear("how are you");
        waitForReplies();
        String reply = "You asked me \"how are you\", Ann.";
        assertEquals(Arrays.asList(reply), shadowOf(tts).getSpokenTextList());
        List<String> bubbles = bubbles(activity);
        assertEquals(Arrays.asList(greeting, "user: how are you", "bot: " + reply), bubbles.subList(0, 3));
        // A fourth bubble shows the app listening again after answering; only the prefix is
        // checked, so either listening state passes.
        assertTrue(bubbles.get(3).startsWith("listening"));

        // Clicking again turns the mic off and removes the listening bubble.
        speechReco.performClick();
        waitForReplies();
        assertTrue(shows(speechReco, R.drawable.mic_normal));
        assertEquals(Arrays.asList(greeting, "user: how are you", "bot: " + reply), bubbles(activity));

        // Turned on once more and failed with no match, the mic goes back off and the listening
        // bubble is gone, leaving three bubbles.
        speechReco.performClick();
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        waitForReplies();
        assertTrue(shows(speechReco, R.drawable.mic_normal));
        assertEquals(3, bubbles(activity).size());
    }
}
