/*
 * Drives the phone's file manager through its menus and commands and checks each result on screen
 * and on disk. A subclass's static boot picks the profile and the drive root, and tree rebuilds
 * the same folder before each test, so every test starts from the same files. Helpers chain:
 * drives and inTree open listings, go and next wait for each new List, on highlights a row and
 * runs a command, and ok confirms a form.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The file manager's jobs from the browser's menu, through FileBrowser and the profile's
 * FileBackend, checked on disk; each subclass boots one profile.
 */
public abstract class FileJobs {
   /**
    * Drive row as listed, such as "c:/"; listing titles start with it, so the tree lists as drive
    * + "fmtree/".
    */
   static String drive;
   static File dir;
   /**
    * Content of f.txt; its 3000 bytes are also the size the Инфо form must show.
    */
   static final byte[] data = new byte[3000];

   static void boot(int networkMode, String root) throws Exception {
      Phone.boot(networkMode, 3);
      drive = root;
      dir = new File(Phone.files, root + "fmtree");
   }

   @Before
   public void tree() throws Exception {
      // Deletes a leftover tree longest path first, so each entry goes before the folder holding
      // it; File.delete fails on a non-empty folder.
      if (dir.exists()) Files.walk(dir.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
      new File(dir, "A/sub").mkdirs();
      new File(dir, "B").mkdirs();
      // Byte i holds i cast to byte, repeating every 256 bytes, so a shifted or truncated copy
      // fails the array comparison.
      for (int i = 0; i < data.length; i++) data[i] = (byte) i;
      Files.write(new File(dir, "f.txt").toPath(), data);
      Files.write(new File(dir, "A/g.txt").toPath(), "gg".getBytes());
   }

   /** The file manager from the browser's menu, at its drive list. */
   static List drives() throws Exception {
      Displayable before = Phone.current();
      Phone.browser.keyPressed(-6);
      // Comparing with the screen from before the key keeps the old List from satisfying the wait.
      Phone.waitFor(() -> Phone.current() != before && Phone.current() instanceof List);
      // Unless the main menu opened, the Утилиты submenu must already be current, as Phone.screen
      // checks next.
      if (Phone.current().getTitle().equals("Основное меню")) Phone.choose((List) Phone.current(), "Утилиты");
      List l = go((List) Phone.screen("Утилиты"), "Файловый менеджер");
      while (!l.getTitle().equals("Диски")) l = go(l, "..");
      return l;
   }

   /** The listing of the tree made on disk. */
   static List inTree() throws Exception {
      return go(go(drives(), drive), "fmtree/");
   }

   static List go(List l, String row) throws Exception {
      Phone.choose(l, row);
      // Waiting for a List other than l skips any alert or form shown in between.
      return next(l);
   }

   static List next(Displayable old) throws Exception {
      Phone.waitFor(() -> Phone.current() != old && Phone.current() instanceof List);
      return (List) Phone.current();
   }

   /** Highlights the row, runs the command and gives the screen it shows. */
   static Displayable on(List l, String row, String command) throws Exception {
      // A row missing from the list gives index -1, which setSelectedIndex rejects, so a wrong
      // name fails here instead of acting on another row.
      l.setSelectedIndex(rows(l).indexOf(row), true);
      Phone.press(l, command);
      Phone.waitFor(() -> Phone.current() != l);
      return Phone.current();
   }

   /** Types the name into the form and presses its Ок. */
   static List ok(Displayable form, String name) throws Exception {
      // A null name leaves the screen as it is, so ok also confirms screens that are not Forms,
      // such as the delete question.
      if (name != null) ((TextField) ((Form) form).get(0)).setString(name);
      Phone.press(form, "Ок");
      return next(form);
   }

   /** Pastes, and gives the error alert that stays over the list. */
   static String failedPaste(List l) throws Exception {
      Displayable alert = on(l, "..", "Вставить");
      // A paste that works answers with a refreshed List, as the copy test shows; an error alert
      // must still be current after 300 ms.
      Thread.sleep(300);
      assertSame(alert, Phone.current());
      return ((Alert) alert).getString();
   }

   static ArrayList<String> rows(List l) {
      ArrayList<String> r = new ArrayList<>();
      for (int i = 0; i < l.size(); i++) r.add(l.getString(i));
      return r;
   }

   @Test
   public void listsDrivesThenFoldersBeforeFilesAndGoesUp() throws Exception {
      List drives = drives();
      assertTrue(rows(drives).contains(drive));
      List t = go(go(drives, drive), "fmtree/");
      assertEquals(drive + "fmtree/", t.getTitle());
      // The set compares membership only; the asserts after it pin the order: ".." first, folders
      // next, the file last at index 3.
      assertEquals(new HashSet<>(Arrays.asList("..", "A/", "B/", "f.txt")), new HashSet<>(rows(t)));
      assertEquals("..", t.getString(0));
      assertEquals("f.txt", t.getString(3));
      // Both folders share one Image, while the file and ".." each get a different one.
      assertSame(t.getImage(1), t.getImage(2));
      assertNotSame(t.getImage(1), t.getImage(3));
      assertNotSame(t.getImage(0), t.getImage(1));
      List a = go(t, "A/");
      assertEquals(Arrays.asList("..", "sub/", "g.txt"), rows(a));
      assertEquals(drive + "fmtree/", go(a, "..").getTitle());
   }

   @Test
   public void newFolderIsCreatedAndEntered() throws Exception {
      Displayable form = on(inTree(), "..", "Новая папка");
      List in = ok(form, "N");
      // The manager enters the new folder: the title gains N/ and the listing holds only "..".
      assertEquals(drive + "fmtree/N/", in.getTitle());
      assertTrue(new File(dir, "N").isDirectory());
      assertEquals(Arrays.asList(".."), rows(in));
      assertEquals(drive + "fmtree/", go(in, "..").getTitle());
   }

   @Test
   public void renamesAFileAndAFolder() throws Exception {
      Form form = (Form) on(inTree(), "f.txt", "Переименовать");
      assertEquals("f.txt", ((TextField) form.get(0)).getString());
      List t = ok(form, "h.txt");
      assertArrayEquals(data, Files.readAllBytes(new File(dir, "h.txt").toPath()));
      assertFalse(new File(dir, "f.txt").exists());
      assertTrue(rows(t).contains("h.txt"));
      Form folder = (Form) on(t, "B/", "Переименовать");
      // Folder names keep their trailing slash in the form, and the new name C/ yields folder C.
      assertEquals("B/", ((TextField) folder.get(0)).getString());
      ok(folder, "C/");
      assertTrue(new File(dir, "C").isDirectory());
      assertFalse(new File(dir, "B").exists());
   }

   @Test
   public void deletesOnlyWhenConfirmed() throws Exception {
      List t = inTree();
      Displayable confirm = on(t, "f.txt", "Удалить");
      assertEquals("Вы уверены?", confirm.getTitle());
      Phone.press(confirm, "Отмена");
      Phone.waitFor(() -> Phone.current() == t);
      assertTrue(new File(dir, "f.txt").exists());
      List t2 = ok(on(t, "f.txt", "Удалить"), null);
      assertFalse(new File(dir, "f.txt").exists());
      assertFalse(rows(t2).contains("f.txt"));
      ok(on(t2, "B/", "Удалить"), null);
      assertFalse(new File(dir, "B").exists());
   }

   @Test
   public void copiesAndMovesIntoAnotherFolderButMovesNoFolder() throws Exception {
      List t = inTree();
      for (String op : new String[] {"Копировать", "Переместить"}) { // pasted onto itself, the file stays
         // h is the hint shown on marking; next(h) then waits for the listing that follows the
         // paste.
         Displayable h = on(t, "f.txt", op);
         on(t, "..", "Вставить");
         t = next(h);
         assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.txt").toPath()));
      }
      Alert hint = (Alert) on(t, "f.txt", "Копировать");
      assertEquals("Выберите папку назначения и нажмите 'Вставить'", hint.getString());
      List b = (List) on(go(t, "B/"), "..", "Вставить");
      assertTrue(rows(b).contains("f.txt"));
      assertArrayEquals(data, Files.readAllBytes(new File(dir, "B/f.txt").toPath()));
      assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.txt").toPath()));
      List a = go(go(b, ".."), "A/");
      on(a, "g.txt", "Переместить");
      b = (List) on(go(go(a, ".."), "B/"), "..", "Вставить");
      assertEquals("gg", new String(Files.readAllBytes(new File(dir, "B/g.txt").toPath())));
      assertFalse(new File(dir, "A/g.txt").exists());
      a = go(go(b, ".."), "A/");
      // A folder marked for moving offers no paste: Phone.press is expected to fail with an
      // AssertionError on Вставить.
      a.setSelectedIndex(rows(a).indexOf("sub/"), true);
      Phone.press(a, "Переместить");
      List a2 = a;
      assertThrows(AssertionError.class, () -> Phone.press(a2, "Вставить"));
   }

   @Test
   public void infoForAFileAndAFolder() throws Exception {
      List t = inTree();
      Form info = (Form) on(t, "f.txt", "Инфо");
      assertEquals("Инфо", info.getTitle());
      // Rows: 0 path, 1 size, 2 date, 3 free and 4 total space in whole Kb, that is bytes divided
      // by 1024.
      assertEquals(drive + "fmtree/f.txt", Phone.text(info, 0));
      assertEquals("3000 байт", Phone.text(info, 1));
      assertEquals(Phone.browser.menu.downloadController.formatDate(new File(dir, "f.txt").lastModified()), Phone.text(info, 2));
      assertEquals(dir.getTotalSpace() / 1024 + " Кб", Phone.text(info, 4));
      // Free space can change while the test runs, so only its range is checked.
      long free = Long.parseLong(Phone.text(info, 3).replace(" Кб", ""));
      assertTrue(free > 0 && free <= dir.getTotalSpace() / 1024);
      Phone.press(info, "Ок");
      Phone.waitFor(() -> Phone.current() == t);
      info = (Form) on(t, "A/", "Инфо");
      assertEquals(drive + "fmtree/A/", Phone.text(info, 0));
      // A holds the empty sub and the two-byte g.txt, so its size is 2 bytes.
      assertEquals("2 байт", Phone.text(info, 1));
   }

   @Test
   public void cancelReturnsToTheMenuAndTheManagerOpensAgain() throws Exception {
      Phone.press(inTree(), "Отмена");
      // The manager comes back at the folder it was closed in, or at Диски when it was closed
      // there.
      assertEquals(drive + "fmtree/", go((List) Phone.screen("Утилиты"), "Файловый менеджер").getTitle());
      Phone.press(drives(), "Отмена");
      assertEquals("Диски", go((List) Phone.screen("Утилиты"), "Файловый менеджер").getTitle());
      Phone.press(Phone.current(), "Отмена");
      File away = new File(Phone.files + "-away");
      // Renaming the files root aside and putting a plain file in its place leaves no drive to
      // list.
      assertTrue(Phone.files.renameTo(away) && Phone.files.createNewFile());
      try { // no drive: the list is empty, and its cancel still works
         List none = go((List) Phone.screen("Утилиты"), "Файловый менеджер");
         assertEquals(0, none.size());
         Phone.press(none, "Отмена");
         Phone.screen("Утилиты");
      } finally {
         // Runs even when the body fails, so later tests find their drive again.
         assertTrue(Phone.files.delete() && away.renameTo(Phone.files));
      }
   }

   @Test
   public void failedPasteShowsItsErrorAndAnExistingTargetIsReplaced() throws Exception {
      List t = inTree();
      on(t, "f.txt", "Копировать");
      // The source is gone after marking, so the paste fails with the copy error and creates
      // nothing.
      assertTrue(new File(dir, "f.txt").delete());
      List b = go(t, "B/");
      assertEquals("Ошибка при копировании", failedPaste(b));
      assertFalse(new File(dir, "B/f.txt").exists());
      List a = go(go(b, ".."), "A/");
      on(a, "g.txt", "Переместить");
      assertTrue(new File(dir, "A/g.txt").delete());
      List up = go(a, "..");
      assertEquals("Ошибка при перемещении", failedPaste(up));
      assertFalse(new File(dir, "g.txt").exists());
      // An existing target is replaced: the 3000-byte g.txt gives way to the copied "new".
      Files.write(new File(dir, "A/g.txt").toPath(), "new".getBytes());
      Files.write(new File(dir, "g.txt").toPath(), data);
      a = go(up, "A/");
      on(a, "g.txt", "Копировать");
      on(go(a, ".."), "..", "Вставить");
      assertEquals("new", new String(Files.readAllBytes(new File(dir, "g.txt").toPath())));
   }
}
