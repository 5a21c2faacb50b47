/*
 * Plays one sound at a time from a fixed table of bundled MIDI and AMR resources through one
 * static Player shared by every instance. setSound stores the id and calls tryPlay, which releases
 * the previous player and then loads and realizes the new one, but only when both sound flags are
 * on. playIfPending starts that player later, once 200 ms have passed since the load.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	
	private static long lastVibrateTime = 0;
	public static int currentSize;
	public static long lastStartTime = 0L;
	private static GameCanvas owner = null;
	public static boolean stopped = false;

	public static Player player = null;
	public static boolean pendingPlay = false;
	public static int currentSound = -1;
	/** The program has no vibration setting; this stays off, so tryPlay never vibrates. */
	public static boolean vibrationEnabled = false;
	
	public final synchronized void playIfPending() {
		System.out.println("run Sound");
		// A call within 200 ms of the load returns early and leaves pendingPlay set, so a later
		// call can still start the sound.
		if(System.currentTimeMillis() - lastStartTime < 200L) 
			return;

		// Both flags must be on here, matching tryPlay, which needs both to load a player.
		if((GameCanvas.soundEnabled && GameAssets.musicOn) && pendingPlay) {
			
			try {
				// If loadPlayer failed, player is null and start throws; the exception is
				// swallowed here, so pendingPlay is still cleared.
				player.start();
				
			} catch (Exception ex) {
			}
			
			pendingPlay = false;
		}
	}
	
	/**
	 * Ids 0 to 13 set currentSize to that resource's byte length, which loadPlayer uses as its
	 * read buffer. Any other id gives an empty name and leaves currentSize unchanged.
	 */
	public final String getFileName(int i) {
		String s = "";

		switch(i) {
			case 0:
				s = "music_title.mid";
				currentSize = 2446;
				break;
			case 1:
				s = "music_endgame.mid";
				currentSize = 2920;
				break;
			case 2:
				s = "music_win.mid";
				currentSize = 1861;
				break;
			case 3:
				s = "music_lose.mid";
				currentSize = 1442;
				break;
			case 4:
				s = "music_start.mid";
				currentSize = 1005;
				break;
			case 5:
				s = "sound_pool_break.mid";
				currentSize = 340;
				break;
			case 6:
				s = "sound_ball_in_pocket.mid";
				currentSize = 188;
				break;
			case 7:
				s = "sound_cash.mid";
				currentSize = 184;
				break;
			case 8:
				s = "sound_white_bond_on_table.mid";
				currentSize = 136;
				break;
			case 9:
				s = "sound_ball_hit.mid";
				currentSize = 129;
				break;
			case 10:
				s = "sound_stick_hit.mid";
				currentSize = 129;
				break;
			case 11:
				s = "sound_clap.amr";
				currentSize = 1382;
				break;
			case 12:
				s = "sound_coin_flip.amr";
				currentSize = 1798;
				break;
			case 13:
				s = "sound_spark.amr";
				currentSize = 582;
				break;
		}

		return s;
	}

	public final String getMimeType(int i) {
		// Ids 0 to 10 are the MIDI entries of getFileName, and ids 11 and up are the AMR entries.
		return i < 11 ? "audio/midi" : "audio/amr";
	}

	/**
	 * Returns true when no player is left, either because it was just closed or because none
	 * existed. An UNREALIZED player is kept and false is returned, so tryPlay then skips loading.
	 */
	public final synchronized boolean releasePlayer() {
		if(player != null && player.getState() != Player.UNREALIZED) {
			try	{
				player.setMediaTime(0);
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch (Exception ex) {				
				// The fallback repeats the teardown without the rewind, in case setMediaTime was
				// the step that threw.
				try	{
					player.stop();
					player.deallocate();
					player.close();
					player = null;
				} catch (Exception ex2) {
				}
			}

			System.gc();
			return true;
		} else if(player == null) {
			return true;
		}else
		{
			return false;
		}
	}

	public final synchronized boolean tryPlay() {
		// ids outside the sound table up to 30 are vibration cues
		if(currentSound >= 14 || currentSound < 0) {
			if(currentSound > 30 || !vibrationEnabled) {
				return true;
			}
			// Vibrates at most once per 500 ms: calls at 0 ms and 300 ms give a single vibration.
			if(System.currentTimeMillis() - lastVibrateTime > 500L) {
				Display.getDisplay(GloftMDPL.instance).vibrate(500);
				lastVibrateTime = System.currentTimeMillis();
			}
		}

		// Every path returns true, so setSound always marks a play as pending. Loading happens
		// only with both flags on and after releasePlayer succeeds.
		if(GameCanvas.soundEnabled && GameAssets.musicOn) {
			if(releasePlayer()) {
				lastStartTime = System.currentTimeMillis();
				loadPlayer(currentSound);
			}
			return true;
		}
		return true;
	}

	private final void loadPlayer(int i) {
		try {
			// The resource is read fully into a fixed buffer of currentSize bytes.
			DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(getFileName(i)));
			byte data[] = new byte[currentSize];
			datainputstream.readFully(data);
			datainputstream.close();
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
			
			// If creation or realize throws, the partly built player is closed and cleared, so no
			// unrealized player stays behind.
			try	{
				player = Manager.createPlayer(bytearrayinputstream, getMimeType(i));
				player.realize();
			}catch (Exception exception1) {
				if(player != null) {
					player.close();
					player = null;
				}
			}

			bytearrayinputstream.close();
			System.gc();
		}
		catch(Exception exception) { }
	}

	public final synchronized void setSound(boolean flag, int i)
	{
		currentSound = i;
		pendingPlay =  tryPlay();
		System.out.println("sound " + currentSound);
	}

	public final synchronized void releaseIfIdle(boolean flag) {
		// While stopped is set, the current player is kept.
		if(stopped) {
			return;
		} else {
			releasePlayer();
		}
	}
}
