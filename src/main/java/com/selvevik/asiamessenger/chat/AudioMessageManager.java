/*
 * Keeps one shared player and one shared recorder for voice messages and reports their progress by
 * broadcast. play, pause, resume, seekToPercent and stop act on the single MediaPlayer and the
 * MessageObject in currentMessage. startRecording and stopRecording own the MediaRecorder, the
 * output file and recordingMessage. A Timer started in the constructor posts to the main thread
 * every 17 ms, sending seek-bar updates for the playing message and elapsed-time updates for an
 * active recording. Each broadcast action ends with a suffix taken from the message's userId, so
 * each chat screen can listen for its own conversation only.
 */
package com.selvevik.asiamessenger.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

public class AudioMessageManager 
{

	private MessageObject currentMessage;

	/**
	 * Shared instance created when the class loads; the constructor is public, and every instance
	 * starts its own timer.
	 */
	public static AudioMessageManager instance = new AudioMessageManager();
	private AntroidAudioManager audioManager = null;
	/**
	 * True only between a successful pause and the next resume or release; while it is set the
	 * timer sends no progress broadcasts.
	 */
	private boolean paused = false;
	
	private MediaPlayer mediaPlayer = null;
	/**
	 * Last reported playback position in milliseconds; the timer broadcasts only when the player
	 * has moved past it.
	 */
	private int playPosition = 0;
	
	private MediaRecorder mediaRecorder = null;
	private MessageObject recordingMessage = null;
	private File recordFile = null;
	/**
	 * Wall-clock milliseconds at which recording started, used for progress broadcasts and the
	 * sent duration.
	 */
	private long recordStartTime;
	/**
	 * Held by the timer thread only while it posts each update; the posted Runnable runs later on
	 * the main thread, outside this lock.
	 */
	private final Integer lock = 1;

	
	public AudioMessageManager()
	{
		
		// Periodically broadcasts playback position and recording time
		new Timer().schedule(new TimerTask() 
		{
			
			@Override
			public void run() 
			{
				
				synchronized (lock) 
				{
					// Fields are read inside the posted Runnable, so they are checked when it runs
					// on the main thread, not on the timer thread.
					MediaUtils.postToMainThread(new Runnable() 
					{						
						public void run() 
						{
							if (currentMessage != null && mediaPlayer != null && !paused) 
							{
								try 
								{
									int progress = mediaPlayer.getCurrentPosition();
									
									// Skips the broadcast when the position has not advanced since
									// the last tick, so a tick with no new audio sends nothing.
									if (progress <= playPosition) 
									{
										return;
									}
									
									playPosition = progress;
									// Example: 3000 ms into a 12000 ms clip gives 0.25, so
									// seekProgress becomes 25 and playPosition 3 whole seconds.
									float value = ((float)playPosition)/((float)mediaPlayer.getDuration());
									currentMessage.seekProgress = (value*100);		
									currentMessage.playPosition = playPosition/1000;
																		
									Log.i("MYseekbar " + currentMessage.userId, currentMessage.seekProgress+" "+(playPosition/1000));
									
									// The action suffix is the name parsed from userId when that
									// is non-empty, otherwise the full userId; every broadcast in
									// this class follows this rule, and receivers must register
									// for the matching suffix.
									if (!StringUtils.parseName(currentMessage.userId).equals("")) {	
										ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_UPDATE_SEEK_BAR_"+StringUtils.parseName(currentMessage.userId)).putExtra("BUNDLE_MESSAGE_OBJECT",currentMessage));
									}
									else {
										ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_UPDATE_SEEK_BAR_"+currentMessage.userId).putExtra("BUNDLE_MESSAGE_OBJECT",currentMessage));
									}
									
								}
								catch (Exception e) 
								{
									Log.e("AntroidMessage", e.getMessage());
								}
							}
							
							// mediaRecorder is non-null only from a successful startRecording
							// until stopRecording; the extra carries elapsed milliseconds, e.g.
							// 4500 after four and a half seconds.
							if(mediaRecorder != null) 
							{
								if (!StringUtils.parseName(recordingMessage.userId).equals("")) {	
									ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_PROGRESS_"+StringUtils.parseName(recordingMessage.userId)).putExtra("BUNDLE_RECORD_TIME",(System.currentTimeMillis()-recordStartTime)));
								}
								else {
									ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_PROGRESS_"+recordingMessage.userId).putExtra("BUNDLE_RECORD_TIME",(System.currentTimeMillis()-recordStartTime)));
								}								
							}			
				
						}
					});
				}
			}
			
		}, 100, 17);
		
	}
	
	private void onAudioManagerCallback() {
		
	}
	
	/**
	 * Stops and frees the player and its AntroidAudioManager, clears the pause state and zeroes
	 * the message's saved progress, so the next play of that message starts from the beginning.
	 * With notify set it broadcasts ACTION_RECORD_RESET_ carrying the message.
	 */
	private void releasePlayer(boolean notify) 
	{
		if (mediaPlayer != null) 
		{
			// stop throws when the player is in a state where stopping is not allowed; release
			// still runs in its own try block.
			try 
			{		
				mediaPlayer.stop();
			}
			catch (Exception e) 
			{
				Log.e("AntroidMessage", e.getMessage()!=null ? e.getMessage() : "");
			}
			try 
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			catch (Exception e) 
			{
				Log.e("AntroidMessage", e.getMessage()!=null ? e.getMessage() : "");
			}
			
			if (audioManager != null) 
			{
				audioManager.close();
				audioManager = null;
			}
			
			playPosition = 0;
			paused = false;
			// Kept so the reset broadcast can still carry the message after currentMessage is
			// cleared.
			MessageObject temp = currentMessage;
			
			currentMessage.seekProgress = 0;
			currentMessage.playPosition = 0;
			
			currentMessage = null;
			
			if (notify) {
				
				if (!StringUtils.parseName(temp.userId).equals("")) {	
					ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_RESET_"+StringUtils.parseName(temp.userId)).putExtra("BUNDLE_MESSAGE_OBJECT",temp));
				}
				else {
					ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_RESET_"+temp.userId).putExtra("BUNDLE_MESSAGE_OBJECT",temp));
				}
								
			}
		}
	}
	
	/**
	 * Seeks only when the given message is the one loaded. seePrecent runs 0-100: 50 on an 8000 ms
	 * clip seeks to 4000 ms. playPosition is set to the target so the timer reports from there,
	 * including after a backward seek.
	 */
	public boolean seekToPercent(MessageObject message,float seePrecent)
	{
	
		try 
		{
			
			if(mediaPlayer==null || message==null || currentMessage==null)return false;
			
			if (currentMessage!=null &&  !currentMessage.messageId.equals(message.messageId) ) {
					return false;
			}
					
			int seek = (int) ((seePrecent*mediaPlayer.getDuration())/100);						
			mediaPlayer.seekTo(seek);
			playPosition = seek;
			
			return true;
						
		}
		catch (Exception e) {
			Log.e("AntroidMessage", e.getMessage());
			return false;
		}
		
	}
	
	public boolean play(MessageObject message)
	{
		if (message == null) 
		{
			return false;
		}	
			
		// The same message is already loaded: a paused player resumes, a running one is left
		// alone, and neither is restarted.
		if (mediaPlayer != null && currentMessage != null && message.messageId.equals(currentMessage.messageId)) 
		{
			if (paused)
			{
				resume(message);				
			}
			return true;
		}
		
		// Any other message is released first with a reset broadcast, because only one player
		// exists.
		releasePlayer(true);
		
		try 
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			File file = new File(message.path);
			mediaPlayer.setDataSource(file.getAbsolutePath());
			// Reaching the end releases the player, which zeroes the message's progress and
			// broadcasts a reset.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				public void onCompletion(MediaPlayer mediaPlayer) 
				{										
					releasePlayer(true);
				}
			});
			
			// prepare is synchronous, so a missing or unreadable path throws here and ends in the
			// catch below with false.
			mediaPlayer.prepare();
			mediaPlayer.start();
			audioManager = AntroidAudioManager.create(ApplicationContext.getContext(), new Runnable() {
				@Override
				public void run() {
					onAudioManagerCallback();
				}
			});
			audioManager.init();
		}
		catch (Exception e) 
		{
			Log.e("AntroidMessage", e.getMessage()!=null ? e.getMessage() : "");
			if (mediaPlayer != null) 
			{
				mediaPlayer.release();
				mediaPlayer = null;
				paused = false;
				currentMessage = null;
			}
			return false;
		}
		
		paused = false;
		playPosition = 0;
		// currentMessage is set only after start succeeded, so the timer and the other methods
		// ignore a player that failed to prepare.
		currentMessage = message;
		
		try {
						
				// seekProgress is 0-100 from an earlier session, so a non-zero value resumes
				// from there.
				if(currentMessage.seekProgress != 0)
				{
					// Example: seekProgress 25 on a 12000 ms clip gives 300000, which divided by
					// 100 seeks to 3000 ms.
					int resumePosition = (int) (mediaPlayer.getDuration()*currentMessage.seekProgress);
					int seek = resumePosition / 100;
					mediaPlayer.seekTo(seek);					
				}
																					
		}catch(Exception ep){ 
			// If the saved position cannot be applied, the message's progress is cleared and
			// playback continues from the start.
			currentMessage.seekProgress = 0;
			currentMessage.playPosition = 0;
			Log.e("AntroidMessage", ep.getMessage());
			}
		return true;
	}
	
	/**
	 * Unlike releasePlayer, this sends no reset broadcast and leaves the message's seekProgress
	 * and playPosition as they are, so playing the same message again resumes from the saved
	 * percentage.
	 */
	public void stop() 
	{
		if (mediaPlayer == null || currentMessage == null) 
		{
			return;
		}
		
		try 
		{	
			
			mediaPlayer.stop();
		}
		catch (Exception e) 
		{
			Log.e("AntroidMessage", e.getMessage()!=null ? e.getMessage() : "");
		}
		try 
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		catch (Exception e) 
		{
			Log.e("AntroidMessage", e.getMessage()!=null ? e.getMessage() : "");
		}
		
		
		
		
		if (audioManager != null) 
		{
			audioManager.close();
			audioManager = null;
		}
		
		currentMessage = null;
		paused  = false;
	}
	
	/**
	 * Pauses only the loaded message; on failure paused is cleared and false is returned.
	 */
	public boolean pause(MessageObject message) 
	{
		if (mediaPlayer == null || message == null || currentMessage == null || (currentMessage != null && !currentMessage.messageId.equals(message.messageId))) 
		{
			return false;
		}
		try 
		{

			mediaPlayer.pause();
			paused = true;
		}
		catch (Exception e) 
		{
			Log.e("AntroidMessage", e.getMessage());
			paused = false;
			return false;
		}
		return true;
	}
	
	/**
	 * Restarts a paused player for the loaded message; play also calls this when a paused message
	 * is played again.
	 */
	public boolean resume(MessageObject message) 
	{
		if (mediaPlayer == null || message == null || currentMessage == null || (currentMessage != null && !currentMessage.messageId.equals(message.messageId))) 
		{
			return false;
		}
		try 
		{

			mediaPlayer.start();
			paused = false;
		}
		catch (Exception e) 
		{
			Log.e("AntroidMessage", e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * True only while a player exists and its message has the same messageId, whether playing or
	 * paused.
	 */
	public boolean isCurrentMessage(MessageObject message) 
	{
		if (mediaPlayer == null || message == null || currentMessage == null || (currentMessage != null && !currentMessage.messageId.equals(message.messageId))) 
		{
			return false;
		}
		return true;
	}
	
	public boolean isPaused() 
	{
		return paused;
	}
	
	/**
	 * Refuses a second recording while one is active. The file is SENT_REC_<queryId>.3gpp under
	 * the app's recorder folder on external storage, and recordingMessage gets both the relative
	 * and absolute path, status FILE_PAUSED, state NOT_SENT and type RECORDER.
	 */
	@SuppressLint("InlinedApi")
	public boolean startRecording(long queryId, String conversationId,String from) {
	
		if (mediaRecorder != null) {
			return false;
		}
		
		String path = MediaFolderNames.appName+"/"+MediaFolderNames.recorderFolder+"/SENT_REC_"+queryId+".3gpp";
		recordFile = new File(Environment.getExternalStorageDirectory().getPath(), path);
		
		recordingMessage = new MessageObject(
				conversationId,
				from,
				path,
				recordFile.getAbsolutePath(),
				AppHelper.formatDateTime(System.currentTimeMillis()), "Rec Link", ""+queryId,
				(int) ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal(), MessageObject.MessageState.NOT_SENT.ordinal(), 0,0,0,0,0,
				(int) MessageObject.MessageType.RECORDER.ordinal(), "");
		
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat((int) MediaRecorder.OutputFormat.THREE_GPP);	
		mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
		// AAC encoder from API level GINGERBREAD_MR1 on and AMR narrowband below it; the lines
		// after set 16 kHz mono at 64 kbit/s.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mediaRecorder.setAudioEncoder((int) MediaRecorder.AudioEncoder.AAC);
		} else	{
			mediaRecorder.setAudioEncoder((int) MediaRecorder.AudioEncoder.AMR_NB);
		}
		
		mediaRecorder.setAudioSamplingRate(16000);
		mediaRecorder.setAudioChannels(1);
		mediaRecorder.setAudioEncodingBitRate(64000);
		
		// On failure the file and recorder are discarded and mediaRecorder is null again, so a
		// later call can start over.
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			
		}
		catch (Exception e) {
			Log.e("startRecording0", e.getMessage()!=null ? e.getMessage().toString() : "");
			recordingMessage = null;
			recordFile.delete();
			recordFile = null;
			try {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			catch (Exception e2) {
				Log.e("AntroidMessage", e2.getMessage());
			}
			return false;
		}
		
		// Taken only after start succeeded, so progress and duration leave out prepare time.
		recordStartTime = System.currentTimeMillis();
		
		try {
			Vibrator v = (Vibrator) ApplicationContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}
		catch (Exception ex) {
			Log.e("AntroidMessage", ex.getMessage());
		}
		
		return true;
	}
	
	/**
	 * Always releases the recorder and clears the recording state; only with send true is the
	 * message filled in and possibly broadcast.
	 */
	public void stopRecording(boolean send) {
		if (mediaRecorder == null) {
			return;
		}	
		
		try {
			mediaRecorder.stop();
			
			if (send) {
				recordingMessage.setFileSize((int)recordFile.length());
				recordingMessage.setDate(AppHelper.formatDateTime(System.currentTimeMillis()));
				long time = System.currentTimeMillis() - recordStartTime;
				// Whole seconds, truncated: 3400 ms gives 3.
				recordingMessage.setDuration((int)(time/1000));
				
				// Only recordings longer than 1250 ms are broadcast with
				// ACTION_RECORD_SEND_DISPLAY_; shorter ones have their file deleted.
				if (time > 1250) {		
					
					
					if (!StringUtils.parseName(recordingMessage.userId).equals("")) {	
						ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_SEND_DISPLAY_"+StringUtils.parseName(recordingMessage.userId)).putExtra("BUNDLE_MESSAGE_OBJECT",recordingMessage));
					}
					else {
						ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_RECORD_SEND_DISPLAY_"+recordingMessage.userId).putExtra("BUNDLE_MESSAGE_OBJECT",recordingMessage));
					}
							
				}
				else {
					
					recordFile.delete();
				}
			}
		}
		catch (Exception e) {
			// MediaRecorder.stop throws when no valid audio was captured, for example right after
			// start; the file is then deleted whatever send was.
			Log.e("AntroidMessage", e.getMessage());
			if (recordFile != null) {
				recordFile.delete();
			}			
		}
		
		try {
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
		catch (Exception e) {
			Log.e("AntroidMessage", e.getMessage());
		}
		
		// Cleared on every path, and with mediaRecorder null the timer stops sending record
		// progress.
		recordingMessage = null;
		recordFile = null;
		
		try {
			Vibrator v = (Vibrator) ApplicationContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}
		catch (Exception ex) {
			Log.e("AntroidMessage", ex.getMessage());
		}
	}
	
}
