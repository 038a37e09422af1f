/*
 * Boots the browser on the JSR-75 profile and drives "Отправить ссылку по SMS" through the command
 * list, the number box and the result alert, as a user would. The send helper gives the alert's
 * text and then puts the browser canvas back on screen. The sms stub's log file in the emulator's
 * home folder is deleted before the class and again before the empty-number case, so each check
 * sees only its own sends.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** "Отправить ссылку по SMS" from the browser's commands: the focused link goes to the typed number. */
public class SmsTest {
   static File sent;

   @BeforeClass
   public static void boot() throws Exception {
      Phone.boot(3, 3);
      sent = new File(System.getProperty("user.home"), ".microemulator/sms-sent.txt");
      sent.delete();
   }

   static String send(String number) throws Exception {
      Phone.browser.keyPressed(-7);
      Phone.choose((List) Phone.screen("Команды"), "Отправить ссылку по SMS");
      TextBox box = (TextBox) Phone.screen("Номер телефона");
      box.setString(number);
      Phone.press(box, "OK");
      Phone.waitFor(() -> Phone.current() instanceof Alert);
      Alert alert = (Alert) Phone.current();
      assertEquals("SMS", alert.getTitle());
      String text = alert.getString();
      // The alert is dismissed by hand, and the wait confirms the switch, so the next send starts
      // from the browser canvas again.
      Phone.browser.display.setCurrent(Phone.browser);
      Phone.waitFor(() -> Phone.current() == Phone.browser);
      return text;
   }

   @Test
   public void typedNumberGetsTheFocusedLinkOnPort5000() throws Exception {
      // One DOWN press from the start page; the assertion below expects the link to /two.html to
      // be the one that gets sent.
      Phone.browser.keyPressed(Phone.browser.getKeyCode(Canvas.DOWN));
      // The log line is number, port and link, split by tabs: the typed "+7 (900) 1a2" is recorded
      // as "+7 (900) 12", without the letter, on port 5000.
      assertEquals("Сообщение отправлено", send("+7 (900) 1a2"));
      assertEquals("+7 (900) 12\t5000\t" + Phone.url("/two.html") + "\n",
            new String(Files.readAllBytes(sent.toPath()), "UTF-8"));
   }

   @Test
   public void emptyNumberShowsTheFailureAlert() throws Exception {
      // The first test may already have written the log, so it is removed here and assertFalse
      // checks only this send.
      sent.delete();
      assertEquals("Не удалось отправить сообщение", send(""));
      assertFalse(sent.exists());
   }
}
