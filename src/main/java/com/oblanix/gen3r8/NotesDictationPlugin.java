/*
 * Gives the web layer offline dictation through an on-device SpeechRecognizer. start first makes
 * sure the microphone permission is granted, requesting it and resuming in granted if needed.
 * begin then creates the recognizer on the UI thread and parks the call in pending until one
 * result or error arrives. finish is the single exit: it clears both fields, destroys the
 * recognizer and settles the parked call. stop only asks the recognizer to stop listening, so the
 * outcome still arrives through the listener. cancel, pause and destroy reject the parked call
 * with their own message.
 */
package com.oblanix.gen3r8;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

@CapacitorPlugin(name = "NotesDictation", permissions = @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}))
public class NotesDictationPlugin extends Plugin {
  // Both fields are read and written from runnables posted to the UI thread and from the listener
  // callbacks. A non-null pending means a dictation is in progress.
  private SpeechRecognizer recognizer; private PluginCall pending;
  // isOnDeviceRecognitionAvailable exists only from API 31, and the && keeps it from being called
  // on older systems.
  private boolean available() { return Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext()); }
  @PluginMethod public void capabilities(PluginCall call) { getActivity().runOnUiThread(() -> { JSObject o=new JSObject(); o.put("onDevice",available()); call.resolve(o); }); }
  // "granted" names the permission callback method below.
  @PluginMethod public void start(PluginCall call) { if(getPermissionState("microphone")!=PermissionState.GRANTED) requestPermissionForAlias("microphone",call,"granted"); else begin(call); }
  @PermissionCallback private void granted(PluginCall call) { if(getPermissionState("microphone")!=PermissionState.GRANTED) call.reject("Microphone permission denied"); else begin(call); }
  // pending is set before the recognizer is created, so a failure during setup settles the call
  // through finish. ERROR_NO_MATCH and ERROR_SPEECH_TIMEOUT get a retry message, and every other
  // error gets a generic one. A result bundle with no candidates resolves with an empty string.
  // Partial results are off, so only the final result is used.
  private void begin(PluginCall call) { getActivity().runOnUiThread(() -> { if(pending!=null) { call.reject("Dictation is already listening"); return; } if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S || !available()) { call.reject("Offline dictation is unavailable on this device. You can type your notes."); return; } pending=call; try { recognizer=SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext()); recognizer.setRecognitionListener(new RecognitionListener(){ public void onReadyForSpeech(Bundle p){} public void onBeginningOfSpeech(){} public void onRmsChanged(float r){} public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){} public void onEvent(int e,Bundle p){} public void onPartialResults(Bundle p){} public void onError(int e){ finish(null,e==SpeechRecognizer.ERROR_NO_MATCH||e==SpeechRecognizer.ERROR_SPEECH_TIMEOUT?"No speech recognized. Try again or type your notes.":"Offline dictation could not finish. Check that the phone's speech language is available, or type your notes."); } public void onResults(Bundle p){ ArrayList<String> values=p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); finish(values==null||values.isEmpty()?"":values.get(0),null); } }); Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Locale.getDefault().toLanguageTag()); i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,false); recognizer.startListening(i); } catch(Exception e){ finish(null,"Offline dictation is unavailable. You can type your notes."); } }); }
  // Clearing the fields before settling makes any later call a no-op, for example an error that
  // arrives after cancel.
  private void finish(String text,String error){ PluginCall c=pending; pending=null; SpeechRecognizer r=recognizer; recognizer=null; if(r!=null) r.destroy(); if(c==null) return; if(error!=null) c.reject(error); else { JSObject o=new JSObject(); o.put("text",text); c.resolve(o);} }
  // The stop call resolves at once; the dictation result settles the start call later.
  @PluginMethod public void stop(PluginCall call) { getActivity().runOnUiThread(() -> { if(recognizer!=null) recognizer.stopListening(); call.resolve(); }); }
  // cancel resolves its own call even when no dictation is running.
  @PluginMethod public void cancel(PluginCall call) { getActivity().runOnUiThread(() -> { finish(null,"Dictation cancelled. Existing notes kept."); call.resolve(); }); }
  @Override protected void handleOnPause() { if(getActivity()!=null) getActivity().runOnUiThread(() -> finish(null,"Dictation stopped. Existing notes kept.")); }
  @Override protected void handleOnDestroy() { if(getActivity()!=null) getActivity().runOnUiThread(() -> finish(null,"Dictation stopped.")); }
}
