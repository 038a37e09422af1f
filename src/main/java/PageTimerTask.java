/*
 * A timer task that acts on a MainMenuController by code: 1 switches off the backlight timer, 2
 * reloads the page, and other codes do nothing.
 */
import java.util.TimerTask;

public final class PageTimerTask extends TimerTask {
  MainMenuController controller;
   int action;

   public PageTimerTask(MainMenuController controller, int action) {
      this.controller = controller;
      this.action = action;
   }

   public final void run() {
      if(this.action == 1) {
         this.controller.setBacklightTimer(false);
      } else if(this.action == 2) {
         // The reload happens only while auto-update is on and the loader exists and is
         // unfinished.
         if(this.controller.autoUpdateEnabled && this.controller.app.activeRequest.loader != null && !this.controller.app.activeRequest.loader.isFinished()) {
            this.controller.app.loadUrl("opera:reload");
         }
      }

   }
}
