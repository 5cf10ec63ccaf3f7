/*
 * Plays drum and cymbal samples from raw resources through Android AudioTrack. On the first
 * getInstance call, each of twelve resources is read fully into a byte array, and a static-mode
 * track is built and filled for each one. Both sets live in fields for the life of the shared
 * instance. Callers pass one of the int constants to play, which starts a background thread. Under
 * a lock on the instance, that thread either plays the sound's track or, if it is still playing,
 * tears it down and rebuilds it from the stored bytes before playing. The bytes are treated as
 * 16-bit mono PCM at 44100 Hz.
 */
package net.galronor.games.drumprodigy.lite.sound;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.galronor.games.drumprodigy.lite.R;

public class DrumSoundManager
{
	/**
	 * Sound IDs accepted by play; each selects one byte array and track pair. Any other value,
	 * such as 0 or 13, matches no branch in play, so its thread ends without sound.
	 */
	public final static int KICK = 1;
	public final static int SNARE = 2;
	public final static int HIHAT = 3;
	public final static int CRASH = 4;
	public final static int SPLASH = 5;
	public final static int CHINA = 6;
	public final static int RIDE = 7;
	public final static int HITOM = 8;
	public final static int LOWTOM = 9;
	public final static int MIDTOM = 10;
	public final static int FLOORTOM = 11;
	public final static int COWBELL = 12;

	/**
	 * Shared instance, created on the first getInstance call; nothing in this class resets it.
	 */
	private static DrumSoundManager me = null;

	/**
	 * Whole contents of the snare raw resource, kept after startup because play rebuilds the snare
	 * track from it. The byte arrays below hold their own resources the same way.
	 */
	private byte[] snare = null;

	private byte[] hihat = null;

	private byte[] crash = null;

	private byte[] splash = null;

	private byte[] china = null;

    private byte[] ride = null;

	private byte[] lowtom = null;

	private byte[] hitom = null;

	private byte[] midtom = null;

	private byte[] floortom = null;

	private byte[] cowbell = null;

	private byte[] kickdrum = null;

	/**
	 * Static-mode track holding the snare bytes. After construction, play replaces this reference
	 * only inside its lock, and the other track fields below work the same way.
	 */
	private AudioTrack snareTrack = null;

	private AudioTrack hihatTrack = null;

	private AudioTrack crashTrack = null;

	private AudioTrack splashTrack = null;

	private AudioTrack chinaTrack = null;

    private AudioTrack rideTrack = null;

	private AudioTrack lowtomTrack = null;

	private AudioTrack hitomTrack = null;

	private AudioTrack midtomTrack = null;

	private AudioTrack floortomTrack = null;

	private AudioTrack cowbellTrack = null;

	private AudioTrack kickdrumTrack = null;

	private MediaPlayer mpSnare = null;

	private int minBuffSize = AudioTrack
			.getMinBufferSize(44110, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Buffers must be loaded before tracks, because each track is sized from its buffer and filled
	 * with it.
	 */
	private DrumSoundManager(Activity activity) {
		initializeBuffers(activity);
		initializeTracks();
	}

	/**
	 * Creates the instance lazily. The activity is used only on the first call, to open the raw
	 * resources; later calls return the same instance whatever they pass.
	 */
	public static DrumSoundManager getInstance(Activity activity) {
		if (me == null) {
			me = new DrumSoundManager(activity);
		}
		return me;
	}

	/**
	 * Each resource is opened and copied in full, so startup time and memory grow with the total
	 * size of the twelve samples.
	 */
	private void initializeBuffers(Activity activity) {
		mpSnare = MediaPlayer.create(activity, R.raw.snaredrum);
		snare = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.snaredrum));
		crash = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.crash));
		splash = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.splash));
		china = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.china));
        ride = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.ride));
		hihat = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.hihat));
		lowtom = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.lowtom));
		hitom = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.hitom));
		midtom = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.midtom));
		floortom = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.floortom));
		kickdrum = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.kickdrum));
		cowbell = getByteArrayFromStream(activity.getResources().openRawResource(R.raw.cowbell));
	}

	/**
	 * Builds the twelve startup tracks from the buffers loaded in initializeBuffers, which must
	 * have run first; the KICK sound's buffer and track are the kickdrum fields.
	 */
	private void initializeTracks() {
		snareTrack = initializeTrack(snare);
		snareTrack.write(snare, 0, snare.length);
		crashTrack = initializeTrack(crash);
		crashTrack.write(crash, 0, crash.length);
		splashTrack = initializeTrack(splash);
		splashTrack.write(splash, 0, splash.length);
		chinaTrack = initializeTrack(china);
		chinaTrack.write(china, 0, china.length);
        rideTrack = initializeTrack(ride);
        rideTrack.write(ride, 0, ride.length);
		hihatTrack = initializeTrack(hihat);
		hihatTrack.write(hihat, 0, hihat.length);
		hitomTrack = initializeTrack(hitom);
		hitomTrack.write(hitom, 0, hitom.length);
		lowtomTrack = initializeTrack(lowtom);
		lowtomTrack.write(lowtom, 0, lowtom.length);
		midtomTrack = initializeTrack(midtom);
		midtomTrack.write(midtom, 0, midtom.length);
		floortomTrack = initializeTrack(floortom);
		floortomTrack.write(floortom, 0, floortom.length);
		kickdrumTrack = initializeTrack(kickdrum);
		kickdrumTrack.write(kickdrum, 0, kickdrum.length);
		cowbellTrack = initializeTrack(cowbell);
		cowbellTrack.write(cowbell, 0, cowbell.length);
	}

	/**
	 * Returns at once: each call starts its own short-lived thread, and the lock below makes rapid
	 * hits take turns in whatever order their threads acquire it.
	 */
	public void play(final int soundId) {
		// Logs every requested id, including ones that no branch matches.
		Log.i("DrumProdigy", "SoundID: " + soundId);
		// Run this is a separate thread so that the Activity
		// isn't held up with audio playing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// One hit at a time per manager: a second thread must not use a track that this one
				// is releasing and rebuilding.
				synchronized (DrumSoundManager.this) {
					// Every branch follows these same steps for its own track. Example: the snare
					// is tapped twice within one sample's length. The second thread sees
					// PLAYSTATE_PLAYING, stops and releases the old track, builds a fresh one from
					// snare and plays it from its first byte, so the hit restarts rather than
					// layering.
					if (soundId == SNARE) {
						if (snareTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping track");
							// stop current play back if its clicked again
							snareTrack.stop();
							Log.e("DrumProdigy", "Releasing track");
							snareTrack.release();
							Log.e("DrumProdigy", "Initializing track");
							snareTrack = initializeTrack(snare);
						}
						// A track whose native setup failed is not STATE_INITIALIZED; this check
						// skips play on it, so that hit makes no sound instead of throwing
						// IllegalStateException.
						if (snareTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing snare track");
							snareTrack.play();
						}
					} else if (soundId == CRASH) {
						if (crashTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping crash track");
							// stop current play back if its clicked again
							crashTrack.stop();
							Log.e("DrumProdigy", "Releasing crash track");
							crashTrack.release();
							Log.e("DrumProdigy", "Initializing crash track");
							crashTrack = initializeTrack(crash);
						}
						if (crashTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing crash track");
							crashTrack.play();
						}
					} else if (soundId == SPLASH) {
						if (splashTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping splash track");
							// stop current play back if its clicked again
							splashTrack.stop();
							Log.e("DrumProdigy", "Releasing splash track");
							splashTrack.release();
							Log.e("DrumProdigy", "Initializing splash track");
							splashTrack = initializeTrack(splash);
						}
						if (splashTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing splash track");
							splashTrack.play();
						}
					} else if (soundId == CHINA) {
						if (chinaTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping china track");
							// stop current play back if its clicked again
							chinaTrack.stop();
							Log.e("DrumProdigy", "Releasing china track");
							chinaTrack.release();
							Log.e("DrumProdigy", "Initializing china track");
							chinaTrack = initializeTrack(china);
						}
						if (chinaTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing china track");
							chinaTrack.play();
						}
                    } else if( soundId == RIDE ) {
                        if( rideTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ) {
                            Log.e("DrumProdigy", "Stopping ride track");
                            // stop current play back if its clicked again
                            rideTrack.stop();
                            Log.e("DrumProdigy", "Releasing ride track");
                            rideTrack.release();
                            Log.e("DrumProdigy", "Initializing ride track");
                            rideTrack = initializeTrack(ride);
                        }
                        if( rideTrack.getState() == AudioTrack.STATE_INITIALIZED ) {
                            Log.e("DrumProdigy", "Playing ride track");
                            rideTrack.play();
                        }
					} else if (soundId == HIHAT) {
						if (hihatTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping hihat track");
							// stop current play back if its clicked again
							hihatTrack.stop();
							Log.e("DrumProdigy", "Releasing hihat track");
							hihatTrack.release();
							Log.e("DrumProdigy", "Initializing hihat track");
							hihatTrack = initializeTrack(hihat);
						}
						if (hihatTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing hihat track");
							hihatTrack.play();
						}
					} else if (soundId == HITOM) {
						if (hitomTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping hitom track");
							// stop current play back if its clicked again
							hitomTrack.stop();
							Log.e("DrumProdigy", "Releasing hitom track");
							hitomTrack.release();
							Log.e("DrumProdigy", "Initializing hitom track");
							hitomTrack = initializeTrack(hitom);
						}
						if (hitomTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing hitom track");
							hitomTrack.play();
						}
					} else if (soundId == LOWTOM) {
						if (lowtomTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping lowtom track");
							// stop current play back if its clicked again
							lowtomTrack.stop();
							Log.e("DrumProdigy", "Releasing lowtom track");
							lowtomTrack.release();
							Log.e("DrumProdigy", "Initializing lowtom track");
							lowtomTrack = initializeTrack(lowtom);
						}
						if (lowtomTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing lowtom track");
							lowtomTrack.play();
						}
					} else if (soundId == MIDTOM) {
						if (midtomTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping midtom track");
							// stop current play back if its clicked again
							midtomTrack.stop();
							Log.e("DrumProdigy", "Releasing midtom track");
							midtomTrack.release();
							Log.e("DrumProdigy", "Initializing midtom track");
							midtomTrack = initializeTrack(midtom);
						}
						if (midtomTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing midtom track");
							midtomTrack.play();
						}
					} else if (soundId == FLOORTOM) {
						if (floortomTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping floortom track");
							// stop current play back if its clicked again
							floortomTrack.stop();
							Log.e("DrumProdigy", "Releasing floortom track");
							floortomTrack.release();
							Log.e("DrumProdigy", "Initializing floortom track");
							floortomTrack = initializeTrack(floortom);
						}
						if (floortomTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing floortom track");
							floortomTrack.play();
						}
					} else if (soundId == KICK) {
						if (kickdrumTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping kickdrum track");
							// stop current play back if its clicked again
							kickdrumTrack.stop();
							Log.e("DrumProdigy", "Releasing kickdrum track");
							kickdrumTrack.release();
							Log.e("DrumProdigy", "Initializing kickdrum track");
							kickdrumTrack = initializeTrack(kickdrum);
						}
						if (kickdrumTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing kickdrum track");
							kickdrumTrack.play();
						}
					} else if (soundId == COWBELL) {
						if (cowbellTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							Log.e("DrumProdigy", "Stopping cowbell track");
							// stop current play back if its clicked again
							cowbellTrack.stop();
							Log.e("DrumProdigy", "Releasing cowbell track");
							cowbellTrack.release();
							Log.e("DrumProdigy", "Initializing cowbell track");
							cowbellTrack = initializeTrack(cowbell);
						}
						if (cowbellTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							Log.e("DrumProdigy", "Playing cowbell track");
							cowbellTrack.play();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Generic form of one play branch: a playing track is stopped, released and rebuilt from
	 * buffer before play is called.
	 */
	private void playTrack(AudioTrack track, byte[] buffer) {
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			Log.e("DrumProdigy", "Stopping track");
			// stop current play back if its clicked again
			track.stop();
			Log.e("DrumProdigy", "Releasing track");
			track.release();
			Log.e("DrumProdigy", "Initializing track");
			track = initializeTrack(buffer);
		}
		Log.e("DrumProdigy", "Playing track");
		track.play();
	}

    /**
     * Creates a static-mode track whose buffer is exactly the sample's byte length and writes the
     * sample into it, so play starts from byte 0 of that data. At 44100 Hz mono 16-bit, one second
     * takes 88200 bytes, so a 44100-byte sample lasts about half a second.
     */
    private AudioTrack initializeTrack(byte[] buffer) {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer.length,
                AudioTrack.MODE_STATIC);
        Log.e("DrumProdigy", "Filling track buffer");
        track.write(buffer, 0, buffer.length);
        return track;
    }

    /**
     * Copies the stream to the end in 1 KB chunks. If reading throws, it returns null, and
     * building the track for that buffer then fails on buffer.length. The stream is closed either
     * way.
     */
    private byte[] getByteArrayFromStream(InputStream is) {
		try (is) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;
			// A read may return fewer than 1024 bytes, so only nRead bytes are copied, and -1
			// marks the end. Example: a 2500-byte resource could arrive as 1024, 1024 and 452
			// bytes, then -1.
			while( (nRead = is.read(data, 0, data.length)) != -1 ) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			// Returns a new array sized to the bytes read; the 2500-byte resource above gives
			// length 2500.
			return buffer.toByteArray();
		} catch( Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
