/*
 * Serves two roles: run() replays a script of steps and prints the screen, and the static helpers
 * are shared with MainActivityTest. Each step goes through act, then waitForReplies lets
 * background requests and the main looper settle, and then print reports. The field spoken carries
 * across prints, so each spoken text is printed once. launch resets that count, because a new
 * activity makes a new text-to-speech instance whose spoken list starts empty.
 */
package com.zallezo.nancy;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import chatbot.ChatbotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs MainActivity in Robolectric against the chatbot stand-in and acts as the user, one step
 * for each line of the file named by -Dinput, printing what the screen shows after each step.
 * Its screen is a tall one, so that the whole chat shows. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Start {
    /**
     * Replaced on each launch, so act and print always work on the current activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * How many entries of the current text-to-speech instance's spoken list have been printed so
     * far.
     */
    private int spoken;

    @Test
    public void run() throws Exception {
        // Started before the activity so its proxy settings are in place for the launch requests;
        // the finally block stops it even when a step throws.
        HttpServer chatbot = ChatbotService.start();
        try {
            launch();
            print("(launch)");
            // Each line is one step; without an input property, getProperty gives null and
            // Paths.get throws.
            for (String step : Files.readAllLines(Paths.get(System.getProperty("input")))) {
                act(step);
                waitForReplies();
                print(step);
            }
        } finally {
            chatbot.stop(0);
        }
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The engine is made ready before waiting, so the speaker is already enabled at the first
        // print, unlike in MainActivityTest's launch.
        engineReady();
        spoken = 0;
        waitForReplies();
    }

    /** Plays the phone's speech engine: it gets ready with US English and tells the app. */
    static TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Calls the app's own init listener with SUCCESS, as a real engine would once loaded.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private void act(String step) throws InterruptedException {
        MainActivity activity = controller.get();
        // Markers are matched before the plain-text cases, so a line reading exactly [mic] is
        // never sent as a question.
        if (step.equals("[restart]")) {
            // Tears the activity down in the order Android would before a fresh launch.
            controller.pause().stop().destroy();
            launch();
        } else if (step.equals("[speaker]")) {
            activity.findViewById(R.id.btnSpeak).performClick();
        } else if (step.equals("[mic]")) {
            activity.findViewById(R.id.speechReco).performClick();
        } else if (step.startsWith("[voice] ")) {
            // The text after the marker is what the recognizer hears; for example, [voice] how are
            // you hears how are you.
            hear(step.substring("[voice] ".length()));
        } else if (step.equals("[voice-error]")) {
            // Fails the latest recognizer with no match, as when nothing was understood.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        } else if (activity.findViewById(R.id.welcome).getVisibility() == View.VISIBLE) {
            ((EditText) activity.findViewById(R.id.userName)).setText(step);
            // While the welcome panel shows, a plain line is taken as the user name; otherwise it
            // is sent as a question.
            activity.findViewById(R.id.btnSave).performClick();
        } else {
            ((EditText) activity.findViewById(R.id.userInput)).setText(step);
            activity.findViewById(R.id.send).performClick();
        }
    }

    /** Plays the speech recognizer: it gets ready for speech, then hears the words. */
    static void hear(String words) {
        // Takes the most recently created recognizer, which after a restart belongs to the new
        // activity.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        // The results hold a single candidate: the words as given.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** Waits, bounded, until no request is under way and the main looper has handed on its replies. */
    static void waitForReplies() throws InterruptedException {
        // comlink requests run as AsyncTasks on this shared pool; its active count and queue tell
        // whether any request is still in flight.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A five-second cap keeps a request that never ends from hanging the run; past it, the
        // loop exits with work still pending.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Idling delivers finished results, which may queue further tasks that the loop then
            // also waits for.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        } while ((requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // A last idle hands on the result of a task that finished after the loop's final idle.
        shadowOf(getMainLooper()).idle();
    }

    private void print(String step) {
        MainActivity activity = controller.get();
        System.out.println("=== " + step);
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.txtStatus)).getText());
        System.out.println("welcome panel: " + (activity.findViewById(R.id.welcome).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        ImageView speaker = activity.findViewById(R.id.btnSpeak);
        ImageView mic = activity.findViewById(R.id.speechReco);
        System.out.println("speaker: " + (speaker.isEnabled() ? "enabled, " : "disabled, ")
                + (shows(speaker, R.drawable.speaker) ? "on" : "off")
                + "; mic: " + (shows(mic, R.drawable.mic) ? "on" : "off"));
        for (String bubble : bubbles(activity))
            System.out.println("  " + bubble);
        // Prints only entries past the count already printed; with spoken at 1 and three entries,
        // the second and third are printed.
        List<String> spokenTexts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        for (; spoken < spokenTexts.size(); spoken++)
            System.out.println("spoken: " + spokenTexts.get(spoken));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Clearing the toast means a later step reports a toast only if it raised a new one.
        ShadowToast.reset();
        CharSequence error = ((EditText) activity.findViewById(R.id.userName)).getError();
        if (error != null)
            System.out.println("field error: " + error);
    }

    /** The bubbles on the screen in order: "user: text", "bot: text", or "listening: initialize" / "listening: speakNow". */
    static List<String> bubbles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rcView);
        List<String> bubbles = new ArrayList<String>();
        // getChildCount counts only the views laid out, so a bubble scrolled off screen would be
        // missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i);
            // A child without a text view is the listening bubble; the visibility of its speakNow
            // view tells its two states apart.
            if (bubble.findViewById(R.id.text) == null)
                bubbles.add("listening: " + (bubble.findViewById(R.id.speakNow).getVisibility() == View.VISIBLE
                        ? "speakNow" : "initialize"));
            else
                bubbles.add((((ColorDrawable) bubble.getBackground()).getColor() == activity.getColor(R.color.user_bubble)
                        ? "user: " : "bot: ") + ((TextView) bubble).getText());
        }
        return bubbles;
    }

    static boolean shows(ImageView image, int drawable) {
        // Compares the resource id that the shadow recorded when the drawable was created.
        return shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
    }
}
