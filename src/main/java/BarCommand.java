/*
 * A labelled command for the bottom bar of a BrowserCanvas that stores its own pixel width and
 * alignment and tests whether a touch point lands on it.
 */
import javax.microedition.lcdui.Command;

public final class BarCommand extends Command {
   private final BrowserCanvas screen;
   public int align;
   public int width;
   public int padding;
   public boolean enabled;

   public BarCommand(BrowserCanvas screen, String label, int alignment) {
      this(screen, label, 1, alignment);
   }

   public BarCommand(BrowserCanvas screen, String label, int commandType, int alignment) {
        super(label, commandType, 1);
        this.screen = screen;
        this.padding = 2;
        this.enabled = false;
        this.align = alignment;
        // Width is the label's measured width plus padding on each side, so a 40-pixel label gives
        // 40 + 2 * 2 = 44.
        this.width = Messages.measure(BrowserCanvas.font, label, true) + this.padding * 2;
        Messages.useFont(BrowserCanvas.font, true);
    }

   public final boolean contains(int x, int y) {
     int top = this.screen.getHeight() - this.screen.barHeight;
     int left = 0;
     // The command can only be hit while the screen has an active request and this is not
     // BrowserCanvas.leftCommand. Alignment 2 puts it at the right edge, any other value at x = 0,
     // and all four bounds are exclusive.
     if(this.screen.activeRequest != null && this != BrowserCanvas.leftCommand) {
	         if(this.align == 2) {
	            left = this.screen.getWidth() - this.width;
	         }

	         if(x > left && x < left + this.width && y > top && y < top + this.screen.barHeight ){
	        	 return true;
	         }
           
	         return false;
	         
         } else {
	         return false;
         }
   }
}
