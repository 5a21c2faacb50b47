/*
 * Plays MIDI tracks from an in-memory table of byte arrays on a background thread, driven by
 * shared static state. load installs the table, stops any current player and flags a reload.
 * requestTrack posts an index into pendingTrack, and run polls it, builds a Player from that
 * track's bytes when none exists, starts it and clears the request. Track 7 starts on a separate
 * loop player and never replaces the current one.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MidiPlayer implements Runnable {

 
    /**
     * Loop flag for run; setting it false ends the loop after the current pass.
     */
    static boolean running;
    static int pendingTrack;//-1 when no track is waiting
    static int currentTrack;
    byte[][] midiData;
    static Player player,loopPlayer;
    static boolean needReload;//load lai am thanh
    static long lastTime,lastRequest;

    static {
		running= false;
		pendingTrack= -1;
		currentTrack= -1;
		needReload= false;
		player= null;
		lastRequest= 0L;
		loopPlayer=null;
	}

	MidiPlayer() {
        super();
    }

    /**
     * Returns false without changes when totalTracks is zero or negative; otherwise it resets both
     * indexes so run builds players from the new table on the next request.
     */
    public final boolean load(byte[][] midiData, int totalTracks) {
    	if(totalTracks <= 0)
    		return false;
        this.midiData = midiData;
        currentTrack = -1;
        pendingTrack = -1;
        try{
        	if(player!=null)
        		stopCurrent();
        	needReload = true;
        		return true;
        }catch(Exception e){
        	
        }
        return false;
    }

    public static void requestTrack(int track) {
		try {
			lastTime = System.currentTimeMillis();
			// With lastRequest at 1000 and a call at 1300, the gap is 300, so the track is
			// ignored; lastRequest still moves to 1300, so steady rapid calls keep being dropped.
			if(lastTime - lastRequest > 400){
				pendingTrack = track;
			}
			lastRequest = lastTime;
		} catch (Exception ex) {
			System.out.println(""+ex.getMessage());
		}
    }

    public static void stopCurrent() {
     
    	try{
    		if (player == null) {
             return;
    		}
    		  player.stop();
              Thread.sleep(10);
              player.close();
              Thread.sleep(10);
       			player = null;
    			currentTrack = -1;
    	}catch(Exception ex){
    		System.out.println(ex+"");
    	}
    }

    /**
     * True only when a player exists and its state equals 400; a null player or any exception
     * gives false.
     */
    public static boolean isStarted() {
        try{
        	if(player==null)
        		return false;
        	else if(player.getState()==400)
        		return true;
        	else
        		return false;
        }catch(Exception e){
        	
        }
        return false;
    }
    
    public final void run() {
		running = true;
		while (running) {
			try {
				if(pendingTrack != -1){
					if(needReload || loopPlayer==null){
						if(loopPlayer!=null)
						{
							loopPlayer.close();
							loopPlayer=null;
						}
						// Track 7, when present, gets its own player, rebuilt whenever a reload is
						// flagged or no loop player exists yet, so it can play alongside the current
						// track.
						if(midiData.length > 7 && midiData[7] != null){
							loopPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[7]), "audio/midi");
							loopPlayer.realize();
							loopPlayer.prefetch();
						}
						needReload= false;	
					}
					//track 7 is played on its own player
					if(pendingTrack == 7 ){
						if(loopPlayer!=null)
							loopPlayer.start();
						pendingTrack = -1;
						continue;
					}
					// A different index closes the old player so the null check below builds one
					// for the new track; repeating the same track restarts the existing player.
					if(pendingTrack != currentTrack){
						stopCurrent();
					}
					currentTrack = pendingTrack;
					if(player == null){
						if(midiData[currentTrack] == null){
							continue;
						}
	                    ByteArrayInputStream stream = new ByteArrayInputStream(midiData[currentTrack]);                   
	                    Thread.sleep(10);
	                    player = Manager.createPlayer(stream, "audio/midi");
	                    Thread.yield();
	                    Thread.sleep(10);
	                    player.realize();
	                    stream.close();
	                    player.prefetch();

						if(player == null){
							continue;
						}
					}
					if(player != null){
						Thread.yield();
						Thread.sleep(10);
						player.start();
						// If requestTrack posted a newer index during start, it is kept and served
						// on the next pass.
						if(pendingTrack == currentTrack)
							pendingTrack = -1;
					}
					if(currentTrack==5)
					{
						VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
						volumeControl.setLevel(110);
					}
				}else{
					Thread.sleep(50);
				}

			} catch (Exception ex) {
				System.out.println("in runn erro"+ex.getMessage());
				// Any failure forces the loop player to be rebuilt on the next pending request.
				needReload = true;
			}
		}
		running = false;
	};
}
