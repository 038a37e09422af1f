import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Форма загрузки файла и её обработчик
 */
public final class DownloadController implements CommandListener, ItemStateListener {
   //Глобальные публичные переменные:
   /** оценка объёма полученных ответов в байтах */
   public static int trafficIn = 0;
   /** оценка объёма отправленных запросов в байтах */
   public static int trafficOut = 0;
   public MainMenuController host;
   public Displayable parentScreen;
   /** Form that displays the progress information and a countdown */
   public Form progressForm;
   /** Текущий активный загрузчик */
   public DownloadControl loader;
   public String currentUrl = "";
   public String targetUrl = "";
   public boolean resumeEnabled = false;
   public boolean rangeRequested = false;
   public boolean followRedirects = false;
   public boolean returnToBrowser = true;
   public boolean hideWindow = false;
   public boolean progressPending;
   public Form loadForm;
   public boolean loadStarted = false;
   public final Command backCommand = new Command("Назад", Command.BACK, 5);
////////Для контролов::private
   private TextField urlField;
   private TextField saveAsField;
   private ChoiceGroup modeGroup;
   private ChoiceGroup paramsGroup;
   private ChoiceGroup windowGroup;
   private final Command b_auto = new Command("Загрузить", Command.SCREEN, 1);
   private final Command b_save = new Command("Сохранить в ...", Command.SCREEN, 2);
   private final Command b_info = new Command("Инфо о ссылке", Command.SCREEN, 3);
   /** команда для показа истории*/
   private final Command b_history = new Command("История", Command.SCREEN, 4);
   private Command yesCommand;
   private Command noCommand;
   private String savePrefix;
////////Для истории обработчика::private
   /** команда показа сохранённого инфо по файлу - из списка загрузок */
   private final Command historyInfoCommand = new Command("Инфо", Command.SCREEN, 3);
   /** команда удаления url'а, его инфо */
   private final Command deleteCommand = new Command("Удалить", Command.SCREEN, 2);
   /** вектор, в котором хранится история загрузок */
   private Vector history = null;
   private boolean historyChanged = false;
////////Для списка истории::private
   /** выбрать линк из списка - загрузить в форму */
   private final Command selectCommand = new Command("OK", Command.SCREEN, 1);
   /** отмена - возврат к основной форме - без заполнения */
   private final Command cancelCommand = new Command("Отмена", Command.BACK, 1);
   /** закрыть сообщение и вернуться к форме загрузки */
   private final Command okCommand = new Command("OK", Command.OK, 1);

   public DownloadController(MainMenuController host) {
      this.host = host;
      resumeEnabled = false;
      rangeRequested = false;
      followRedirects = false;
      returnToBrowser = true;
      hideWindow = false;
      loadStarted = false;
      targetUrl = "";
   }

   //дополнительные операции при создании объекта
   public final void init() {
      try {
         //выбираем загрузчик в зависимости от платформы
         switch (MainMenuController.networkMode) {
            case 1: //Motorola
               loader = new DownloadTask(this);
               break;
            case 2: //Siemens
               loader = new SiemensLoader(this);
               break;
            case 3: //Sun
               loader = new SunLoader(this);
               break;
            default:
               break;
         }
      } catch(Exception e) {
         this.showInfo("Критическая ошибка " + e + " при создании " +
            "загрузчика. Загрузка невозможна");
      }

      this.buildForm();
      // History is used only on platforms with a file system; networkMode 0 has no loader and no
      // history.
      if(MainMenuController.networkMode != 0) this.loadHistory();
   }

   /** Извлекает текущую ссылку из браузера
    * @return String URL без кода гиперссылки (2 первых символа:"0/", "1/")
    */
   private String readUrl() {
      String url;

      try {
         url = host.app.page.links.urlAt(host.app.page.focusedLink);
         if(url.startsWith("0/") || url.startsWith("1/")) return url.substring(2);
         if(url == null || url.equals("")) url = "http://";
         return url;
      } catch(Exception e) {}
      return "http://";
   }

   /** Открывает текущую ссылку в браузере платформы
    */
   public final void openInBrowser() { //Открыть ccылку в браузере
      try {                            //платформы
         String url;
         if((url = readUrl()) == null || url.equals("http://")) return;
         host.app.midlet.platformRequest(url);
      } catch(SecurityException e) {
         showInfo("Проверьте настройки безопасности");
      } catch(Exception e) {
         showInfo("Ошибка при открытии ссылки " + e.toString());
      }

   }

   /** Открывает форму закачки с текущей ссылкой, либо, если загрузка уже
    * запущена, форму прогресса
    */
   public final void startLoad() { //Старт закачки
      try {                        //появится форма для закачки
         if(!loadStarted) {
            String url;
            if((url = readUrl()) == null) return;
            targetUrl = url;
            applyUrl();
         } else {
            // While a download runs, the load form is skipped and the progress form is shown again
            // instead.
            progressPending = true;
            host.show(progressForm);
         }
      } catch(Exception e) { // e.g. a link longer than the URL field takes
         showInfo("Ошибка при открытии формы загрузки " + e.toString());
      }
   }

   /** ItemStateListener формы загрузки: при изменении поля URL копирует его
    * содержимое в текущую ссылку и обновляет имя файла.
    * @param item Item
    */
   public final void itemStateChanged(Item item) {
      if(item.equals(urlField)) {
         targetUrl = urlField.getString();
      currentUrl = targetUrl;
      if(MainMenuController.networkMode != 0)
         saveAsField.setString(savePrefix + baseName(currentUrl));
      }
   }
/////////////////////Область приватных методов////////////

   private void applyUrl() { //показать форму загрузки
      currentUrl = targetUrl;
      urlField.setString(currentUrl);
      // The file and window controls exist only when networkMode is not 0, so they are touched
      // only in that case.
      if(MainMenuController.networkMode != 0) { //если ОС поддерживает работу с файлами
         saveAsField.setString(savePrefix + this.baseName(currentUrl));
         resumeEnabled = false;
         rangeRequested = false;
         followRedirects = false;
            // Each time the form opens, the resume and request flags are reset, but the window
            // flags keep their last values.
            modeGroup.setSelectedIndex(0, resumeEnabled);
            paramsGroup.setSelectedIndex(0, rangeRequested);
            paramsGroup.setSelectedIndex(1, followRedirects);
            windowGroup.setSelectedIndex(0, returnToBrowser);
            windowGroup.setSelectedIndex(1, hideWindow);
      }
      host.show(loadForm);
      host.keepBacklightOn();
   }

   /** Возвращает информацию о линке
    * @param initialUrl String
    * @return текст с информацией о ссылке
    */
   private String fetchInfo(String initialUrl) {
      HttpConnection con = null;
      String rv = "Сервер не отвечает";
      int rc = 0;
      String hf = null;
      String url = initialUrl;
      // The check boxes are read here because this runs on a separate thread started from the info
      // command, after the form state has been set.
      rangeRequested = paramsGroup.isSelected(0);
      followRedirects = paramsGroup.isSelected(1);
      targetUrl = initialUrl;
      try {
         do {
            if(rc > 0) {
               con.close(); // the redirect's own connection is done with
               if(url.indexOf("://") < 0) url = dirName(targetUrl) + url;
               targetUrl = url;
            }
            con = (HttpConnection)Connector.open(targetUrl);
            // This adds a rough estimate of the request size (URL length plus 120 bytes) to the
            // outgoing traffic counter.
            trafficOut += url.length()+120;
            con.setRequestProperty("User-Agent", Messages.userAgent);
            // Range can be set only before the connection connects (reading Location connects it).
            if(rangeRequested) con.setRequestProperty("Range", "bytes=0-");
            rc++;
         } while(followRedirects && !((url = con.getHeaderField("Location")) == null || rc > 10));
         boolean canResume = false;
         if(rangeRequested) {
            try {
               hf = con.getHeaderField("Accept-Ranges");
            } catch(Exception e) {}
            // Resume is reported as possible only when the server sent Accept-Ranges and its value
            // is not "none", compared without regard to case.
            canResume = !(hf == null) && !hf.toUpperCase().equals("NONE");
         }
         rv = "URL: " + targetUrl + "\n\n" +
            "Date: " + this.formatDate(con.getDate()) + "\n\n" +
            "Last Modified: " + this.formatDate(con.getLastModified()) + "\n\n" +
            "Response Message: " + con.getResponseMessage() + "\n\n" +
            "Response Code: " + con.getResponseCode() + "\n\n" +
            "Length: " + (int)con.getLength() + "\n\n" +
            (rangeRequested ? (canResume ? "Докачка есть" : "Докачки нет") : "");
            // This adds a rough estimate of the response size (text length plus 200 bytes) to the
            // incoming traffic counter.
            trafficIn += rv.length()+200;
            currentUrl = targetUrl;
          urlField.setString(currentUrl);
          if(MainMenuController.networkMode != 0)
           saveAsField.setString(savePrefix + baseName(currentUrl));
      } catch(Exception e) {
          this.showMessage("Ошибка", "Ошибка при получении информации о ссылке");
      } finally {
         try {
            if(con != null) con.close();
         } catch(IOException ioe) {}
      }
      return rv;
   }

   private static String twoDigits(int n) {
      return (n < 10) ? "0" + n : "" + n;
   }

   //Форматирует время как дату
   public final String formatDate(long date) {
      Calendar c = Calendar.getInstance();
      c.setTime(new Date(date));
      String rv = "";
      rv += twoDigits(c.get(Calendar.DATE));
      // Calendar months start at 0, hence the +1.
      rv += "/" + twoDigits(c.get(Calendar.MONTH) + 1);
      // The year is not cut to two digits; twoDigits only pads values below 10.
      rv += "/" + twoDigits(c.get(Calendar.YEAR));
      rv += " " + twoDigits(c.get(Calendar.HOUR_OF_DAY));
      rv += ":" + twoDigits(c.get(Calendar.MINUTE));
      rv += ":" + twoDigits(c.get(Calendar.SECOND));
      return rv;
   }

   /** Показывает сообщение
    * @param title String заголовок
    * @param body String сообщение
    */
   public final void showMessage(String title, String body) {
       Form p = new Form("");
       StringItem item = new StringItem("", "");
       item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
       p.setTitle(title);
       item.setText(body);
       p.append(item);
       p.addCommand(okCommand);
       p.setCommandListener(this);
       host.show(p);
       host.keepBacklightOn();
   }

   /** Пытается открыть соединение с ресурсом, по URL соответствующему строке и флагам.
    * @return Соединение с ресурсом, или null, если соединение не удалось.
    */
   public final HttpConnection openConnection() {
         int rc = 0;
         targetUrl = currentUrl;
         try {
            HttpConnection con = null;
            do {
               if(rc > 0) {
                  con.close(); // the redirect's own connection is done with
                  // A relative Location is joined to the directory of the previous target, in the
                  // same way as in fetchInfo; an absolute one is taken as it is.
                  if(currentUrl.indexOf("://") < 0) currentUrl = dirName(targetUrl) + currentUrl;
                  targetUrl = currentUrl;
               }
               con = (HttpConnection)Connector.open(targetUrl, Connector.READ_WRITE, true);
               trafficOut += currentUrl.length()+120;
               // A default User-Agent is filled in once, when none is configured; later requests
               // reuse the stored value.
               if(Messages.userAgent == null || Messages.userAgent.equals(""))
                  Messages.userAgent = "Opera/8.5 (Win32; U)";
               con.setRequestProperty("User-Agent", Messages.userAgent);
               rc++;
               // Stopping is checked after every open, so a cancel during a chain of redirects
               // returns null instead of a connection.
               if(loader.isStopped()) {
                  con.close();
                  return null;
               }
               // Without redirect following, the first connection is returned as it is, even when
               // it is a redirect response.
               if(!followRedirects) return con;
               currentUrl = con.getHeaderField("Location");
            } while(!(currentUrl == null || rc >= 5));
            return con;
         } catch(IOException e) {}
         return null;
   }

/////////////////Область построения формы///////////////////////
   private void buildForm() {
      //Для автозагрузки
      urlField = new TextField("URL:", "", 255, TextField.URL);
      saveAsField = new TextField("Сохранить как:", "", 255, TextField.ANY);
      String platform = "";
      if(MainMenuController.networkMode == 1) { //для платформ motorola
         platform = "Moto";
         saveAsField.setString("a/");
         savePrefix = "a/";
      } else if(MainMenuController.networkMode == 2) { //Для платформ Siemens
         platform = "Siem";
         saveAsField.setString("0:/");
         savePrefix = "0:/";
      } else if(MainMenuController.networkMode == 3) { //для Sun
         platform = "SUN";
         saveAsField.setString("c:/");
         savePrefix = "c:/";
      }
      loadForm = new Form("Загрузить " + platform);
      loadForm.append(urlField);
      if(MainMenuController.networkMode != 0) { //для платформ с файловой системой
         loadForm.append(saveAsField);
         modeGroup = new ChoiceGroup("Режим загрузки", Choice.MULTIPLE);
         modeGroup.append("Докачать прерванную", null);
         loadForm.append(modeGroup);
      }
      paramsGroup = new ChoiceGroup("Параметры запроса", Choice.MULTIPLE);
      paramsGroup.append("Определять возможность дозагрузки", null);
      paramsGroup.append("Определять перенаправления", null);
      loadForm.append(paramsGroup);
      if(MainMenuController.networkMode != 0) { //для платформ с файловой системой
         windowGroup = new ChoiceGroup("Окно загрузки", Choice.MULTIPLE);
         windowGroup.append("Без отчёта вернуться в браузер", null);
         windowGroup.append("Скрыть окно", null);
         loadForm.append(windowGroup);
         loadForm.addCommand(b_save);
         loadForm.addCommand(b_auto);
         loadForm.addCommand(b_history);
      }
      loadForm.addCommand(b_info);
      loadForm.addCommand(backCommand);
      loadForm.setItemStateListener(this);
      loadForm.setCommandListener(this);
   }

   /** Обновляет форму прогресса по состоянию загрузки.
    *
    * @param connecting true, пока идёт подключение к серверу
    * @param sizeOnly true, если показывается только размер ресурса
    * @param startTime время начала загрузки
    * @param resLength длина ресурса в байтах
    * @param bytesLoaded количество загруженных байт
    * @param bytesAtStart количество байт, загруженных к моменту startTime
    */
   public final void updateProgress(boolean connecting, boolean sizeOnly, long startTime,
                             long resLength, long bytesLoaded, long bytesAtStart)
   {
      if(connecting) {
         this.showProgress(true, "",
            "Соединение с сервером", "", "", 0, 0);
         return;
      }
      long p = 0L;
      if(sizeOnly) {
         if(resLength > 0L) {
            long sizeKb = resLength/1024L;
            this.showProgress(false, "",
               "Размер: " + sizeKb + "Кб", "", "", (int)sizeKb, 0);
         } else
            this.showProgress(false, "", "Размер: ?", "", "", 0, 0);
         return;
      }
      long sizeKb = resLength/1024L;
      long bk = bytesLoaded/1024L;
      long cu = System.currentTimeMillis();
      long diff;
      // Speed in bytes per second is counted from bytes loaded since startTime. Example: 51200
      // bytes over 10000 ms gives 5120 b/s.
      if((diff = (cu-startTime)) != 0) p = (int)(1000L*(bytesLoaded-bytesAtStart)/diff);
      if(sizeKb > 0L) {
         // The remaining time in seconds is 1024 times the remaining KB divided by the speed; when
         // the speed is zero, the speed is taken as 1 b/s.
         long t = (((p != 0L) ? (1024L*(sizeKb - bk)/p) : 1024L*(sizeKb - bk)));
         long aT = Math.abs(t);
         // Example: t = 125 gives "2:05"; seconds below 10 get a leading zero.
         long q = aT/60L, s = aT%60L;
         // The percentage uses whole kilobytes, so files under 1 KB take the else branch (sizeKb
         // is 0), which avoids dividing by zero.
         this.showProgress(false, bk*100L/sizeKb + "%", bk + "Кб/" + sizeKb + "Кб",
            "Осталось: " +
            q + ":" + (s >= 10L ? "" : "0") + s, "Скорость: " + p + " б/с",
            (int)sizeKb, (int)bk);
      } else
         this.showProgress(false, "", bk + "Кб",
            "Скорость: " + p + " б/с", "", (int)sizeKb, 0);
   }

   /** Отображает форму загрузки
    * @param connecting boolean - пока идет подключение к серверу
    * @param status String - дополнение к заголовку (процент загрузки)
    * @param rateStuff String - подпись индикатора прогресса
    * @param details String - строка под индикатором
    * @param footer String - последняя строка формы
    * @param max (вместе с current) для индикатора прогресса
    * @param current int
    */
   public final void showProgress(boolean connecting, String status, String rateStuff, String details, String footer, int max, int current) {
      final Command backCmd = new Command("Назад", Command.SCREEN, 1);
      final Command stopCmd = new Command("Стоп", Command.SCREEN, 2);
      final Command abortCmd = new Command("ОТМЕНА", Command.BACK, 0);
      // A new form and new commands are built on every update, so the anonymous listener below
      // always compares against the commands of the form currently shown.
      this.progressForm = new Form("Загрузка " + status);
      progressForm.append(baseName(targetUrl));
      // Gauge needs a positive maximum, so an unknown size shows as 1.
      progressForm.append(new Gauge(rateStuff, false, max > 0 ? max : 1, current));
      if(loader.isStopped()) {//загрузка остановлена, оставляем только возврат
         progressForm.setTitle("Загрузка " + status + " останов");
         progressForm.addCommand(backCmd);
      } else { //все кнопочки аля стоп, закрыть, назад(если hideWindow)
         progressForm.addCommand(stopCmd);
         if(hideWindow) progressForm.addCommand(backCmd);
         progressForm.addCommand(abortCmd);//в любом случае - отмена
         StringItem item;
         if(!details.equals("")) {
            item = new StringItem("", details + "\n");
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            progressForm.append(item);
         }
         item = new StringItem("", footer);
         item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         progressForm.append(item);
      }
      if(!connecting && (rangeRequested || resumeEnabled)) {
         StringItem item = new StringItem("Поддержка докачки:", loader.isResumable() ? "Да" : "Нет");
         progressForm.append(item);
      }
      progressForm.setCommandListener(new CommandListener() {
         public final void commandAction(Command c, Displayable d) {
            // Stop only cancels the transfer; the form stays, so a later update can show the
            // stopped state with the Back command.
            if(c == stopCmd) {
               loader.cancel();
               hideWindow = false;
            } else if(c == abortCmd) {
               // Abort cancels, closes and releases the loader, then goes straight back to the
               // load form.
               loader.cancel();
               loader.closeResources();
               //освобождаем потоки и т.п.
               loader.release();
               progressPending = false;
               hideWindow = false;
               host.show(loadForm);
            } else if(c == backCmd) {
               progressPending = false;
               // Back goes to the parent screen only when the window is hidden. Otherwise it
               // returns to the load form only after the loader is done, and does nothing while it
               // still runs.
               if(hideWindow) host.show(parentScreen);
               else if(loader.isDone()) host.show(loadForm);
            }
         }
      });
      host.show(progressForm);
   }

   /** Подставляет выбранную папку в имя файла и возвращает на основную форму
    * @param savePrefix String выбранная папка
    */
   public final void setFileName(String savePrefix) {
      host.show(loadForm);
      if(savePrefix == null) return;
      // A file name already typed is kept, and only its folder is replaced; an empty field takes
      // the name from the URL.
      if(!saveAsField.getString().equals("")) {
         saveAsField.setString(savePrefix + baseName(saveAsField.getString()));
     } else
       saveAsField.setString(savePrefix + baseName(currentUrl));
   }

   public final String baseName(String url) {
      return url.substring(url.lastIndexOf('/') + 1);
   }

   public final String dirName(String url) {
      // This returns the text up to and including the last '/', or "" when there is no '/'.
      return url.substring(0, url.lastIndexOf('/') + 1);
   }

   /** создаёт вектор истории загрузок и заполняет его из хранилища */
   private void loadHistory() {
      if(history == null) {
         history = new Vector();
         // The lock keeps the read from overlapping a write to the same record store.
         synchronized(this) {
            this.readHistory();
         }
      }
   }

   /** Составляет сообщение о нехватке места на диске и, если сервер поддерживает
    * докачку, предлагает загрузить файл в несколько частей.
    * @param bytesPossible int, количество свободных байт.
    * @param bytesNeeded long, количество байт, которое требуется загрузить.
    * @param confirmSuggested boolean, поддерживает ли сервер докачку, т.е. можно ли
    * предложить загрузку в несколько частей.
    */
   public final void checkFreeSpace(int bytesPossible, long bytesNeeded, boolean confirmSuggested) {
      String msg;
      // When there is enough free space, neither branch runs and no message is shown.
      if(bytesPossible < bytesNeeded && !confirmSuggested) {//места недостаточно
                                                         //и серв не поддерживает
         msg = "Недостаточно свободного места на диске, т.к. сервер не поддерживает" +
            " докачивания.\n\r" +
            "Свободно: " + bytesPossible + "\n\r" +
            "Необходимо: " + bytesNeeded;
         showMessage("Ошибка", msg);
         loader.setActive(false);
         return;
      } else if(bytesPossible < bytesNeeded && confirmSuggested) {
      msg = "Недостаточно свободного места на диске" +
         "\n\r" +
         "Свободно: " + bytesPossible + "\n\r" +
         "Необходимо: " + bytesNeeded + " но, т.к. сервер поддерживает " +
         "докачивание," + " вы можете загрузить часть файла до заполнения" +
         " памяти, а после догрузить оставшуюся часть." + " Вы согласны " +
         "загрузить файл в несколько частей?";
      Alert al = new Alert("Мало места на диске", msg, null, AlertType.CONFIRMATION);
      yesCommand = new Command("Да", Command.SCREEN, 1);
      noCommand = new Command("Нет", Command.SCREEN, 1);
      al.addCommand(yesCommand);
      al.addCommand(noCommand);
      al.setCommandListener(this);
      // The loader waits here for the answer, which commandAction gives it through setActive.
      synchronized(al) {
      host.show(al);
      host.keepBacklightOn();
      try {al.wait();} catch(InterruptedException e) {}
      }
      }
   }

   /** Обработчик команд формы загрузки, а так же списка истории загрузок
    * @param command Command
    * @param displayable Displayable
    */
   public final void commandAction(Command command, Displayable displayable) {
      // The folder and URL are reread from the fields on every command, including history and
      // alert commands.
      savePrefix = dirName(saveAsField.getString());
      currentUrl = urlField.getString();
      if(command == b_auto) //чтение флагов и запуск загрузчика
      {
         String fileName = saveAsField.getString();
         resumeEnabled = modeGroup.isSelected(0);
         rangeRequested = paramsGroup.isSelected(0);
         followRedirects = paramsGroup.isSelected(1);
         returnToBrowser = windowGroup.isSelected(0);
         hideWindow = windowGroup.isSelected(1);
         // The parent screen is shown before the download starts, so a hidden download never
         // flashes the progress form.
         if(hideWindow) host.show(parentScreen);
         loader.startDownload(fileName); //начало загрузки
       if(history == null) history = new Vector();
         boolean find = false;
       int s = history.size();
         try {
              String fromvector[];
              for(int i = 0; i < s; i++) { //ищем ссылку в истории
                   fromvector = (String []) history.elementAt(i);
                   if(fromvector != null) {
                   if(fromvector[0].equals(currentUrl))
                      {find = true; break;
                      }
                   }
             }
     } catch(Exception e) {}
         if(!find) { //добавляем новую запись в историю
        String[] p = new String[3];
              p[0] = currentUrl;
              p[1] = fileName;
              // The third field is only a placeholder, so every record keeps three strings for
              // writeUTF/readUTF.
              p[2] = "-/-";
              // The history holds at most 30 entries; the oldest entry, at index 0, is dropped
              // when a new one is added to a full list.
              if(s == 30) history.removeElementAt(0);
           history.addElement(p);
           historyChanged = true;
         }
   } else if(command == b_save) //Переход в форму указания директории
   {
      host.openFileBrowser(1, null);
   } else if(command == b_info) { //Показ информации о ссылке
      new Thread(new Runnable() {
         public final void run() {
            showMessage("URL инфо", fetchInfo(currentUrl));
         }
      }).start();
   } else if(command == b_history) //Показ списка истории
   { //показываем все записи
        this.loadHistory();
       if(history != null) {
           if(!history.isEmpty()) { //если вектор не пустой
            List list = new List("Предыдущие загрузки", Choice.IMPLICIT);
               list.setSelectCommand(selectCommand);
              list.addCommand(deleteCommand);
               list.addCommand(historyInfoCommand);
               list.addCommand(cancelCommand);
               list.setCommandListener(this);
               // trimToSize only shrinks the vector's buffer; the entries are unchanged.
               history.trimToSize(); //обрежем под итоговый размер буфера
               int maxRow = history.size();
               for(int aRow = 0; aRow < maxRow; aRow++) {
                  String r[];
                   r = (String[]) history.elementAt(aRow); //получ строку по индексу
                  list.append(r[0], null);
               }
               host.show(list);
           } else host.show(loadForm);
        }
   } else if(command == selectCommand) { //Нажата OK на истории
        if(displayable instanceof List) {
         List list = (List)displayable;
         int s1 = list.getSelectedIndex();
         // List rows are appended in vector order, so the selected index is also the vector index.
         String selectedAll[] = (String[]) history.elementAt(s1);
              urlField.setString(selectedAll[0]);
               saveAsField.setString(selectedAll[1]);
               host.show(loadForm); //показать форму загрузки
        }
   } else if(command == historyInfoCommand) { //запрос инфо ссылки из истории
        if(displayable instanceof List) {
         String s_info;
            List list = (List)displayable;
              int s1 = list.getSelectedIndex();
               String selectedAll[] = (String[]) history.elementAt(s1);
               s_info = "URL: " + selectedAll[0] + "\n" +
                    "сохранён как: " + selectedAll[1];
            showInfo(s_info);
        }
   } else if(command == deleteCommand) { // Delete historical record
       if(displayable instanceof List) {
       List source;
            source = (List)displayable;
             int selectedIndex = source.getSelectedIndex();
            history.removeElementAt(selectedIndex); //удаляет ссылку и ее данные
            historyChanged = true;
         // The list is rebuilt through the history command; when the history becomes empty, this
         // shows the load form instead.
         commandAction(b_history, source); //повторный вывод списка
           if(history.isEmpty()) System.gc();
       }
   } else if(command == cancelCommand) { //выход из истории к форме загрузки
        host.show(loadForm);
   } else if(command == okCommand) {
        host.show(loadForm);
   } else if(command == backCommand) { //  back
          // Changes to the history are saved only when leaving through Back; writeHistory(true)
          // rewrites the whole store.
          if (historyChanged) synchronized (this) {this.writeHistory(true);}
          historyChanged = false;
          host.show(parentScreen);
   }
   // This is a separate if, not part of the chain above, because the Yes/No commands are created
   // anew for each low-space alert.
   if(command == yesCommand) {
         loader.setActive(true);
         host.show(loadForm); //вернёмся на форму с загрузками
    } else if(command == noCommand) {
      loader.setActive(false);
      host.show(loadForm);
    }
    if(command == yesCommand || command == noCommand) synchronized(displayable) {displayable.notify();}
   }

   /** Показывает всплывающее окно с сообщением
    * @param msg String
    */
   public final void showInfo(String msg) {
       Alert al = new Alert("Инфо", msg, null, AlertType.INFO);
        al.setTimeout(Alert.FOREVER);
        host.show(al);
   }

   /** Читает историю загрузок из хранилища записей,
    * создавая хранилище при его отсутствии.
    */
   private void readHistory() {
      String storeName = "modsdh";
      RecordStore store = null;
      try{
        store = RecordStore.openRecordStore(storeName, true);
           if (store == null) return;
           if (history == null) return;
           RecordEnumeration re = store.enumerateRecords(null,null,false);
           if (re.hasNextElement())//доступ к хранилищу записей
           {
              // The vector is cleared only when the store has records, so an empty store leaves
              // the current contents in place.
              history.removeAllElements();//чистим вектор
              do {byte r[] = re.nextRecord();
              ByteArrayInputStream ba = new ByteArrayInputStream(r);
              DataInputStream in = new DataInputStream(ba);
              String s[] = new String[3];
              for(int i = 0; i <= 2; i++) s[i] = in.readUTF();
              // Records are inserted at the front, so the enumeration order is reversed in the
              // vector.
              history.insertElementAt(s, 0);
           } while(re.hasNextElement());
           }
      } catch(IOException ie){
        }
      catch (RuntimeException ex) {
      }
      catch(RecordStoreException rms) { }
        finally {
      if (store == null)
        return; //если нет созданного хранилища
        try {
         store.closeRecordStore();
        }catch (Exception e) {}
      }
   }

   /** Сохраняет записи в хранилище записей
    * @param force boolean надо ли удалить ранее имевшиеся записи.
    */
   private void writeHistory(boolean force) {
      String storeName = "modsdh";
      RecordStore store = null;
      if(force) {
         // Force deletes the store first, so the rewrite does not append duplicates to records
         // saved earlier.
         try {RecordStore.deleteRecordStore(storeName);}
         catch(RecordStoreNotFoundException rsnf) {
         } catch(RecordStoreException rse) {}
      }
      try {
           store = RecordStore.openRecordStore(storeName, true);
           if (store == null)
            return; //если нет созданного хранилища - конец
           // Without force, nothing is written when the vector is not empty; a null vector goes on
           // to the count check below.
           if (!force)//при дозаписи
             if (history != null) {
                if(!history.isEmpty())
                  return;
           }
           int count = 0;
           if (history != null) count = history.size();
           //если вектора нет - конец
           if(count == 0) return;
           for(int i = 0; i < count; i++) {
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
              String[] s = (String[]) history.elementAt(i);
             for(int j = 0; j <= 2; j++) dos.writeUTF(s[j]);
             // Each entry becomes one record of three UTF strings, in the order readHistory
             // expects.
             store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
           }
      }
      catch (IOException ie){
        }
      catch(RecordStoreException rms){ }
        finally {
            if (store != null) {
                  try {
                  store.closeRecordStore();
                   } catch (Exception e) {}
            }
      }
   }

}
