package net.galronor.games.drumprodigy.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ObtuseSplash extends Activity implements Runnable  {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.obtuse_splash);
        // The wait runs off the UI thread so the splash layout can draw during it.
        Thread t = new Thread(this); //Create a new thread for doing the waiting process
        t.start();
    }

    public void run() {
    	try {
    		// An interrupt only ends the wait early; Splash is started either way.
    		Thread.sleep(2000);
    	} catch (InterruptedException e) {
    		//Something went wrong
    	}
            
    	// After 2 seconds redirect to another activity
    	Intent startMain = new Intent(ObtuseSplash.this,Splash.class);
    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(startMain);
    }
}
