/*
 * Shows the device's drives and folders as LCDUI lists over a FileBackend chosen by
 * MainMenuController.networkMode, and acts on the highlighted entry. commandAction handles every
 * command. Slow work (listing, info, bookmark save and import) runs in run on a worker thread
 * whose job is chosen by task, and the worker field is a busy flag that every thread start checks.
 * pathStack and the static currentPath track the position, and an empty stack means the drive
 * list. pendingOp remembers which form the shared Ok confirms, and pasteOp holds a move or copy
 * until Paste.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FileBrowser
  implements CommandListener, Runnable
{

  private Image folderIcon;
  private Image fileIcon;
  private Image driveIcon;
  private Image backIcon;
  private Displayable currentDisplayable;
  public Displayable returnScreen;
  /**
   * Drive name followed by each entered folder name, each folder name keeping its trailing "/"; a
   * drive "C:/" and folder "Music/" give "C:/Music/", which the backend receives as "/C:/Music/".
   */
  public static String currentPath;
  private DownloadController host;
  public FileBackend fileSystem;
  /**
   * 1 picks a download folder, 2 is plain browsing, 3 exports bookmarks into the open folder and 4
   * imports them from the highlighted file; it sets the transfer command's label and what Cancel
   * does.
   */
  public int mode = 2;
  private TextField nameField;
  private String pendingPath;
  /**
   * One entry per folder level, the last equal to currentPath; empty while the drive list is
   * shown.
   */
  private Vector pathStack = new Vector();
  /**
   * Which form Ok confirms: 6 delete, 7 new folder, 8 rename, 9 info; reset to 0 after Ok.
   */
  private int pendingOp;
  /**
   * 4 for a pending move, 5 for a pending copy, 0 for none; while it is non-zero, every folder
   * list that is built gets Paste.
   */
  private int pasteOp;
  private static final Command cancelCommand = new Command("Отмена", Command.BACK, 2);
  private static final Command selectCommand = new Command("Выбор",  Command.OK, 1);
  /**
   * Each folder list makes this anew with a label for the mode, and it is matched by identity, so
   * only the newest instance triggers the transfer.
   */
  private static Command transferCommand;
  private static final Command moveCommand = new Command("Переместить",  Command.SCREEN, 4);
  private static final Command copyCommand = new Command("Копировать",  Command.SCREEN, 5);
  private static final Command pasteCommand = new Command("Вставить",  Command.SCREEN, 3);
  private static final Command deleteCommand = new Command("Удалить",  Command.SCREEN, 6);
  private static final Command newFolderCommand = new Command("Новая папка",  Command.SCREEN, 7);
  private static final Command renameCommand = new Command("Переименовать",  Command.SCREEN, 8);
  private static final Command infoCommand = new Command("Инфо",  Command.SCREEN, 9);
  private static final Command okCommand = new Command("Ок",  Command.SCREEN, 1);
  /**
   * Has the same label as cancelCommand but is a SCREEN command on the forms, where it returns to
   * the last list instead of leaving the browser.
   */
  private static final Command backCommand = new Command("Отмена",  Command.SCREEN, 2);
  private String selectedName;
  private Thread worker;
  /**
   * Job that run performs: 1 current folder, 2 drive list, 3 info form, 4 bookmark save, 5
   * bookmark import; 0 when idle.
   */
  private int task;

  public FileBrowser(DownloadController host)
  {
    selectedName = "";
    task = 0;
    currentPath = "";
    this.host = host;
    try
    {
      // An icon that fails to load stops the icons after it from loading; those stay null and
      // their rows show text only.
      backIcon = Image.createImage("/back.png");
      fileIcon = Image.createImage("/file.png");
      driveIcon = Image.createImage("/drive.png");
      folderIcon = Image.createImage("/folder.png");
    }
    catch(IOException ioe) { }
    // Any other networkMode leaves fileSystem null.
    switch(MainMenuController.networkMode) {
      case  1:
        fileSystem = new MotorolaFileSystem();
        break;
      case  2:
        fileSystem = new SiemensFileSystem();
        break;
      case  3:
        fileSystem = new JsrFileSystem();
        break;
      default:
    }
    pendingOp = 0;
  }

  public final void startWorker()
  {
    if(worker == null)
    {
      worker = new Thread(this);
      task = 2;
      worker.start();
    }
  }

  public final void run()
  {
    switch(task)
    {
      case  1:
        showDirectory();
        break;
      case  2:
        showDrives();
        break;
      case  3:
        // The Info command set the path before this; a folder gets its directory size, anything
        // else its file size.
        showInfo( !fileSystem.isDirectory());
        break;
      case  4:
        // Each bookmark job makes a BookmarkManager on the host only for the call, then drops it
        // and asks for garbage collection; the import is given the highlighted entry's name.
        host.host.bookmarkManager = new BookmarkManager(host.host);
        host.host.bookmarkManager.saveBookmarks();
        host.host.bookmarkManager = null;
        System.gc();
        break;
      case  5:
        host.host.bookmarkManager = new BookmarkManager(host.host);
        host.host.bookmarkManager.importBookmarks(selectedName);
        host.host.bookmarkManager = null;
        System.gc();
        break;
      default:
    }
    // Clearing worker afterwards lets the next action start a new thread; the lists and the info
    // form clear it before they are shown, and a thread the next action started is left alone.
    if(worker == Thread.currentThread())
    {
      task = 0;
      worker = null;
    }
  }

  public final void reload()
  {
    host.host.keepBacklightOn();
    // At the drive list, where the path stack is empty, the worker shows the drives again.
    if(pathStack.isEmpty())
      startWorker();
    else if(worker == null)
    {
      // Inside a folder, the current folder is listed again, provided no job is running.
      worker = new Thread(this);
      task = 1;
      worker.start();
    }
  }

  private void showDrives()
  {
    // Holds the browser's lock while building, as showDirectory does, so two workers never build
    // lists at the same time.
    synchronized( this)
    {
      List list = new List("", Choice.IMPLICIT);
      list.setSelectCommand(selectCommand);
      list.addCommand(cancelCommand);
      removeListCommands(list);
      list.setCommandListener(this);
      try
      {
        String[] drives = fileSystem.listRoots();
        for(int i = 0; i < drives.length; i++)
          list.append(drives[i], driveIcon);
        list.setTitle("Диски");
      }
      catch(Exception e)
      {
        host.showMessage("Ошибка",  "Не могу прочитать список дисков");
      }
      task = 0;
      worker = null;
      host.host.show(list);
    }
  }

  private void enterFolder(List list)
  {
    if(worker != null)
      return;
    currentPath = list.getString(list.getSelectedIndex());
    pathStack.removeAllElements();
    pathStack.addElement(currentPath);
    worker = new Thread(this);
    task = 1;
    worker.start();
  }

  public final void showDirectory()
  {
    synchronized( this)
    {
      fileSystem.setPath("/" + currentPath);
      String[] files = fileSystem.list();
      List list = new List("", Choice.IMPLICIT);
      list.setSelectCommand(selectCommand);
      addListCommands(list);
      list.addCommand(cancelCommand);
      list.setCommandListener(this);
      // The ".." row is always first, so index 0 means one level up.
      list.append("..", backIcon);
      if(files != null && files.length > 0)
      {
        // Folders are listed first, files are collected and appended after them
        Vector fileNames = new Vector(files.length);
        for(int i = 0; i < files.length; i++)
        {
          if(files[i].endsWith("/") || files[i].endsWith("\\"))
          {
            list.append(files[i], folderIcon);
          } 
          else
          {
            fileNames.addElement(files[i]);
          }
        }
        fileNames.trimToSize();
        for(int i = 0; i < fileNames.size(); i++)
          list.append((String)fileNames.elementAt(i), fileIcon);
      }
      list.setTitle(currentPath);
      task = 0;
      worker = null;
      host.host.show(list);
    }
  }

  /**
   * Pops one level: with entries left the new top is listed, otherwise the drive list returns;
   * nothing happens while a job runs.
   */
  private void goBack()
  {
    if(worker != null)
      return;
    pathStack.removeElementAt(pathStack.size() - 1);
    if( !pathStack.isEmpty())
    {
      currentPath = pathStack.lastElement().toString();
      worker = new Thread(this);
      task = 1;
      worker.start();
    } 
    else
    {
      worker = new Thread(this);
      task = 2;
      worker.start();
    }
  }

  /**
   * Called after currentPath already includes the entered folder; pushes it and lists it.
   */
  private void pushDirectory()
  {
    if(worker == null)
    {
      pathStack.addElement(currentPath);
      worker = new Thread(this);
      task = 1;
      worker.start();
    }
  }

  /**
   * The transfer command exists only in modes 1, 3 and 4, and Paste only while a move or copy is
   * pending.
   */
  private void addListCommands(List list)
  {
    if(mode == 1)
      list.addCommand(transferCommand = new Command("Загрузить сюда", Command.SCREEN, 3));
    else
      if(mode == 3)
        list.addCommand(transferCommand = new Command("Экспорт сюда", Command.SCREEN, 3));
      else
        if(mode == 4)
          list.addCommand(transferCommand = new Command("Импорт отсюда", Command.SCREEN, 3));

    list.addCommand(newFolderCommand);
    if(pasteOp != 0)
      list.addCommand(pasteCommand);

    list.addCommand(moveCommand);
    list.addCommand(copyCommand);
    list.addCommand(deleteCommand);
    list.addCommand(renameCommand);
    list.addCommand(infoCommand);
  }

  private void removeListCommands(List list)
  {
    if(transferCommand != null &&  (mode == 1 || mode == 3 || mode == 4))
      list.removeCommand(transferCommand);

    list.removeCommand(newFolderCommand);
    if(pasteOp != 0)
      list.removeCommand(pasteCommand);

    list.removeCommand(moveCommand);
    list.removeCommand(copyCommand);
    list.removeCommand(deleteCommand);
    list.removeCommand(renameCommand);
    list.removeCommand(infoCommand);
  }

  /**
   * Both name forms share nameField, which Ok reads for cases 7 and 8; a name may be up to 256
   * characters.
   */
  private void showNewFolderForm()
  {
    Form form = new Form("Новая папка");
    nameField = new TextField("Введите новое имя",  
           "", 256, TextField.ANY);
    form.append(nameField);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    host.host.show(form);
  }

  private void showRenameForm(String name)
  {
    Form form = new Form("Переименовать");
    nameField = new TextField("Введите новое имя",  
           name, 256, TextField.ANY);
    form.append(nameField);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    host.host.show(form);
  }

  private void showDeleteConfirm(String name)
  {
    Form form = new Form("Вы уверены?");
    form.append(new StringItem("Удалить? ",  name));
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    host.host.show(form);
  }

  private void showInfo(boolean isFile)
  {
    Form form = new Form("Инфо");
    // substring(1) drops the leading "/" that every path set here starts with.
    form.append(new StringItem("Имя: ",  fileSystem.getPath().substring(1)));
    if(isFile)
    {
      form.append(new StringItem("Размер: ",  fileSystem.getFileSize() + " байт"));
    }
    else
    {
      form.append(new StringItem("Размер: ",  fileSystem.getDirectorySize(true) + " байт"));
    }

    form.append(new StringItem("Дата изменения: ",  host.formatDate(fileSystem.lastModified())));
    // Sizes are shown in KB by integer division; a backend result of -1 shows as 0 Kb, since -1 /
    // 1024 is 0.
    form.append(new StringItem("Свободно на диске: ",  (fileSystem.getAvailableSize() / 1024L) + " Кб"));
    form.append(new StringItem("Ёмкость диска: ",  (fileSystem.getTotalSize() / 1024L) + " Кб"));
    form.addCommand(okCommand);
    form.setCommandListener(this);
    task = 0;
    worker = null;
    host.host.show(form);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    List list = null;
    if(displayable instanceof List)
    {
      list = (List)displayable;
      currentDisplayable = list;
      // Reading the selection here lets every command act on the highlighted row; an empty drive
      // list has none.
      if(list.getSelectedIndex() >= 0)
        selectedName = list.getString(list.getSelectedIndex());
    }
    if(command == selectCommand)
    {
      // With an empty stack the list is the drive list, so Select enters the chosen drive.
      if(pathStack.size() == 0)
      {
        enterFolder(list);
        return;
      }

      if(selectedName.equals(".."))
      {
        goBack();
        return;
      }

      // The entry's path is set first; a folder is then entered, while for a file the path falls
      // back to the current folder and nothing else happens.
      fileSystem.setPath("/" + currentPath + selectedName);

      if(selectedName.endsWith("/") || selectedName.endsWith("\\"))
      {
        currentPath = (currentPath + selectedName);
        pushDirectory();
      } 
      else
      {
        fileSystem.setPath("/" + currentPath);
      }
      return;
    }

    if(command == cancelCommand)
    {
      // In mode 1, Cancel passes null to host.setFileName; in the other modes it returns to
      // returnScreen and drops any bookmark manager.
      if(mode == 1)
      {
        host.setFileName(null);
        return;
      }

      if(mode == 2)
      {
        host.host.show(returnScreen);
        host.host.bookmarkManager = null;
        return;
      }

      if(mode == 3)
      {
        host.host.show(returnScreen);
        host.host.bookmarkManager = null;
        return;
      }

      if(mode == 4)
      {
        host.host.show(returnScreen);
        host.host.bookmarkManager = null;
        return;
      }
    }

    if(command == transferCommand)
    {
      // Mode 1 passes currentPath to host.setFileName as the chosen folder; modes 3 and 4 start a
      // bookmark job only when no other job runs.
      if(mode == 1)
      {
        host.setFileName(currentPath);
        return;
      }

      if(mode == 3)
      {
        if(worker == null)
        {
          worker = new Thread(this);
          task = 4;
          worker.start();
        }

      } 
      else
      if(mode == 4 && worker == null)
      {
        worker = new Thread(this);
        task = 5;
        worker.start();
      }
      return;
    }

    if(command == newFolderCommand)
    {
      pendingOp = 7;
      showNewFolderForm();
      return;
    }

    if(command == renameCommand)
    {
      pendingOp = 8;
      showRenameForm(selectedName);
      return;
    }

    if(command == deleteCommand)
    {
      pendingOp = 6;
      showDeleteConfirm(selectedName);
      return;
    }

    if(command == moveCommand)
    {
      if(selectedName.endsWith("/"))
        return;
      // Move and Copy only remember the source; nothing changes on disk until Paste is pressed in
      // the destination folder.
      pasteOp = 4;
      host.showInfo("Выберите папку назначения и нажмите 'Вставить'");
      pendingPath = "/" + currentPath + selectedName;
      // Paste is added to the current list at once; lists built later get it from pasteOp.
      list.addCommand(pasteCommand);
      return;
    }

    if(command == copyCommand)
    {
      pasteOp = 5;
      host.showInfo("Выберите папку назначения и нажмите 'Вставить'");
      pendingPath = "/" + currentPath + selectedName;
      list.addCommand(pasteCommand);
      return;
    }

    if(command == pasteCommand)
    {
      boolean result = true;
      // The target keeps the name host.baseName gives for the source, placed inside the folder now
      // open.
      String target = "/" + currentPath + host.baseName(pendingPath);
      // A file pasted onto itself is already there: nothing is copied or moved.
      if(pendingPath.equals(target))
        pasteOp = 0;
      if(pasteOp == 5)
      {
        result = fileSystem.copy(pendingPath,  target);
        if( !result)
          host.showInfo("Ошибка при копировании");

      } 
      else
      if(pasteOp == 4)
      {
        result = fileSystem.move(pendingPath,  target);
        if( !result)
          host.showInfo("Ошибка при перемещении");
      }

      // The pending operation is cleared whether the paste succeeded or not; a failed one leaves
      // its error alert over this list, as a reload would replace it.
      pasteOp = 0;
      list.removeCommand(pasteCommand);
      if(result)
        reload();
      return;
    }

    if(command == infoCommand)
    {
      if(worker == null)
      {
        // Info needs the path set before the worker runs; ".." shows the open folder itself.
        pendingOp = 9;
        if(selectedName.equals(".."))
        {
          fileSystem.setPath("/" + currentPath);
        } 
        else
        {
          fileSystem.setPath("/" + currentPath + selectedName);
        }
        worker = new Thread(this);
        task = 3;
        worker.start();
      }
      return;
    }

    if(command == okCommand)
    {
      switch(pendingOp)
      {
        case  6:
          // Deletes the entry highlighted when Delete was chosen; the result is not checked, and
          // the list is reloaded either way.
          String name = "/" + currentPath + selectedName;
          fileSystem.setPath(name);
          fileSystem.delete();
          break;
        case  7:
          // The new name gets a trailing "/" so it joins currentPath like a listed folder; on
          // success the browser moves into it, so the reload lists the new, empty folder.
          String folder = nameField.getString() + "/";
          fileSystem.setPath("/" + currentPath + folder);
          if(fileSystem.mkdir())
          {
            currentPath = (currentPath + folder);
            pathStack.addElement(currentPath);
          }
          break;
        case  8:
          String newName;
          // Under networkMode 1 the backend needs the full new path; other backends take the bare
          // name, without the "/" a folder's name ends in.
          if(MainMenuController.networkMode == 1)
          {
            newName = "/" + currentPath + nameField.getString();
          } 
          else
          {
            newName = nameField.getString();
            if(newName.endsWith("/")) newName = newName.substring(0, newName.length() - 1);
          }
          fileSystem.setPath("/" + currentPath + selectedName);
          fileSystem.rename(newName);
          break;
        case  9:
          pendingOp = 0;
          host.host.show(currentDisplayable);
          return;
      }
      pendingOp = 0;
      reload();
      return;
    }

    // Back on a form returns to the list it was opened from and leaves pendingOp set; the next
    // command that opens a form sets it again.
    if(command == backCommand)
      host.host.show(currentDisplayable);
  }

}
