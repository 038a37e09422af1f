import java.util.TimerTask;

public final class PageTimerTask extends TimerTask {
  MainMenuController tab;
   int action;

   public PageTimerTask(MainMenuController controller, int action) {
      this.tab = controller;
      this.action = action;
   }

   public final void run() {
      if(this.action == 1) {
         this.tab.setBacklightTimer(false);
      } else if(this.action == 2) {
         if(this.tab.autoUpdateEnabled && this.tab.app.activeController.loader != null && !this.tab.app.activeController.loader.isFinished()) {
            this.tab.app.loadUrl("opera:reload");
         }
      }

   }
}
