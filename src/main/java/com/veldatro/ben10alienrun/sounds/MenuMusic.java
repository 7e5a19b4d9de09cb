/*
 * Plays short effects through a SoundPool and background music through MediaPlayer. The
 * constructor loads every id in SOUNDS and maps each raw resource id to its pool sample id.
 * main_player holds the looping track, and current_player is the one audible now; they are the
 * same object except while a one-shot intro from restartMusic(int) plays, whose completion
 * listener releases it and hands back to main_player. The "sound_on" and "music_on" preferences,
 * both defaulting to true, gate effects and the starting of music.
 */
package com.veldatro.ben10alienrun.sounds;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;

// handles all sounds using soundpool
// handles all background music using mediaplayer
public class MenuMusic {

	/**
	 * Only ids listed here are loaded; any other id gets 0 from hash.
	 */
	public static final int[] SOUNDS={R.raw.activate,
R.raw.choosealienstart,
R.raw.destroyobstacle1,
R.raw.destroyobstacle2,
R.raw.fourarms_jump,
R.raw.fourarms_ram,
R.raw.jump,
R.raw.land,
R.raw.omnitrix_opening,
R.raw.omnitrixchargefull,
R.raw.ouch,
R.raw.pickup_omni_charge,
R.raw.pickup_plumbercoin,
R.raw.wallsplat,
R.raw.standard_click,
R.raw.startbutton,
R.raw.menuwhoosh,


R.raw.blink,
R.raw.crate_drop,
R.raw.prize_appear,
R.raw.nomoney,

R.raw.violet_attack,
R.raw.violet_ko,
R.raw.violet_projectile_hitplayer,
R.raw.bg3_obstacle1cactus_destroyed,
R.raw.bloxx_jump,
R.raw.bloxx_makebridge,
R.raw.crashhopper_jump,
R.raw.get_hotdog,
R.raw.heatblast_jump,
R.raw.heatblast_projectile_hitenemy,
R.raw.heatblast_throwfireball,
R.raw.incursean_attack,
R.raw.incursean_gethit,
R.raw.incursean_ko,
R.raw.incursean_projectile_hitplayer,
R.raw.kraho_attack,
R.raw.kraho_gethit,
R.raw.kraho_ko,
R.raw.majorglorff_attack,
R.raw.majorglorff_gethit,
R.raw.majorglorff_ko,
R.raw.majorglorff_projectile_hitplayer,
R.raw.mechaneer_attack,
R.raw.mechaneer_gethit,
R.raw.mechaneer_ko,
R.raw.qwork_attack,
R.raw.qwork_gethit,
R.raw.qwork_ko,
R.raw.seebik_attack,
R.raw.seebik_gethit,
R.raw.seebik_ko,
R.raw.stinkfly_flapwings,
R.raw.violet_gethit,


R.raw.crashhopper_land,
R.raw.start_teleport,
R.raw.otto_attack,
R.raw.otto_gethit,
R.raw.otto_ko,
R.raw.ultipan_attack,
R.raw.ultipan_gethit,
R.raw.ultipan_ko,
R.raw.panuncian_attack,
R.raw.panuncian_gethit,
R.raw.panuncian_ko

	};
	
	private MainActivity activity;
	private MediaPlayer main_player;
	private MediaPlayer current_player;
	private SoundPool soundpool;
	private SparseIntArray hash;
	private float effects_vol;
	private float music_vol;
	
	private SharedPreferences shared_pref;
	/**
	 * Resource id of the last requested track, compared by playMusic to skip restarting the same
	 * song.
	 */
	private int current_track=-1;
	public MenuMusic(MainActivity _context, int music_volume, int effects_volume){
		activity=_context;
		// Volumes arrive as 0..100 and are scaled to the 0..1 range used by setVolume and play.
		music_vol=music_volume/100f;
		effects_vol=effects_volume/100f;
		shared_pref=activity.getPreferences(0);
		
        soundpool=new SoundPool(3,AudioManager.STREAM_MUSIC,0); // add sounds to soundpool for playing later
		hash=new SparseIntArray();
		for (int i: SOUNDS){
			// SoundPool loads asynchronously, so an effect requested before its load finishes may
			// not sound.
			hash.put(i,soundpool.load(_context, i, 1));	
		}
		
		try{
			// The menu track is prepared but not started here; if creation throws, current_player
			// stays null and the music methods do nothing.
			current_track=R.raw.opening_menus;
			main_player=MediaPlayer.create(activity,current_track);
			main_player.setLooping(true);
			main_player.setVolume(music_vol, music_vol);
			current_player=main_player;

		}catch (Exception e){
			Log.d("dtw6","error playing music");
		}
		
	}
	
	/**
	 * Replaces the music with a looping track; the new one starts only if the old one was playing,
	 * otherwise it is left prepared.
	 */
	public void playMusic(int track){
		
		if (current_player!=null){
			if (current_player.isPlaying()){
				if (track==current_track){
					return; // we have found that we are already playing the song
				}	
				current_player.stop();
				current_player.release();
				// main_player differs from current_player only during an intro, and then both must
				// be released.
				if (main_player!=current_player) main_player.release();
				main_player=MediaPlayer.create(activity,track);
				main_player.setLooping(true);
				main_player.setVolume(music_vol, music_vol);
				current_player=main_player;
				current_player.start();
					
			}else{// current player was prepared but not started
				current_player.release();
				if (main_player!=current_player) main_player.release();
				main_player=MediaPlayer.create(activity,track);
				main_player.setLooping(true);
				main_player.setVolume(music_vol, music_vol);
				current_player=main_player;
			}
		}

		current_track=track;
	}
	
	/**
	 * Stops and releases both players and the sound pool.
	 */
	public void kill(){
		if (current_player!=null){
			if (current_player.isPlaying()){
				current_player.stop();
			}
			if (main_player!=current_player) main_player.release();
			current_player.release();
			current_player=null;
		}
		if (soundpool!=null){
			soundpool.release();
			soundpool=null;
		}
	}
	
	public void playEffect(int effect){
		if(shared_pref.getBoolean("sound_on", true)){
			// Plays once at effects volume with priority 1 and normal rate.
			soundpool.play(hash.get(effect), effects_vol, effects_vol, 1, 0, 1f);
		}
	}
	
	public void forcePlayEffect(int effect){
		// Same as playEffect but ignores the "sound_on" preference.
		soundpool.play(hash.get(effect), effects_vol, effects_vol, 1, 0, 1f);
	}
	
	public void restartMusic(){
		if (current_player!=null){
			// Rewinds the audible player to the start and resumes it if music is enabled.
			current_player.seekTo(0);
			if(shared_pref.getBoolean("music_on", true)){
				if (current_player.isPlaying()==false){
					current_player.start();
				}
			}
		}
	}
	
	// after the intro track ends, switch back to the looping main track
	private MediaPlayer.OnCompletionListener music_listener=new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) {
			// mp is the finished intro player; main_player resumes from the start set by
			// restartMusic(int).
			mp.release();
			if(shared_pref.getBoolean("music_on", true)){
				main_player.start();
			}
			current_player=main_player;
		}
		
	};
	
	/**
	 * Pauses and rewinds the main track, replaces any earlier intro player and plays intro_track
	 * once; main_player is kept for the listener to switch back to.
	 */
	public void restartMusic(int intro_track){
		if (main_player==null){
			return;
		}
		if (main_player.isPlaying()){
			main_player.pause();
		}
			
		
		main_player.seekTo(0);
		
		if (current_player!=null){
			if(current_player!=main_player){
				current_player.release();
			}
			current_player=MediaPlayer.create(activity,intro_track);
			current_player.setLooping(false);
			current_player.setVolume(music_vol, music_vol);
			current_player.setOnCompletionListener(music_listener);
			if(shared_pref.getBoolean("music_on", true)){
				current_player.start();
			}
			
		}
	}
	
	public void stopMusic(){
		if (current_player!=null){
			if(current_player.isPlaying()){
				// Pauses rather than stops, so startMusic resumes from the same position.
				current_player.pause();
			}
		}
	}
	
	public void startMusic(){
		if (current_player!=null){
			if(shared_pref.getBoolean("music_on", true)){
				if (current_player.isPlaying()==false){
					current_player.start();
				}
			}
		}
	}
}
