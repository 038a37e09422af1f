/*
 * Checks the backlight settings on profile 2 by driving the main menu's "Подсветка" form through
 * the Phone harness. It then reads private fields of MainMenuController by reflection to see the
 * Light timer and the saved settings. backlight always returns with the browser on screen, so each
 * test starts from there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.TimerTask;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.siemens.mp.game.Light;

/** The backlight on the Siemens profile: the Light timer and the settings record. */
public class BacklightTest {
   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(2, 2);
   }

   /** Saves the backlight form and goes back to the browser. */
   static void backlight(int minutes, boolean on) throws Exception {
      // Key -6 is the left soft key, which opens the main menu.
      Phone.browser.keyPressed(-6);
      Phone.choose((List) Phone.screen("Основное меню"), "Подсветка");
      Form form = (Form) Phone.screen("Подсветка");
      Gauge time = (Gauge) form.get(0);
      // A gauge value of 0, passed to the menu's item listener, must read as one minute before the
      // real value is set.
      time.setValue(0);
      Phone.browser.menu.itemStateChanged(time);
      assertEquals("Время 1м", time.getLabel());
      time.setValue(minutes);
      ((ChoiceGroup) form.get(1)).setSelectedIndex(0, on);
      Phone.press(form, "Сохр.");
      Phone.choose((List) Phone.screen("Основное меню"), "Назад");
      Phone.waitFor(() -> Phone.current() == Phone.browser);
   }

   /**
    * Always looks the field up on MainMenuController, whatever class o is.
    */
   static Object field(Object o, String name) throws Exception {
      Field f = MainMenuController.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   @Test
   public void lightTimerSwitchesTheLightOffAfterTheTimeInMinutes() throws Exception {
      backlight(2, true);
      assertTrue(Light.on);
      TimerTask task = (TimerTask) field(Phone.browser.menu, "backlightTask");
      long left = task.scheduledExecutionTime() - System.currentTimeMillis();
      // Two minutes is 120000 ms; the 10 s margin covers the time between saving and this check.
      assertTrue(left > 110000 && left <= 120000);
      task.run();
      assertFalse(Light.on);
   }

   @Test
   public void settingsRecordSurvivesARestart() throws Exception {
      backlight(7, true);
      // A new controller must read the stored record, so its fields match what the form saved.
      MainMenuController restarted = new MainMenuController(Phone.browser);
      assertEquals(7, field(restarted, "backlightTime"));
      assertEquals(true, field(restarted, "backlightEnabled"));
      assertEquals(field(Phone.browser.menu, "updatePeriod"), field(restarted, "updatePeriod"));
   }
}
