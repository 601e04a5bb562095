/*
 * Checks under Robolectric that the music plugin plays a file built from its URL and sound name,
 * loops it at the set volume, and that static pause and Resume and instance stop switch isPlaying.
 */
package com.norlelor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPluginTest {
	@Test
	public void playsTheNamedSoundLoopingAndPausesResumesStops() throws Exception {
		// Registers a 60-second track at the exact path the plugin will open, so the shadow player
		// can prepare it without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sounds/bgm.m4a"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MusicPlayerPlugin music = new MusicPlayerPlugin();
		music.setUrl("/sounds/");
		music.setSoundName("bgm");
		music.setVolume(0.25f);
		music.play();
		assertTrue(music.isPlaying());

		Field field = MusicPlayerPlugin.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		// The player lives in a static field, hence get(null); reflection reaches it so its data
		// source, looping and left volume can be checked.
		MediaPlayer player = (MediaPlayer) field.get(null);
		assertEquals(DataSource.toDataSource("/sounds/bgm.m4a"), shadowOf(player).getDataSource());
		assertTrue(player.isLooping());
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);

		MusicPlayerPlugin.pause();
		assertFalse(music.isPlaying());
		MusicPlayerPlugin.Resume();
		assertTrue(music.isPlaying());
		music.stop();
		assertFalse(music.isPlaying());
	}
}
