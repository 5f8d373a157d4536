package com.velderex.card.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SpeechHandle {

	private static final String TAG = "SpeechHandle";
	private TextToSpeech tts = null;
	private CountDownTimer pauseAudioTimer;
	private Map<String,AudioHandle> audioHandles;
	private boolean inited;
	private boolean speaking;
	private Context context;
	/** A message whose speak failed, spoken again once the new engine is ready. */
	private String retryMsg;
	
	private static final int PAUSE_AUDIO_PERIOD=1*60*1000;

	public interface AudioHandle{
		
		void pauseAudio();
		void playAudio();
	}
	
	public SpeechHandle(){
		audioHandles = new HashMap<String, AudioHandle>();
	}
	
	/**
	 * This must run before speak, since speak uses pauseAudioTimer unconditionally.
	 */
	public void init(Context context){
		
		this.context = context;
		initTTS();
		
		// Registered audio resumes 60 s after the latest speak call, not when speech ends. Each
		// speak cancels this timer; only a speak made while inited restarts it.
		pauseAudioTimer = new CountDownTimer(PAUSE_AUDIO_PERIOD, 10000) {

			@Override
			public void onTick(long millisUntilFinished) {

				Log.i(TAG, "time " + (millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {

				Log.i(TAG, "timer finished");
				speaking=false;
				playAudios();
			}
		};
	}
	
	private void initTTS(){
		// Engine setup finishes asynchronously, and inited becomes true only in onInit, whatever
		// status it reports.
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {

				Log.i(TAG, "TextToSpeech.onInit");
				tts.setLanguage(Locale.CHINESE);
				inited = true;
				String msg = retryMsg;
				retryMsg = null;
				if (msg != null && status == TextToSpeech.SUCCESS) {
					speak(msg);
				}
			}
		});
	}

	public void speak(String msg){
		
		pauseAudioTimer.cancel();
		
		// Messages arriving before onInit has run are dropped without being queued.
		if(inited){
			
			speaking=true;
			pauseAudios();
			pauseAudioTimer.start();
			
			int result=tts.speak(msg, TextToSpeech.QUEUE_ADD, null);
			if(result==TextToSpeech.ERROR){
				// reconnect clears inited, so the message is spoken again once the new engine has
				// finished onInit. The running timer still resumes the audio.
				reconnect();
				retryMsg = msg;
			}
		}
	}
	
	public void release(){
		
		inited=false;
		retryMsg=null;
		
		if(tts!=null){
			tts.shutdown();
		}
	}
	
	private void reconnect(){
		
		Log.i(TAG, "===重连Speench====");
		release();
		initTTS();
	}
	
	private void pauseAudios(){
		
		Iterator<AudioHandle> iter = audioHandles.values().iterator();
		while(iter.hasNext()){
			
			AudioHandle audioHandle = iter.next();
			audioHandle.pauseAudio();
		}
	}
	
	private void playAudios(){
		
		Iterator<AudioHandle> iter = audioHandles.values().iterator();
		while(iter.hasNext()){
			
			AudioHandle audioHandle = iter.next();
			audioHandle.playAudio();
		}
	}
	
	public void addAudioHandle(AudioHandle audioHandle,String name){
		
		audioHandles.put(name, audioHandle);
	}
	
	public void removeAudioHandle(String name){
		
		audioHandles.remove(name);
	}

	public boolean isSpeaking() {
		return speaking;
	}
	
}
