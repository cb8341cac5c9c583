package djo.val.manzilaudio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class MainActivity extends Activity implements OnSeekBarChangeListener
{
	private ImageButton play = null;
	private ImageButton stop = null;
	private ImageButton pause = null;
	private TextView state = null;
	private TextView label_prog = null;
	MediaPlayer media = null;
    private Thread lire = null;
    private Thread lire2 = null;
    private int seek_pos = 0;
    private SeekBar seek = null;
    private int mProgressStatus = 0;
    private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		media = MediaPlayer.create(getBaseContext(),R.raw.manzil);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);//permet de controler le volume du son avec ces boutons
		state = findViewById(R.id.state);
		label_prog = findViewById(R.id.label_prog); 
		seek = findViewById(R.id.seek);
		seek.setOnSeekBarChangeListener(this);
		play = findViewById(R.id.play);
		 play.setOnClickListener(new OnClickListener()
		    {
				public void onClick(View v) 
				{
					media.start();
					state.setText("Play");
					// Interrupts the earlier updater so repeated Play taps do not stack threads.
					if(lire!= null&&lire.isAlive())
					{
						lire.interrupt();
					}
					// A new updater starts from 0, so it runs even after the track has reached 100%.
					mProgressStatus = 0;
					// cette thread permet de faire fonctionner la seek bar
		            lire =new Thread (new Runnable()
					{public void run()
					{
						// Runs until interrupted or the track reaches 100%.
						while (mProgressStatus < 100&&!Thread.currentThread().isInterrupted())
						{
							// The double cast keeps the ratio from truncating to 0; at 30000 ms of
							// a 120000 ms track this gives 25.
							mProgressStatus = (int)(((double)media.getCurrentPosition()/media.getDuration())*100);
							// Views are updated through the handler because this loop runs off the
							// UI thread.
							mHandler.post(new Runnable()
							{
								 @Override
					                    public void run() {
									  seek.setProgress(mProgressStatus);
							    		  label_prog.setText(String.valueOf(mProgressStatus)+"%");
									
								}
							});
							// Waits between updates so the UI thread is not flooded; an interrupt ends the wait too.
							try { Thread.sleep(100); } catch (InterruptedException e) { break; }
						}
					}
					});
		           lire.start();
				}
		    }
		);
		stop = findViewById(R.id.stop);
		 stop.setOnClickListener(new OnClickListener()
		    {
				public void onClick(View v) 
				{
					
					media.stop(); // arreter le media
					state.setText("Stop");
					// The updaters end before the stopped player is released, so neither reads it after.
					// A stopped player cannot start again without being prepared, so a fresh one
					// is created for the next Play.
					if(lire!= null) { lire.interrupt(); try { lire.join(); } catch (InterruptedException e) {} }
					if(lire2!= null) { lire2.interrupt(); try { lire2.join(); } catch (InterruptedException e) {} }
					media.release();
					media = MediaPlayer.create(getBaseContext(),R.raw.manzil); 
				}
		    }
		);
		 pause = findViewById(R.id.pause);
		 pause.setOnClickListener(new OnClickListener()
		    {
				public void onClick(View v) 
				{
					
					media.pause(); // pause le media
					state.setText("Pause");
					
				}
		    }
		);
		
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) // les action a effectuer quand on deplace la seek bar
	{
		 // Only remembers the position; the seek is applied once the drag ends.
		 seek_pos = progress;
		 
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(lire!= null&&lire.isAlive())
	    	 {
	    		 
	    		 lire.interrupt();
	    		 try { lire.join(); } catch (InterruptedException e) {} // waits so it never reads the released player
	    		
	    	 }
		if(lire2!= null&&lire2.isAlive())
	       {
	    		 
	    		 lire2.interrupt();
	    		 try { lire2.join(); } catch (InterruptedException e) {}
	    		
	       }
		media.stop();
		media.release();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		// Stops the updater threads while the user drags, so they do not move the bar under the
		// finger; onStopTrackingTouch starts a new one.
		if(lire!= null&&lire.isAlive()) 
		{ //UN_THREAD.Interrompre
			 
			 lire.interrupt();
			
		 }
		if((lire2!= null&&lire2.isAlive()) )
		  {
			 
			 lire2.interrupt();
			
		  }
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Turns the stored percentage back into milliseconds: 50 on a 120000 ms track seeks to
		// 60000 ms.
		media.seekTo((int) (((double)seek_pos/100)*media.getDuration()));//UN déplacement de la tête de lecture du média en cours de lecture.
		 mProgressStatus = 0;
		 lire2 = new Thread (new Runnable()
			{
				public void run()
				{
					while (mProgressStatus < 100&&!Thread.currentThread().isInterrupted())
					{
						mProgressStatus = (int)(((double)media.getCurrentPosition()/media.getDuration())*100);
						mHandler.post(new Runnable()
						{
							 @Override
				                    public void run() {
								  seek.setProgress(mProgressStatus);
						    		  label_prog.setText(String.valueOf(mProgressStatus)+"%");
								
							}
						});
						try { Thread.sleep(100); } catch (InterruptedException e) { break; }
					}
				}
				});
		 lire2.start();

	}
	

}
