import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: one player a channel, made from the /sound.pak entry of the same index.
 * Where the device cannot make a player, that channel stays silent.
 */
public final class Sound {
   private static Player[] players = new Player[2];
   private static int volume = 66;
   private static int current = -1;

   // Called while /sound.pak is loaded; on makes the player for the track.
   public static final void setChannelEnabled(int track, int on) {
      if (on != 0 && players[track] == null) {
         try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameUtils.getResource(track)), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            players[track] = player;
            setVolume(volume);
         } catch (Exception e) {
            players[track] = null;
         }
      }
   }

   // 0 mutes, 100 is full volume.
   public static final void setVolume(int level) {
      volume = level;
      for(int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            VolumeControl control = (VolumeControl)players[i].getControl("VolumeControl");
            if (control != null) {
               control.setLevel(level);
            }
         }
      }
   }

   // Starts the looping play of a track, stopping the other one.
   public static final void playMusic(int track) {
      if (current != track) {
         stop();
      }

      current = track;
      if (players[track] != null) {
         try {
            players[track].start();
         } catch (Exception e) {
         }
      }
   }

   public static final void stop() {
      pause();
      current = -1;
   }

   public static final void pause() {
      for(int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            try {
               players[i].stop();
            } catch (Exception e) {
            }
         }
      }
   }

   public static final void release() {
      stop();
      for(int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            players[i].close();
            players[i] = null;
         }
      }
   }
}
