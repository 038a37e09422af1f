/*
 * Builds the browser's menu screens and the small settings forms opened from them, and stores the
 * auto-update and backlight settings in a record store. refresh() rebuilds the current menu list
 * from menuLevel. commandAction reads the selected entry's text to open a submenu, a form or an
 * action, and it moves menuLevel up one level on back. Confirm, traffic and settings forms go back
 * to returnScreen, which each opener sets before showing its form. On save, the gauge and checkbox
 * values are copied into fields, the matching Timer is restarted and saveSettings writes the
 * record. The constructor loads settings before it creates the DownloadController.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainMenuController implements CommandListener, ItemStateListener {
    /**
     * Controls which main-menu entries appear: 3 adds the background entry, and 1 or 2 adds the
     * backlight entry. Value 1 also makes the backlight use display.flashBacklight, timed in
     * seconds.
     */
    public static int screenMode;
    /**
     * A value of 0 hides the file manager entry, and setBacklightTimer acts only when this is 2.
     */
    public static int networkMode;
    public FileBrowser fileBrowser;
    public BrowserCanvas app;
    public DownloadController downloadController;
    public BookmarkManager bookmarkManager;
    /**
     * Shown by refresh() when menuLevel is -1, that is, after the user backs out of the main menu.
     */
    public Displayable autoUpdateScreen;
    /**
     * Screen restored after a confirm, save or cancel; each method that opens one of these forms
     * overwrites it with its caller.
     */
    public Displayable returnScreen;
    private Display display;
    // -1: leave the menu, 0: main menu, 1: link menu, 2: page menu, 3: utilities
    private int menuLevel=-1;
    /**
     * Every menu list uses selectCommand as its select command, so commandAction sees it for each
     * chosen entry. okCommand on the traffic form leads back through refresh().
     */
    private static final Command selectCommand=new Command("Выбор", Command.OK, 1);
    private static final Command okCommand=new Command("Ok", Command.OK, 0);
    private static final Command resetCommand=new Command("Сброс", Command.BACK, 1);
    private static final Command backCommand=new Command("Назад", Command.BACK, 1);
    /**
     * Yes runs the pending confirmAction and then clears it, while no only goes back and drops any
     * bookmarkManager.
     */
    public static final Command yesCommand=new Command("Да", Command.BACK, 1);
    public static final Command noCommand=new Command("Нет", Command.BACK, 0);
    // action run when the user confirms: 3 clears the cache, 7 imports bookmarks
    public int confirmAction=0;
    private Form autoUpdateForm;
    /**
     * Auto-update period in seconds. The form's gauge holds it between 10 and 180, and
     * setAutoUpdate multiplies it by 1000 to get milliseconds.
     */
    private int updatePeriod=95;
    private Gauge periodGauge;
    public boolean autoUpdateEnabled;
    private ChoiceGroup modeChoice;
    private static final Command saveCommand=new Command("Сохр.", Command.SCREEN, 1);
    private static final Command cancelCommand=new Command("Отмена", Command.BACK, 1);
    private Timer autoUpdateTimer;
    private PageTimerTask autoUpdateTask;
    private Form backlightForm;
    /**
     * Used as seconds for the flashBacklight path (screenMode 1) and as minutes for the light-off
     * timer (networkMode 2). The gauge keeps it between 1 and 60.
     */
    private int backlightTime=30;
    private Gauge backlightGauge;
    private boolean backlightEnabled;
    private ChoiceGroup backlightChoice;
    private Timer backlightTimer;
    private PageTimerTask backlightTask;
    /**
     * Kept as the last field of the settings record.
     */
    public static boolean settingsFlag=true;

    /**
     * Copies the default modes from BrowserState and starts at the main menu. The stored settings
     * are read before the DownloadController is created and initialised.
     */
    public MainMenuController(BrowserCanvas d) {
        this.app=d;
        screenMode=BrowserState.defaultScreenMode;
        this.display=this.app.display;
        networkMode=BrowserState.defaultNetworkMode;
        this.menuLevel=0;
        loadSettings();
        this.downloadController=new DownloadController(this);
        this.downloadController.init();
    }

    /**
     * Entry positions shift with screenMode, so commandAction matches entries by their text, not
     * by index.
     */
    private void showMainMenu() {
        List list=new List("Основное меню", Choice.IMPLICIT);
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.append("Меню ссылки", null);
        list.append("Меню страницы", null);
        list.append("Утилиты", null);
        if(screenMode==3) list.append("Фоновый режим", null);
        if(screenMode==2||screenMode==1) list.append("Подсветка", null);
        list.append("Назад", null);
        list.setCommandListener(this);
        this.menuLevel=0;
        show(list);
    }

    private void showLinksMenu() {
        List list=new List("Меню ссылки", Choice.IMPLICIT);
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.append("Загрузить в телефон", null);
        list.append("Открыть внешним браузером", null);
        list.append("Назад", null);
        list.setCommandListener(this);
        this.menuLevel=1;
        show(list);
    }

    private void showPagesMenu() {
        List list=new List("Меню страницы", Choice.IMPLICIT);
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.append("Автообновление страницы", null);
        list.append("Назад", null);
        list.setCommandListener(this);
        this.menuLevel=2;
        show(list);
    }

    private void showUtilsMenu() {
        List list=new List("Утилиты", Choice.IMPLICIT);
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        // The file manager entry is left out when networkMode is 0.
        if(networkMode!=0) list.append("Файловый менеджер", null);
        list.append("Траффик и память", null);
        list.append("Очистить кэш", null);
        list.append("Назад", null);
        list.setCommandListener(this);
        this.menuLevel=3;
        show(list);
    }

    /**
     * The text s follows the "Очистить" prompt. The caller sets confirmAction, and the yes/no
     * reply returns to d through returnScreen.
     */
    private void showClearConfirm(String s, Displayable d) {
        Form form=new Form("Вы уверены?");
        form.append(new StringBuffer().append("Очистить ").append(s).toString());
        form.addCommand(yesCommand);
        form.addCommand(noCommand);
        form.setCommandListener(this);
        this.returnScreen=d;
        show(form);
    }

    /**
     * The backlight is held on first because a menu list is about to be shown. Level -1 shows
     * autoUpdateScreen and resets to 0, so the next refresh opens the main menu again. Any other
     * level outside 0 to 3 shows nothing.
     */
    public final void refresh() {
        keepBacklightOn();
        switch(this.menuLevel) {
            case -1:
                show(this.autoUpdateScreen);
                this.menuLevel=0;
                return;
            case 0:
                showMainMenu();
                return;
            case 1:
                showLinksMenu();
                return;
            case 2:
                showPagesMenu();
                return;
            case 3:
                showUtilsMenu();
        }
    }

    /**
     * Showing a Canvas restarts the timed backlight, which replaces the endless flash that
     * keepBacklightOn sets for menu screens.
     */
    public final void show(Displayable d) {
        if(d instanceof Canvas) refreshBacklight();
        this.display.setCurrent(d);
    }

    private void showTrafficInfo() {
        String totalUnit = " б";
        String downloadInUnit = " б";
        String browserInUnit = " б";
        String browserOutUnit = " б";
        String downloadOutUnit = " б";
        long downloadIn = DownloadController.trafficIn;
        long downloadOut = DownloadController.trafficOut;
        long browserIn = BrowserState.trafficIn;
        long browserOut = BrowserState.trafficOut;
        long total;
        // large values are shown in kilobytes
        if((total = downloadIn + browserIn + browserOut + downloadOut)>102400L){ total /= 1024L; totalUnit = " Кб"; }
        if(downloadIn>=102400L){ downloadIn /= 1024L; downloadInUnit = " Кб"; }
        if(browserIn>=102400L){ browserIn /= 1024L; browserInUnit = " Кб"; }
        if(browserOut>=102400L){ browserOut /= 1024L; browserOutUnit = " Кб"; }
        if(downloadOut>=102400L){ downloadOut /= 1024L; downloadOutUnit = " Кб"; }
        Form form=new Form("Траффик и память");
        form.addCommand(resetCommand);
        form.addCommand(okCommand);
        form.append(new StringBuffer().append("Траффик за сеанс: ").append(total).append(totalUnit).append(" из них:").toString());
        form.append(new StringItem("вх/исх браузера: ", new StringBuffer().append(browserIn).append(browserInUnit).append("/").append(browserOut).append(browserOutUnit).toString()));
        form.append(new StringItem("вх/исх загрузчика: ", new StringBuffer().append(downloadIn).append(downloadInUnit).append("/").append(downloadOut).append(downloadOutUnit).toString()));
        form.append("\nПамять телефона.");
        // Memory figures come from Runtime and are always shown in bytes, with no conversion.
        form.append(new StringItem("Свободно: ", new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(" б").toString()));
        form.append(new StringItem("Всего: ", new StringBuffer().append(Runtime.getRuntime().totalMemory()).append(" б").toString()));
        form.setCommandListener(this);
        show(form);
    }

    /**
     * When enabled, the task is scheduled at a fixed rate with no initial delay, so the first run
     * happens right away. Turning it off cancels both the task and the timer and clears the
     * references, so a later call starts fresh.
     */
    public final void setAutoUpdate(boolean enabled) {
        this.autoUpdateEnabled=enabled;
        if(this.autoUpdateEnabled) {
            // stop a timer left from an earlier call so only one keeps running
            if(this.autoUpdateTimer!=null) this.autoUpdateTimer.cancel();
            this.autoUpdateTask=new PageTimerTask(this, 2);
            this.autoUpdateTimer=new Timer();
            // An int product of at most 180*1000 = 180000 ms for the largest gauge value. The
            // default of 95 gives 95000 ms.
            this.autoUpdateTimer.scheduleAtFixedRate(this.autoUpdateTask, 0L, this.updatePeriod*1000);
            return;
        }
        if(this.autoUpdateTask!=null) {
            this.autoUpdateTask.cancel();
            this.autoUpdateTask=null;
        }
        if(this.autoUpdateTimer!=null) {
            this.autoUpdateTimer.cancel();
            this.autoUpdateTimer=null;
        }
    }

    /**
     * The gauge and checkbox start from the current fields. Changes reach the fields only when
     * saveCommand is handled in commandAction.
     */
    private void showAutoUpdateForm(List d) {
        this.autoUpdateForm=new Form("Автобновление");
        this.periodGauge=new Gauge(new StringBuffer().append("Период ").append(this.updatePeriod).append("c").toString(), true, 180, this.updatePeriod);
        this.autoUpdateForm.append(this.periodGauge);
        this.modeChoice=new ChoiceGroup("Режим", Choice.MULTIPLE);
        this.modeChoice.append("Активный", null);
        this.modeChoice.setSelectedIndex(0, this.autoUpdateEnabled);
        this.autoUpdateForm.append(this.modeChoice);
        this.autoUpdateForm.addCommand(saveCommand);
        this.autoUpdateForm.addCommand(cancelCommand);
        this.autoUpdateForm.setItemStateListener(this);
        this.autoUpdateForm.setCommandListener(this);
        this.returnScreen=d;
        show(this.autoUpdateForm);
    }

    /**
     * In network mode 2, if the light is on and the feature is enabled, the one-shot off timer is
     * restarted. In screen mode 1 the backlight is flashed for backlightTime seconds, so 30 gives
     * 30000 ms.
     */
    public final void refreshBacklight() {
        if(networkMode==2&&SiemensLoader.isLightOn()&&this.backlightEnabled) setBacklightTimer(true);
        if(screenMode==1&&this.backlightEnabled) this.display.flashBacklight(this.backlightTime*1000);
    }

    public final void keepBacklightOn() {
        // Integer.MAX_VALUE milliseconds keeps the light on while a menu is shown, until
        // refreshBacklight sets the timed flash again.
        if(screenMode==1&&this.backlightEnabled) this.display.flashBacklight(Integer.MAX_VALUE);
    }

    /**
     * Does nothing outside network mode 2. Otherwise it switches the light through
     * SiemensLoader.setLight. When enabled, it schedules a single PageTimerTask after
     * backlightTime minutes, so 30 gives 30*1000*60 = 1800000 ms.
     */
    public final void setBacklightTimer(boolean enabled) {
        if(networkMode!=2) return;
        SiemensLoader.setLight(enabled);
        if(enabled) {
            this.backlightTask=new PageTimerTask(this, 1);
            // stop a timer left from an earlier call so only one keeps running
            if(this.backlightTimer!=null) this.backlightTimer.cancel();
            this.backlightTimer=new Timer();
            this.backlightTimer.schedule(this.backlightTask, this.backlightTime*1000*60);
            System.gc();
            return;
        }
        if(this.backlightTask!=null) {
            this.backlightTask.cancel();
            this.backlightTask=null;
        }
        if(this.backlightTimer!=null) {
            this.backlightTimer.cancel();
            this.backlightTimer=null;
        }
    }

    private void showBacklightForm(List d) {
        this.backlightForm=new Form("Подсветка");
        // The unit suffix depends on screenMode 1 in the same way itemStateChanged builds its
        // label, matching seconds for flashBacklight and minutes for the timer.
        this.backlightGauge=new Gauge(new StringBuffer().append("Время ").append(this.backlightTime).append(screenMode==1? "\u0441" : "\u043c").toString(), true, 60, this.backlightTime);
        this.backlightForm.append(this.backlightGauge);
        this.backlightChoice=new ChoiceGroup("Режим", Choice.MULTIPLE);
        this.backlightChoice.append("Активный", null);
        this.backlightChoice.setSelectedIndex(0, this.backlightEnabled);
        this.backlightForm.append(this.backlightChoice);
        this.backlightForm.addCommand(saveCommand);
        this.backlightForm.addCommand(cancelCommand);
        this.backlightForm.setItemStateListener(this);
        this.backlightForm.setCommandListener(this);
        this.returnScreen=d;
        show(this.backlightForm);
    }

    /**
     * Called as a gauge moves. It raises values below the lower limits (10 s for the period, 1 for
     * the backlight) and rewrites the label live. For example, dragging the period to 4 sets it to
     * 10 and the label reads "Период 10c".
     */
    public final void itemStateChanged(Item item) {
        if(item.equals(this.periodGauge)) {
            if(this.periodGauge.getValue()<=10) this.periodGauge.setValue(10);
            item.setLabel(new StringBuffer().append("Период ").append(this.periodGauge.getValue()).append("c").toString());
        } else if(item.equals(this.backlightGauge)) {
            if(this.backlightGauge.getValue()<=1) this.backlightGauge.setValue(1);
            item.setLabel(new StringBuffer().append("Время ").append(this.backlightGauge.getValue()).append(screenMode==1? "\u0441" : "\u043c").toString());
        }
    }

    /**
     * Does nothing if there are no bookmarks. Otherwise it opens the file browser in mode 3 with a
     * fresh BookmarkManager.
     */
    public final void exportBookmarks(Displayable d) {
        if(Common.bookmarks!=null && !Common.bookmarks.isEmpty()) {
            bookmarkManager=new BookmarkManager(this);
            openFileBrowser(3, d);
        }
    }

    /**
     * returnScreen is set before the link list is shown, so later confirm or cancel steps come
     * back to d.
     */
    public final void bookmarkPageLinks(Displayable d) {
        this.returnScreen=d;
        bookmarkManager=new BookmarkManager(this);
        bookmarkManager.showLinkList();
    }

    /**
     * Opens the file browser in mode 4. The BookmarkManager made here is the one that
     * confirmAction 7 later calls importSelected on.
     */
    public final void importBookmarks(Displayable d) {
        bookmarkManager=new BookmarkManager(this);
        openFileBrowser(4, d);
    }

    private void clearCache() {
        this.app.clearCache();
    }

    public final void confirmClearCache(Displayable d) {
        this.confirmAction=3;
        showClearConfirm("кэшированные страницы?", d);
    }

    /**
     * One FileBrowser is created on first use and reused after that. Each call overwrites its mode
     * and returnScreen before reload(). The modes used here are 2 (file manager), 3 (export) and 4
     * (import).
     */
    public final void openFileBrowser(int mode, Displayable d) {
        if(this.fileBrowser==null) {
            this.fileBrowser=new FileBrowser(this.downloadController);
        }
        this.fileBrowser.mode=mode;
        this.fileBrowser.returnScreen=d;
        this.fileBrowser.reload();
    }

    /**
     * Form commands are checked before list selections. A command on a form that none of these
     * branches handles is ignored by the instanceof List check.
     */
    public final void commandAction(Command command, Displayable d) {
        if(command==okCommand){refresh();return;}
        // Resets all four traffic counters shared with DownloadController and BrowserState, then
        // rebuilds the traffic form with the zeroed figures.
        if(command==resetCommand){DownloadController.trafficIn=0;DownloadController.trafficOut=0;BrowserState.trafficIn=0;BrowserState.trafficOut=0;System.gc();showTrafficInfo();return;}
        if(command==yesCommand) {
            switch(this.confirmAction) {
                case 3:
                    clearCache();
                    break;
                case 7:
                    this.bookmarkManager.importSelected();
                    this.bookmarkManager=null;
                    System.gc();
                    break;
            }
            // Clearing the action stops a later yes from running it again.
            this.confirmAction=0;
            show(this.returnScreen);
            return;
        }
        // Dropping bookmarkManager discards any import that was waiting for confirmation.
        if(command==noCommand) {show(this.returnScreen);this.bookmarkManager=null;return;}
        // The form object tells which settings form is being saved. Its values are copied into
        // fields and the matching timer is restarted, then both settings are stored together.
        if(command==saveCommand&&d instanceof Form) {
            Form form=(Form)d;
            if(form.equals(this.autoUpdateForm)) {
                this.updatePeriod=this.periodGauge.getValue();
                this.autoUpdateEnabled=this.modeChoice.isSelected(0);
                setAutoUpdate(this.autoUpdateEnabled);
            } else if(form.equals(this.backlightForm)) {
                this.backlightTime=this.backlightGauge.getValue();
                this.backlightEnabled=this.backlightChoice.isSelected(0);
                setBacklightTimer(this.backlightEnabled);
            }
            saveSettings();
            show(this.returnScreen);
            return;
        }
        // Reloads the stored record. Gauge changes were never copied to the fields, so the form's
        // edits are simply dropped.
        if(command==cancelCommand&&d instanceof Form) {
            Form form=(Form)d;
            if(form.equals(this.autoUpdateForm)||form.equals(this.backlightForm)) {
                loadSettings();
                show(this.returnScreen);
            }
            return;
        }
        if(!(d instanceof List)) return;
        // With mode 8 on default screen mode 1, this list event only resets BrowserCanvas.mode and does
        // nothing else.
        if(BrowserCanvas.mode==8&&BrowserState.defaultScreenMode==1){BrowserCanvas.mode=0;return;}
        List list=(List)d;
        // Matching by text is needed because entries appear or not depending on screenMode and
        // networkMode.
        String s=list.getString(list.getSelectedIndex());
        // Both the back command and the "Назад" entry fall through to the level change below.
        if(!s.equals("Назад")&&command!=backCommand) {
            if(s.equals("Меню ссылки")){this.menuLevel=1;refresh();return;}
            if(s.equals("Меню страницы")){this.menuLevel=2;refresh();return;}
            if(s.equals("Утилиты")){this.menuLevel=3;refresh();return;}
            // Passing null to Display.setCurrent asks MIDP to move the application to the
            // background, and the page loader is locked.
            if(s.equals("Фоновый режим")){show(null);this.app.pageLoader.lock(true);return;}
            if(s.equals("Подсветка")){showBacklightForm(list);return;}
            // parentScreen tells the downloader which list to return to. Any exception from
            // starting the download is ignored and the list stays shown.
            if(s.equals("Загрузить в телефон")){try{ this.downloadController.parentScreen=list; this.downloadController.startLoad();} catch(Exception e){} return;}
            if(s.equals("Открыть внешним браузером")){try{ this.downloadController.openInBrowser();} catch(Exception e){} return;}
            if(s.equals("Автообновление страницы")){showAutoUpdateForm(list);return;}
            if(s.equals("Файловый менеджер")){openFileBrowser(2,list);return;}
            if(s.equals("Траффик и память")){showTrafficInfo();return;}
            // Setting confirmAction after the form is shown still works, because it is read only
            // when yes arrives.
            if(s.equals("Очистить кэш")){showClearConfirm("кэшированные страницы?",list);this.confirmAction=3;return;}
            return;
        }
        // Backing out of the main menu sets level -1, so refresh shows autoUpdateScreen. Backing
        // out of a submenu returns to the main menu.
        switch(this.menuLevel) {
            case 0:this.menuLevel=-1;break;
            case 1:case 2:case 3:this.menuLevel=0;break;
        }
        refresh();
    }

    // record layout: update period, backlight time, backlight flag, settings flag
    private void loadSettings() {
        // Reads only the first record, in the order saveSettings wrote it. Any error leaves the
        // remaining fields as they were. A record holding only two ints sets the period and time,
        // then stops at readBoolean with an IOException.
        String recordStoreName="modsset";
        RecordStore rs=null;
        try
        {
            // With create set to false, a missing store throws RecordStoreNotFoundException, which
            // the RecordStoreException handler catches.
            if((rs=RecordStore.openRecordStore(recordStoreName, false))==null) return;
            RecordEnumeration renum=rs.enumerateRecords(null, null, false);
            if(renum.hasNextElement()) {
                byte[] data=renum.nextRecord();
                ByteArrayInputStream bis=new ByteArrayInputStream(data);
                DataInputStream dis=new DataInputStream(bis);
                this.updatePeriod=dis.readInt();
                this.backlightTime=dis.readInt();
                this.backlightEnabled=dis.readBoolean();
                settingsFlag=dis.readBoolean();
            }
        }
        catch(IOException e) {}catch(RuntimeException e) {}catch(RecordStoreException e) {}
        finally {
            if(rs!=null) try {rs.closeRecordStore();} catch(Exception e){}
        }
    }

    /**
     * The store is deleted and created again so it holds exactly one record, the first one
     * loadSettings reads. That record is 10 bytes: two ints and two booleans.
     */
    public final void saveSettings() {
        String recordName="modsset";
        RecordStore rs=null;
        try
        {
            RecordStore.deleteRecordStore(recordName);
        }
        catch(RecordStoreNotFoundException e){}catch(RecordStoreException e){}
        try
        {
            if((rs=RecordStore.openRecordStore(recordName, true))==null) return;
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(bos);
            dos.writeInt(this.updatePeriod);
            dos.writeInt(this.backlightTime);
            dos.writeBoolean(this.backlightEnabled);
            dos.writeBoolean(settingsFlag);
            rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
        }
        catch(IOException e){}catch(RecordStoreException e){}
        finally{if(rs!=null) try{rs.closeRecordStore();}catch(Exception e){}}
    }
}
