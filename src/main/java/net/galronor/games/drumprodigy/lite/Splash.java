package net.galronor.games.drumprodigy.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Second splash screen: shows the spash layout for 2 seconds, then starts the drum screen. */
public class Splash extends Activity implements Runnable {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.spash);
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            //Starts Main early
        }
        startActivity(new Intent(Splash.this, Main.class));
    }
}
