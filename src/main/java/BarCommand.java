import javax.microedition.lcdui.Command;

public final class BarCommand extends Command {
   private final Notifier screen;
   public int align;
   public int width;
   public int padding;
   public boolean enabled;

   public BarCommand(Notifier screen, String label, int alignment) {
      this(screen, label, 1, alignment);
   }

   public BarCommand(Notifier screen, String label, int commandType, int alignment) {
        super(label, commandType, 1);
        this.screen = screen;
        this.padding = 2;
        this.enabled = false;
        this.align = alignment;
        this.width = Messages.measure(Notifier.font, label, true) + this.padding * 2;
        Messages.useFont(Notifier.font, true);
    }

   public final boolean contains(int x, int y) {
     int top = this.screen.getHeight() - this.screen.barHeight;
     int left = 0;
     if(this.screen.activeController != null && this != Notifier.leftCommand) {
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
