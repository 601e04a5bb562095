package com.norlelor.plugin;

import android.media.MediaPlayer;

/**
 * Plays one looping .m4a track through a MediaPlayer kept in a static field, so all instances
 * share the player that the newest instance created. pause and Resume are static and need no
 * instance.
 */
public class MusicPlayerPlugin {
	public float volume;
	public String soundName;
	public String url;
	private static MediaPlayer mMediaPlayer = null;
	
	public MusicPlayerPlugin() {
		// Creating an instance releases the previous player, so any earlier instance now drives
		// the new one.
		if (MusicPlayerPlugin.mMediaPlayer != null)
			MusicPlayerPlugin.mMediaPlayer.release();
		MusicPlayerPlugin.mMediaPlayer = new MediaPlayer();
		volume = 1.0f;
	}
	
	public void setUrl(String _url) {
		url = _url;
	}

	public void play() {
		this.stop();
		// reset returns the player to its idle state, which setDataSource requires after an
		// earlier stop or prepare.
		this.mMediaPlayer.reset();
		this.mMediaPlayer.setLooping(true);
		this.mMediaPlayer.setVolume(volume, volume);
		// With url "/music/" and soundName "theme" this builds "/music/theme.m4a".
		String soundPath = url + soundName + ".m4a";
		try {
			this.mMediaPlayer.setDataSource(soundPath);
			this.mMediaPlayer.prepare();
			this.mMediaPlayer.start();
		} catch (Exception e) {
			// If the source or prepare fails, the error is only printed and nothing plays.
			e.printStackTrace();
		}
	}

	public void delayedPlay() {
		this.play();
	}

	public void stop() {
		if (this.isPlaying())
			this.mMediaPlayer.stop();
	}

	public void setSoundName(String name) {
		this.soundName = name;
	}

	public float getVolume() {
		return this.volume;
	}

	public void setVolume(float vol) {
		this.volume = vol;
		// Takes effect on the current track at once and is stored for the next play.
		this.mMediaPlayer.setVolume(vol, vol);
	}

	public boolean isPlaying() {
		return this.mMediaPlayer.isPlaying();
	}
	
	public static void pause() {
		if(mMediaPlayer != null)
			mMediaPlayer.pause();
	}
	
	public static void Resume() {
		if(mMediaPlayer != null)
			mMediaPlayer.start();
	}
	
}
