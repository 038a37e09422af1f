/*
 * Moves bookmarks between the in-memory Common.bookmarks vector, Netscape-style bookmark.htm files
 * and the links of the shown page; each bookmark is an Object[4] of url String, title String, icon
 * bytes and a fav Byte. Import reads a file through readFile, turns its characters into records
 * with parseBookmarks and hands them to mergeLinks, which extends or replaces Common.bookmarks and
 * calls Common.saveBookmarks. Export builds page lines and icon arrays with encodeBookmarks, and
 * saveBookmarks writes them through writeData. Link import takes two calls: showLinkList fills
 * links and linkList, and importSelected later reads both by the same index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Управление закладками
 */
public final class BookmarkManager {

    private final MainMenuController owner; // управляющий основной формой

    /**
     * Status line shared by the wait forms; saveBookmarks, showLinkList and importBookmarks each
     * create a new one before anything calls setText on it, and writeData depends on that.
     */
    private StringItem statusItem;

    /** Список ссылок (для импорта) */
    Vector links = null;
    
    /** Юзер-интерфейсный объект для списка ссылок */
    List linkList;

    public BookmarkManager(MainMenuController controller) {
        owner = controller;
    }

    /** Получает массив символов, и возвращает Vector c закладками */
    public final Vector parseBookmarks(char[] bookmarkData) {
        // Null or empty input gives null rather than an empty vector, which mergeLinks treats as
        // nothing to import.
        if (bookmarkData == null || bookmarkData.length == 0) {
            return null;
        }
        // Records are built one line at a time in temp; a record is only added when a newline is
        // reached, so the file's last line is kept only if a newline follows it.
        Vector bookmarks = new Vector();
        int len = bookmarkData.length; 
        String tempUrl = "", tempTitle = "", tempIcon = "";
        char c;
        Object temp[] = new Object[4]; // 0-url,1-title,2-icon,3-fav
        temp[0] = tempUrl;
        temp[1] = tempTitle;
        temp[2] = null;
        temp[3] = new Byte((byte)0);
        int pos = 0;
        do {
            switch (c = bookmarkData[pos]) {
                case '\n': // a line without href or text is skipped, and nothing of it is kept
                    // The same temp array was already filled in place by the tag cases, so it is
                    // added as is and a fresh array is started for the next line.
                    if (!tempUrl.equals("") && !tempTitle.equals(""))
                        bookmarks.addElement(temp);
                    tempUrl = "";
                    tempTitle = "";
                    tempIcon = "";
                    temp = new Object[4];
                    temp[0] = tempUrl;
                    temp[1] = tempTitle;
                    temp[2] = null;
                    temp[3] = new Byte((byte)0);
                    break;
                case '<':
                    switch(bookmarkData[pos + 1]) {
                        case 'a':
                        case 'A':
                            if (bookmarkData[pos + 2] == ' ') { // word separation
                                if (bookmarkData[pos + 3] == '\n') break; // omit empty links
                                while (bookmarkData[pos] != '"' && bookmarkData[pos] != '\n') pos++;
                                pos++;
                                while (bookmarkData[pos] != '"' && bookmarkData[pos] != '\n') { // read href
                                    tempUrl += bookmarkData[pos];
                                    pos++;
                                }
                                temp[0] = tempUrl;
                                while (bookmarkData[pos] != '>') pos++;
                                pos++;
                                while (bookmarkData[pos] != '<') {
                                    tempTitle += bookmarkData[pos];
                                    pos++;
                                }
                                temp[1] = tempTitle;
                            }
                            break;
                        case 'i':
                        case 'I':
                            if ((bookmarkData[pos+2]=='m'||bookmarkData[pos+2]=='M')&&(bookmarkData[pos+3]=='g'||bookmarkData[pos+3]=='G')) {
                                // Stops at the first position where any one of these character
                                // checks matches; the quote scan below then finds the value.
                                while (bookmarkData[pos] != 's' && bookmarkData[pos + 1] != 'r' && bookmarkData[pos + 2] != 'c'
                                        && bookmarkData[pos] != 'S' && bookmarkData[pos + 1] != 'R' && bookmarkData[pos + 2] != 'C'
                                        && bookmarkData[pos + 3] != '\n') pos++;
                                while (bookmarkData[pos] != '"' && bookmarkData[pos] != '\n') pos++;
                                pos++;
                                // The src value is read up to its closing quote and loaded at once
                                // through getIcon, so temp[2] holds file bytes or null, not the
                                // path.
                                while (bookmarkData[pos] != '"' && bookmarkData[pos] != '\n') { // read src
                                    tempIcon += bookmarkData[pos];
                                    pos++;
                                }
                                temp[2] = getIcon(tempIcon);
                            }
                            break;
                        case 'p':
                        case 'P':
                            if ((bookmarkData[pos+2]=='a'||bookmarkData[pos+2]=='A')&&(bookmarkData[pos+3]=='r'||bookmarkData[pos+3]=='R')) {
                                // For the form encodeBookmarks writes, <PARAM NAME="fav"
                                // VALUE="1">, skipping 15 characters lands on the v of fav, the
                                // loop below ends at once, pos += 4 passes fav and its quote, the
                                // quote scan finds the quote after VALUE= and pos++ reaches the 1.
                                pos += 15; // advance to value
                                while (bookmarkData[pos] != 'v' && bookmarkData[pos + 1] != 'a' && bookmarkData[pos + 2] != 'l'
                                        && bookmarkData[pos] != 'V' && bookmarkData[pos + 1] != 'A' && bookmarkData[pos + 2] != 'L'
                                        && bookmarkData[pos + 3] != '\n') pos++;
                                pos += 4;
                                while (bookmarkData[pos] != '"' && bookmarkData[pos] != '\n') pos++;
                                pos++;
                                try {
                                    // Only one character is parsed, so the stored value is a digit
                                    // from 0 to 9; any other character raises
                                    // NumberFormatException.
                                    temp[3] = new Byte((byte)Integer.parseInt(String.valueOf(bookmarkData[pos]))); // read pref
                                } catch (NumberFormatException e) { // invalid value, use 0
                                    temp[3] = new Byte((byte)0);
                                }
                            }
                            break;
                    }
            }
        } while (++pos < len);
        return bookmarks;
    }

    /** Extracts links from the loaded page data into a Vector */
    public final Vector loadLinks() {
        Vector newBookmarks = new Vector(); 
        // Scans the raw bytes of the currently shown page, not a file, and returns a vector that
        // is empty when no link record is found.
        byte[] data = owner.app.shownRequest.page.data;
        int len = data.length, pos = 0;
        Object temp[];
        byte tempByte;
        do {
            tempByte = data[pos];
            // A fresh record is made for every byte, but only the 'L' case ever adds one to the
            // result.
            temp = new Object[4]; // 0-url,1-title,2-icon,3-fav
            temp[0] = "";
            temp[1] = "";
            temp[2] = null;
            temp[3] = new Byte((byte)0);
            switch (tempByte) {
                case 'L':
                    // The link text starts at pos + 3, after the tag and a two-byte length, so
                    // this requires its second byte to be '/', the same form as the "0/" and "1/"
                    // prefixes that encodeBookmarks strips.
                    if (data[pos+4] != '/') break;
                    pos++;
                    short strLen = Common.readShort(data, pos);
                    pos += 2;
                    // decodeChars returns how many chars it produced, and only that many are used
                    // to make the String.
                    char[] tempChars = new char[strLen];
                    temp[0] = new String(tempChars, 0, Common.decodeChars(data, pos, strLen, tempChars, 0)).substring(2); // skip the two leading characters
                    pos += strLen;
                    // read title
                    if (data[pos] == 'Y' && data[pos+2] == 'T') {
                        pos += 3;
                        strLen = Common.readShort(data, pos);
                        pos += 2;
                        tempChars = new char[strLen];
                        temp[1] = new String(tempChars, 0, Common.decodeChars(data, pos, strLen, tempChars, 0));
                        pos += strLen;
                        newBookmarks.addElement(temp);
                    }
                    else if (data[pos] != 'T' && data[pos+6] == 'T') {
                        pos += 7; // advance to title
                        strLen = Common.readShort(data, pos);
                        pos += 2;
                        tempChars = new char[strLen];
                        temp[1] = new String(tempChars, 0, Common.decodeChars(data, pos, strLen, tempChars, 0));
                        pos += strLen;
                        newBookmarks.addElement(temp);
                    }
                    else if (data[pos] == 'T') {
                        pos += 1;
                        strLen = Common.readShort(data, pos);
                        pos += 2;
                        tempChars = new char[strLen];
                        temp[1] = new String(tempChars, 0, Common.decodeChars(data, pos, strLen, tempChars, 0));
                        pos += strLen;
                        newBookmarks.addElement(temp);
                    }
                    pos--; // the loop steps onto the tag after the link
                    break; // END CASE 'L'
            }
        } while (++pos < len);
        return newBookmarks;
    }

    /** Reads the icon file into a byte array */
    private byte[] getIcon(String address) {
        return readIcon(address);
    }

    /** Builds the bookmark page lines and icons; the page lines are the last element */
    public final Vector encodeBookmarks(Vector bookmarks) {
        // Gives null for no bookmarks, so saveBookmarks returns to the file browser without
        // writing.
        if (bookmarks == null || bookmarks.isEmpty()) return null;
        int count = bookmarks.size();
        Vector images = new Vector();
        // One line per bookmark plus the header in bm[0] and the closing </DL> in the last slot.
        String[] bm = new String[count+2];
        // A bookmark without icon bytes gets the default icon, so every bookmark has an icon to
        // save.
        byte[] defaultImg = Common.defaultIcon();
        bm[0] = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n";
        bm[bm.length-1] = "</DL>";
        try {
            Object temp[];
            String url, title;
            Byte pref;
            byte[] bytes;
            for (int i = 0; i < count; i++) {
                temp = (Object [])bookmarks.elementAt(i);
                // Only a leading "0/" or "1/" is removed; other urls are written unchanged.
                if ((url = (String)temp[0]).startsWith("0/") || url.startsWith("1/")) url = url.substring(2);
                title = (String)temp[1];
                bytes = (byte [])temp[2];
                if (bytes == null || bytes.length == 0)
                    bytes = defaultImg;
                pref = (Byte)temp[3];
                images.addElement(bytes);
                // The icon name is the 1-based index, matching the order of images: the second
                // bookmark (i = 1) refers to 2.png, and saveBookmarks writes images element 1 as
                // 2.png.
                bm[i+1] = "<DT><img src=\"" + (i+1) + ".png\" alt=\"\" width=\"12\" height=\"12\" />" + "<A HREF=\"" + url + "\" a>" + title + "</A>"
                        + "<PARAM NAME=\"fav\" VALUE=\"" + pref + "\">"
                    + "\n";
            }
            // The String[] of page lines goes last, after all the icon arrays, which is the layout
            // saveBookmarks depends on.
            images.addElement(bm);
        } catch (Exception e) {};
        return images;
    }

    /** Save bookmarks to disk */
    public final void saveBookmarks() {
        Form waitForm = new Form("ждем...");
        statusItem = new StringItem("Состояние","Обработка закладок");
        waitForm.append(statusItem);
        owner.show(waitForm);
        // The wait form and statusItem are set up first because writeData updates statusItem as it
        // goes.
        Vector parsedData = encodeBookmarks(Common.bookmarks); // last obj is the bookmark page, rest - the bitmaps
        if (parsedData == null || parsedData.isEmpty()) {
            owner.show(owner.fileBrowser.returnScreen);
            return;
        }
        statusItem.setText("Сохранение закладок");
        // Icons are written only after bookmark.htm was written successfully; the results of the
        // icon writes are not checked.
        if (writeData(parsedData.elementAt(parsedData.size()-1), "/" + FileBrowser.currentPath + "bookmark.htm", 1)) {
            for (int i = 0; i < parsedData.size()-1; i++) { // all bitmaps
                statusItem.setText("Сохранение иконок " + Integer.toString(i+1) + "/" + Integer.toString(parsedData.size()-1));
                writeData(parsedData.elementAt(i), "/" + FileBrowser.currentPath + (i+1) + ".png", 2);
            }
            owner.fileBrowser.showDirectory(); // on the worker thread, where reload() would not start another
        } else { // fail
            owner.show(owner.fileBrowser.returnScreen);
        }
        System.gc();
    }

    private boolean writeData (Object data, String file, int mode) {
        System.gc();
        // The target path goes into the file browser's shared fileSystem object, which the
        // following open call uses.
        owner.fileBrowser.fileSystem.setPath(file);
        if (mode == 1) { // text
            String[] sData = ((String[])data);
            int bmcount = sData.length;
            byte[] tempB, outputArray;
            int size, j;
            OutputStream out;
            if ((out = owner.fileBrowser.fileSystem.openOutputStream()) == null) return false;
            try {
                for (int i = 0; i < bmcount; i++) {
                    statusItem.setText("Сохранение закладок " + ((i != 0 && i != bmcount-1)? (Integer.toString(i) + "/" + (bmcount-2)) : "" ));
                    // The buffer allows three bytes per character, and the size returned by
                    // encodeChars sets the output length.
                    tempB = new byte[sData[i].toCharArray().length * 3];
                    outputArray = new byte[size = Common.encodeChars(sData[i].toCharArray(), 0, sData[i].toCharArray().length, tempB, 0)];
                    j = 0;
                    // copy only the non-zero bytes of the encoded line
                    for (int jj = 0; jj < tempB.length; jj++) if (tempB[jj] != 0) outputArray[j++] = tempB[jj];
                    out.write(outputArray);
                    out.flush();
                }
            } catch (Exception e) {
                // Any write failure returns false, while the finally block still closes the
                // stream.
                return false;
            } finally {
                owner.fileBrowser.fileSystem.closeOutput(out);
            }
        } else { // binary icon
            byte[] b = (byte[])data;
            int len = b.length;
            // An empty icon array writes no file and still counts as success.
            if (len > 0) {
                OutputStream out;
                if ((out = owner.fileBrowser.fileSystem.openOutputStream()) == null) return false;
                try {
                    out.write(b);
                } catch (Exception e) {
                    return false;
                } finally {
                    owner.fileBrowser.fileSystem.closeOutput(out);
                }
            }
        }
        return true;
    }
    
    
    /** Shows the list of links found on the page */
    public final void showLinkList() {
        Form waitForm = new Form("ждем...");
        statusItem = new StringItem("Состояние","Обработка ссылок");
        waitForm.append(statusItem);
        owner.show(waitForm);
        // loadLinks reads the shown page, so a page must be loaded before this is called.
        links = loadLinks();
        if (links == null || links.isEmpty()) {
            // With no links the wait form is left by handing noCommand and returnScreen to the
            // owner's command handler.
            owner.commandAction(MainMenuController.noCommand, owner.returnScreen);
            return;
        }
        linkList = new List("",List.MULTIPLE);
        String url, title; Object[] temp;
        for (int i = 0; i < links.size(); i++) {
            temp = (Object[])links.elementAt(i);
            url = (String)temp[0];
            title = (String)temp[1];
            // Each entry's index matches the same index in links, which importSelected relies on.
            linkList.append(title + " " + url, null);
        }
        linkList.setTitle("Список ссылок: " + linkList.size());
        linkList.addCommand(MainMenuController.yesCommand);
        linkList.addCommand(MainMenuController.noCommand);
        // The owner receives the yes and no commands of this list.
        linkList.setCommandListener(owner);
        owner.confirmAction = 7;
        owner.show(linkList);
    }

    /** Imports the selected links and opens the bookmarks page */
    public final void importSelected() {
        Vector v = new Vector();
        // linkList and links come from the latest showLinkList call and must still match index for
        // index.
        int count = linkList.size();
        for (int i = 0; i < count; i++) 
            if (linkList.isSelected(i)) v.addElement(links.elementAt(i));
        // Selected links are appended to the stored bookmarks; with nothing selected mergeLinks
        // changes nothing, but the bookmarks page still opens.
        mergeLinks(v,true);
        owner.app.openUrl("opera:bookmarks");
    }

    /** Imports bookmarks from the given .htm file in the current folder */
    public final void importBookmarks(String filelink) {
        // The extension check ignores case, so BOOK.HTM is accepted; any other file returns
        // without showing anything.
        if (!filelink.toLowerCase().endsWith(".htm")) {
            return;
        }
        Form waitForm = new Form("ждем...");
        statusItem = new StringItem("Состояние","Чтение закладок");
        waitForm.append(statusItem);
        owner.show(waitForm);
        // Yields so other threads can run before the long read and parse.
        Thread.yield();
        // A missing or unreadable file gives null, parseBookmarks then gives null, and mergeLinks
        // leaves the stored bookmarks unchanged.
        char[] bookmarkData = (char [])readFile("/" + FileBrowser.currentPath + filelink, 1);
        statusItem.setText("Обработка закладок");
        Thread.yield();
        Vector importBookmarks = parseBookmarks(bookmarkData);
        statusItem.setText("Обновление закладок");
        // With merge false the parsed bookmarks replace the whole stored list rather than adding
        // to it.
        mergeLinks(importBookmarks,false);
        owner.app.openUrl("opera:bookmarks");
    }

    /** Reads an icon file from the current folder */
    public final byte[] readIcon (String link) {
        // Needs at least five characters, as in a.png, and no parent-folder segment; the path is
        // always taken from the current folder.
        if (link != null && link.length() >= 5 && isInCurrentFolder(link)) return (byte [])readFile("/" + FileBrowser.currentPath + link, 2);
        return null;
    }

    /** Checks that a relative link has no ".." segment leading out of the current folder */
    private static boolean isInCurrentFolder(String link) {
        int len = link.length();
        int start = 0;
        // Running to i == len treats the end of the string as a separator, so a final segment is
        // checked too: a/.. and ../x.png are rejected, while ..png passes because its segment is
        // five characters long.
        for (int i = 0; i <= len; i++) {
            if (i == len || link.charAt(i) == '/' || link.charAt(i) == '\\') {
                if (i - start == 2 && link.charAt(start) == '.' && link.charAt(start + 1) == '.') return false;
                start = i + 1;
            }
        }
        return true;
    }

    /** Reads a file as chars (mode 1) or as bytes */
    private Object readFile(String file, int mode) {
        // Paths shorter than four characters are refused before the shared fileSystem is touched.
        if (file == null || file.length() < 4) return null;
        System.gc();
        owner.fileBrowser.fileSystem.setPath(file);
        if (!owner.fileBrowser.fileSystem.exists()) return null;
        InputStream in;
        int len;
        if ((in = owner.fileBrowser.fileSystem.openInputStream()) == null) return null;
        // The whole file is read into one array of this size.
        len = (int)owner.fileBrowser.fileSystem.getFileSize();
        if (mode == 1) { // bm
            char[] charArray = new char[len];
            byte[] longdata = new byte[len];
            try {
                new DataInputStream(in).readFully(longdata); // a single read may give only a part
                Common.decodeChars(longdata, 0, longdata.length, charArray, 0);
            } catch (Exception e) {
                charArray = null; // nothing is imported from a file that could not be read
            } finally {
                owner.fileBrowser.fileSystem.closeInput(in);
            }
            return charArray;
        } else { // img
            byte[] iconData = new byte[len];
            try {
                new DataInputStream(in).readFully(iconData);
                return iconData;
            } catch (IOException e) {
            } finally {
                owner.fileBrowser.fileSystem.closeInput(in);
            }
        }
        // Reached after an IOException while reading an icon, giving null, which encodeBookmarks
        // later replaces with the default icon.
        return null;
    }

    /** Appends to or replaces the stored bookmarks and saves them */
    public final void mergeLinks(Vector v, boolean merge) {
        // Null or empty input leaves the stored bookmarks unchanged and does not save them.
        if (v == null || v.isEmpty()) return;
        if (Common.bookmarks == null) Common.bookmarks = new Vector();
        if (merge) {
            int count = v.size();
            for (int i = 0; i < count; i++) Common.bookmarks.addElement(v.elementAt(i));
        } else {
            // The given vector itself becomes the stored list.
            Common.bookmarks = v;
        }
        Common.saveBookmarks();
    }
}
