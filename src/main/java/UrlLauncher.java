/*
 * Polls every 500 ms on a background thread and passes a pending url to platformRequest; set url
 * before requestPending.
 */
import javax.microedition.midlet.MIDlet;

public final class UrlLauncher implements Runnable {
   static volatile boolean requestPending;
   static volatile String url;
   static MIDlet m;

   public UrlLauncher(MIDlet midlet) {
      m = midlet;
      new Thread(this).start();
   }

   public final void run() {
      while(true) {
         try {
            while(true) {
               if (requestPending) {
                  try {
                     // Cleared before the call, so a failed request is dropped rather than
                     // retried.
                     requestPending = false;
                     m.platformRequest(url);
                  } catch (Exception exc) {
                  }
               }

               // Any exception, including an interrupted sleep, restarts the polling loop.
               Thread.sleep(500L);
            }
         } catch (Exception exc) {
         }
      }
   }
}
