/*
 * Main activity for the drum pad. It shows a drum kit picture and turns touch-downs into 800x480
 * layout coordinates. Each point is hit-tested against rectangles for the kit loaded from the
 * config table, and DrumSoundManager plays the matching sound. It also owns a looping MediaPlayer
 * for backing tracks that pauses and resumes with the activity, plus a volume dialog that steps
 * the system music stream one unit at a time. The static getInstance reference lets other code
 * reach the first live instance, for example to call playMusic.
 */
package net.galronor.games.drumprodigy.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import net.galronor.games.drumprodigy.lite.helper.DatabaseHelper;
import net.galronor.games.drumprodigy.lite.sound.DrumSoundManager;

public class Main extends Activity {
	
	public static final float PRESSURE_HARD = 0.1f;
	public static final float PRESSURE_MEDIUM = 0.0f;
	public static final float PRESSURE_LOW = -0.1f;
	
	//MUSIC
	public static final int MUSIC_ROCK=1;
	public static final int MUSIC_BLUES=2;
	public static final int MUSIC_RAGGAE=3;
	public static final int MUSIC_COUNTRY=4;
	public static final int MUSIC_METAL=5;
	
	//DRUM KITS
	public static int ACTIVE_DRUM_KIT = 1;
	/**
	 * ACTIVE_DRUM_KIT, set from the database in onCreate, picks both the hit-test layout in
	 * handleAction and the background image in onStart; a value such as DRUM_KIT_4, which has no
	 * layout branch, makes touches play nothing and onStart falls back to the kit 1 picture.
	 */
	public static int DRUM_KIT_1 = 1;
	public static int DRUM_KIT_2 = 2;
	public static int DRUM_KIT_3 = 3;
	public static int DRUM_KIT_4 = 4;
	private static int musicSelection = 0;
	private static int kitSelection = 0;
	
	/**
	 * Static handle returned by getInstance(); it is null before the first onCreate and again
	 * after that instance's onDestroy.
	 */
	private static Main me = null;	
	private AudioManager audioManager = null;
	/**
	 * Starts as a bare player with no data source, so resume or pause before any playMusic call
	 * can fail; resumeMusic and pauseMusic catch and ignore any exception.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private DrumSoundManager drumManager = null;
	/**
	 * Holds the seek bar's last progress so onProgressChanged can tell whether the thumb moved up
	 * or down.
	 */
	private int currentVolume=0;
	private int maxVolume=0;
	
	public static Main getInstance(){
		return me;
	}
	
	Handler handler = new Handler();
	
	//Scale factors from the screen to the 800x480 layout coordinates
	private float adjustmentX = 0;
	private float adjustmentY = 0;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Only the first created instance is kept, so getInstance() keeps returning it even after
        // later instances are created, until onDestroy() lets it go.
        if(me == null){
           me = this;
        }
        
        ACTIVE_DRUM_KIT = getDrumkit();
        
        Display display = getWindowManager().getDefaultDisplay();
        float screenX = display.getWidth();
        float screenY = display.getHeight();
        Log.i("DrumProdigy", "Screen Resolution is X: " + screenX + ", Y: " + screenY);
        // Worked example: on a 480-pixel-wide screen adjustmentX = (800 - 480) / 480 = 0.667, so
        // handleAction maps x to x * 800 / 480 and a touch at 240 becomes 400; on an 800-wide
        // screen the factor is 0 and coordinates pass through unchanged.
        adjustmentX = (800 - screenX)/screenX;
        adjustmentY = (480 - screenY)/screenY;
        Log.i("DrumProdigy", "Adjustments X: " + adjustmentX + ", Y: " + adjustmentY);
       
        audioManager =
        	(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        // The sound manager comes from a shared getInstance accessor rather than being built per
        // activity.
        drumManager = DrumSoundManager.getInstance(this);
                
        final ImageView ivDrums = (ImageView)this.findViewById(R.id.drums_main);
        // The listener returns true on every path, so the image consumes all touch events and only
        // chosen down events produce sound.
        ivDrums.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
                
                boolean hasMultiTouch; 
                // Multi-pointer MotionEvent methods need API level 5 (Eclair); below that only the
                // primary pointer is read.
                int apiVersion = Integer.parseInt(android.os.Build.VERSION.SDK); 
                if(apiVersion >= android.os.Build.VERSION_CODES.ECLAIR){
                	hasMultiTouch = true;
                } else{
                	hasMultiTouch = false;
                }
                
                //Event turned into coordinates on screen
                if(hasMultiTouch) {
                    int action= event.getAction();
                    // getAction() is compared raw, without masking the pointer index bits; with
                    // one finger only ACTION_DOWN plays, so moves and the lift of a held finger
                    // never retrigger a drum.
                    int pointerCount=event.getPointerCount();

                    //We're detecting multiple fingers, take them into account 
                    if(pointerCount==1 && action!=MotionEvent.ACTION_DOWN) return true;
                    // With several fingers only the second pointer's down event (raw action
                    // ACTION_POINTER_2_DOWN) plays; all other multi-pointer events are consumed silently.
                    if(pointerCount>1 && action!=MotionEvent.ACTION_POINTER_2_DOWN) return true;
                    
                    // When the second finger lands, every pointer in the event is played, so the
                    // drum under the finger already held sounds again together with the new one; a
                    // third finger's down has a different raw action and is ignored.
                    for(int i=0; i<pointerCount; i++) {
                        float x=event.getX(i);
                        float y=event.getY(i);
                                                        
                        Log.i("DrumProdigy", "Coordinates X" + x + ", Y: " + y);
                        
                        handleAction(x, y);
                    }
                    return true;
                } else {
                    // Single-pointer path for older platforms: one hit per ACTION_DOWN at the
                    // primary pointer.
                    if (event.getAction() != MotionEvent.ACTION_DOWN) return true;

                    float x=event.getX();
                    float y=event.getY();
                    
                    handleAction(x, y);
                        
                    return true;
                }
        	}
        	  
        	// Scales the touch to layout space, then tests rectangles in order for the active kit;
        	// the first match plays and the rest are skipped, and a point in no rectangle plays
        	// nothing. velocity stays 0 and play ignores it.
        	private void handleAction(float xIn, float yIn){
        		float velocity = 0f;
	        	float x = xIn + (adjustmentX * xIn);
	            float y = yIn + (adjustmentY * yIn);
	            Log.i("DrumProdigy", "Adjusted coordinates: X: " + x + ", Y: " + y);
	                 
	            // All bounds are strict, so a point exactly on an edge, such as x = 200 in the
	            // crash test, fails that region and falls through to later tests.
	            if(ACTIVE_DRUM_KIT == DRUM_KIT_1){
		            // Checked first so it wins where it overlaps the neighbouring splash, china and
		            // hi tom regions.
		            if (x > 360 && x < 425 && y > 64 && y < 115) {
		                play(DrumSoundManager.COWBELL, velocity);
		            } else if (x > 0 && x < 200 && y > 0 && y < 175) {
		                 play(DrumSoundManager.CRASH, velocity);
		            } else if (x > 0 && x < 140 && y > 175 && y < 340) {
		                 play(DrumSoundManager.HIHAT, velocity);
		            } else if (x > 90 && x < 290 && y > 270 ) {
		                 // The snare has no upper y bound and overlaps the hi-hat for x 90–140, y
		                 // 270–340, where the earlier hi-hat test wins; example (150, 300) misses
		                 // cowbell, crash (y ≥ 175) and hi-hat (x ≥ 140) and lands here.
		                 play(DrumSoundManager.SNARE, velocity);
		            } else if (x > 220 && x < 370 && y > 0 && y < 80) {
		                 play(DrumSoundManager.SPLASH, velocity);
		            } else if (x > 400 && x < 600 && y > 0 && y < 80) {
		                 play(DrumSoundManager.CHINA, velocity);
		            } else if (x > 600 && x < 800 && y > 0 && y < 225) {
		                 play(DrumSoundManager.RIDE, velocity);
		            } else if (x > 530 && x < 790 && y > 245) {
		                 // Floor tom has no upper y bound; a point such as (600, 300) skips the
		                 // ride because y is not below 225 and matches here.
		                 play(DrumSoundManager.FLOORTOM, velocity);
		            } else if (x > 224 && x < 370 && y > 110 && y < 220) {
		                 play(DrumSoundManager.HITOM, velocity);
		            } else if (x > 410 && x < 545 && y > 110 && y < 220) {
		                 play(DrumSoundManager.LOWTOM, velocity);
		            } else if (x > 320 && x < 480 && y > 266 && y < 400) {
		                 play(DrumSoundManager.KICK, velocity);
		            }
	            }else if(ACTIVE_DRUM_KIT == DRUM_KIT_2){
	            	// In kit 2 the snare is matched by two rectangles that together form an L: x
	            	// 200–336 from y 320 down, plus x 150–200 from y 380 down.
	            	if (x > 0 && x < 190 && y > 0 && y < 195) {
		                 play(DrumSoundManager.CRASH, velocity);
		            } else if (x > 30 && x < 200 && y > 220 && y < 390) {
		                 play(DrumSoundManager.HIHAT, velocity);
		            } else if (x > 200 && x < 336 && y > 320 && y < 480 ) {
		                 play(DrumSoundManager.SNARE, velocity);
		            } else if (x > 150 && x < 336 && y > 380 && y < 480 ) {
		                 play(DrumSoundManager.SNARE, velocity);
		            } else if (x > 600 && x < 800 && y > 0 && y < 220) {
		                 play(DrumSoundManager.RIDE, velocity);
		            } else if (x > 545 && x < 800 && y > 235 && y < 480) {
		                 play(DrumSoundManager.FLOORTOM, velocity);
		            } else if (x > 205 && x < 305 && y > 70 && y < 190) {
		                 play(DrumSoundManager.HITOM, velocity);
		            } else if (x > 465 && x < 595 && y > 30 && y < 200) {
		                 play(DrumSoundManager.MIDTOM, velocity);
		            } else if (x > 315 && x < 445 && y > 35 && y < 170) {
		                 play(DrumSoundManager.LOWTOM, velocity);
		            } else if (x > 360 && x < 460 && y > 250 && y < 400) {
		                 play(DrumSoundManager.KICK, velocity);
		            }	            
	            }else if(ACTIVE_DRUM_KIT == DRUM_KIT_3){
	            	// None of kit 3's rectangles overlap, so their order does not change which
	            	// sound plays.
	            	if (x > 0 && x < 130 && y > 75 && y < 190) {
		                 play(DrumSoundManager.CRASH, velocity);
		            } else if (x > 35 && x < 135 && y > 250 && y < 350) {
		                 play(DrumSoundManager.HIHAT, velocity);
		            } else if (x > 165 && x < 300 && y > 190 && y < 320 ) {
		                 play(DrumSoundManager.SNARE, velocity);
		            } else if (x > 475 && x < 630 && y > 50 && y < 130 ) {
		                 play(DrumSoundManager.RIDE, velocity);
		            } else if (x > 160 && x < 300 && y > 50 && y < 130) {
		                 play(DrumSoundManager.SPLASH, velocity);
		            } else if (x > 490 && x < 620 && y > 190 && y < 320) {
		                 play(DrumSoundManager.FLOORTOM, velocity);
		            } else if (x > 690 && x < 775 && y > 85 && y < 170) {
		                 play(DrumSoundManager.HITOM, velocity);
		            } else if (x > 660 && x < 765 && y > 245 && y < 345) {
		                 play(DrumSoundManager.LOWTOM, velocity);
		            } else if (x > 350 && x < 450 && y > 220 && y < 360) {
		                 play(DrumSoundManager.KICK, velocity);
		            }	
	            }
        		return;
        	  }
        });
    }
    
	@Override
	public void onStart(){
		super.onStart();
		
		//Set the drumkit background
        ImageView background = (ImageView) this.findViewById(R.id.drums_main);
        // Runs on every start, so the picture always matches ACTIVE_DRUM_KIT as it stands then;
        // unknown kit ids get the kit 1 image.
        if(ACTIVE_DRUM_KIT == DRUM_KIT_1) background.setBackgroundResource(R.drawable.drum_kit_1);
        else if(ACTIVE_DRUM_KIT == DRUM_KIT_2) background.setBackgroundResource(R.drawable.drum_kit_2);
        else if(ACTIVE_DRUM_KIT == DRUM_KIT_3) background.setBackgroundResource(R.drawable.drum_kit_3);
        else background.setBackgroundResource(R.drawable.drum_kit_1);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Restarts the looping track whenever the activity returns to the foreground; before any
		// playMusic call the start attempt on the unprepared player is swallowed.
		resumeMusic();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		pauseMusic();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only the stored instance clears the static handle, so destroying a later second instance
		// leaves the first one reachable through getInstance().
		if(me == this){
			me = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back returns false without calling super, so the activity's own back-key handling in
		// onKeyDown is skipped.
		if(keyCode == KeyEvent.KEYCODE_BACK){
        	return false;
        }
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        
        return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
		Dialog dialog;
	
		switch (item.getItemId()) {
        
        case R.id.game_options:
        	dialog = new Dialog(Main.this);
            dialog.setTitle("Volume");            
            dialog.setContentView(R.layout.volume);
            
            // The dialog is seeded from the live stream values each time it opens, so changes made
            // with hardware keys in between are picked up.
            maxVolume = getMaxVolume();
            currentVolume = getVolume();
            
            final SeekBar sbVolume = (SeekBar)dialog.findViewById(R.id.sound_volume);
            sbVolume.setMax(maxVolume);
            sbVolume.setProgress(currentVolume);
            
            sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					// Each callback steps the stream volume by one unit toward the move, however
					// far the thumb jumped: going from 5 to 8 in one jump raises the volume by
					// one, not three.
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
						if(progress > currentVolume)
						{
							if(progress < sbVolume.getMax())
							{
								increaseVolume();
							}
						}
						else
						{
							decreaseVolume();
						}
						
						// Saved so the next callback measures direction from this position rather
						// than from the stream volume.
						currentVolume = progress;
						
					}
			});
        
            dialog.show();
            
            value = true;
            break;
        case R.id.music_options:
        	// The music item shows an upgrade prompt instead of starting a track; the positive
        	// button opens the store listing through an ACTION_VIEW intent.
        	new AlertDialog.Builder(Main.this)
    		.setTitle("Ready to upgrade?")
			.setMessage("Upgrade to Drum Prodigy Pro and drum along with our drumless practice music. Rock, Blues, Raggae, Metal and Country are included!")
			.setPositiveButton("Let's do it", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW); 
           				intent.setData(Uri.parse("market://details?id=net.galronor.games.drumprodigy.pro"));
           				startActivity(intent);
					}
				})
			.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				})
			.show();   
        	value = true;
        	break;
        case R.id.drumkit_options:
        	// Same prompt and store intent as the music item, with a drum kit message.
        	new AlertDialog.Builder(Main.this)
    		.setTitle("Ready to upgrade?")
			.setMessage("Upgrade to Drum Prodigy Pro and pick from multiple drumkits!")
			.setPositiveButton("Let's do it", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW); 
           				intent.setData(Uri.parse("market://details?id=net.galronor.games.drumprodigy.pro"));
           				startActivity(intent);
					}
				})
			.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				})
			.show();        	
        			value = true;
        	break;
        default:
			// Other ids, including system items, go to the default handling and its return value.
			value = super.onOptionsItemSelected(item);	
        }
        return value;
    }	
	
	 /**
	  * Reads every config row named 'kit'; the last row read wins, no row leaves the default kit
	  * 1, and a non-numeric value makes Integer.parseInt throw NumberFormatException out of
	  * onCreate.
	  */
	 private int getDrumkit(){
       	SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
       	
       	 String query = "SELECT value FROM config WHERE name = 'kit'";
       	 Cursor c = db.rawQuery(query, null);
       	 int col = c.getColumnIndex("value");
       	 int bg = 1;
       	 
       	 while(c.moveToNext()){
       		String value = c.getString(col);
       		bg = Integer.parseInt(value);
       	 }
       	 c.close();
       	 db.close();
       	
       	 return bg;
    	
	 }

	/**
	 * strength is accepted but not passed on; the manager plays each sound id the same way.
	 */
	private void play(int sound, float strength) {		
			drumManager.play(sound);
    }
	
	/**
	 * The track volume follows the system music volume as a ratio: stream 7 of 15 gives 0.467 on
	 * both channels. An unknown music_type creates no new player, so the previous, just stopped
	 * player is prepared and started again.
	 */
	public void playMusic(int music_type){
		//Controls the volume relative to the system volume
		float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float fVolume = streamVolumeCurrent / streamVolumeMax;
		
		try{
			// Stopping first ends any track that is playing before the field is replaced; failures
			// from a player that was never started are ignored.
			mediaPlayer.stop();
		}catch(Exception ex){
			//No music playing
		}
		
		try{
			if(music_type == MUSIC_ROCK){
				mediaPlayer = MediaPlayer.create(this,
						R.raw.loop_rock);
			}else if(music_type == MUSIC_BLUES){
				mediaPlayer = MediaPlayer.create(this,
						R.raw.loop_blues);
			}else if(music_type == MUSIC_COUNTRY){
				mediaPlayer = MediaPlayer.create(this,
						R.raw.loop_country);
			}else if(music_type == MUSIC_RAGGAE){
				mediaPlayer = MediaPlayer.create(this,
						R.raw.loop_raggae);
			}else if(music_type == MUSIC_METAL){
				mediaPlayer = MediaPlayer.create(this,
						R.raw.loop_metal);
			}
		}catch(Exception ex){
			Log.e("DrumProdigy", "Problem creating media player: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		mediaPlayer.setVolume(fVolume, fVolume);
		mediaPlayer.setLooping(true);
		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try{
			// MediaPlayer.create returns a player that is already prepared, so this call can throw
			// IllegalStateException, which the empty catch swallows; it matters for a reused,
			// stopped player.
			mediaPlayer.prepare();
		}catch(Exception e){
		}
			
		mediaPlayer.start();
	}
	
	public void resumeMusic(){
		try{
			mediaPlayer.start();
		}catch(Exception ex){
			//No music created
		}
	}
	
	public void pauseMusic(){
		try{
			mediaPlayer.pause();
		}catch(Exception ex){
			//No music created
		}
	}
	
	public void stopMusic(){
		try{
			mediaPlayer.stop();
		}catch(Exception ex){
			//No music created
		}
	}
	
	public int getMaxVolume()
	{
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getVolume()
	{
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Reads the live stream level, adds one unless already at the maximum (14 of 15 becomes 15, 15
	 * stays 15), and FLAG_SHOW_UI shows the system volume panel.
	 */
	public void increaseVolume()
	{
		int currentVolume = getVolume();
		int maxVolume = getMaxVolume();
		int newVolume = currentVolume;
		
		if(currentVolume < maxVolume)
		{
			newVolume = currentVolume + 1;
		}
		
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Steps down by one with a floor of 0, so at 0 the call only shows the volume panel again.
	 */
	public void decreaseVolume()
	{
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int newVolume = currentVolume;
		
		if(currentVolume > 0)
		{
			newVolume = currentVolume - 1;
		}
		
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
	}
	
}
