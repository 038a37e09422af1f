// Plain stand-in for the page server that turns web pages into the browser's tag stream, for local runs and tests.
// Request: GET /<absolute target URL>; answer: the tag stream (version 6) or 502 if the target can't be fetched.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;

public class PageServer {
   static final String BLOCK = " br p div h1 h2 h3 h4 h5 h6 li tr hr ";
   static final String FIELD = "  text search email number tel password "; // "  " matches a missing type
   static final String SUBMIT = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
   final String h; final int n; final URL base;
   final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   final DataOutputStream out = new DataOutputStream(bytes);
   final StringBuilder run = new StringBuilder();
   int count; char last = '\n'; boolean head;
   String title = "", href, raw;
   StringBuilder link;
   List<Object[]> opts;
   Map<String, String> at, sel;

   public static void main(String[] args) throws IOException {
      HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
      System.out.println("PageServer listening on " + s.getAddress().getPort());
   }

   public static HttpServer start(int port) throws IOException {
      HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      s.createContext("/", PageServer::handle);
      s.start();
      return s;
   }

   static void handle(HttpExchange ex) throws IOException {
      byte[] body; int code = 200;
      try {
         HttpURLConnection c = (HttpURLConnection) new URL(ex.getRequestURI().toString().substring(1)).openConnection();
         InputStream in = c.getInputStream(); // throws for HTTP >= 400
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         byte[] buf = new byte[8192];
         for (int r; (r = in.read(buf)) > 0; ) b.write(buf, 0, r);
         String ct = String.valueOf(c.getContentType()).toLowerCase();
         int k = ct.indexOf("charset=");
         String cs = k < 0 ? "UTF-8" : ct.substring(k + 8).split("[;\\s]")[0].replace("\"", "");
         body = new PageServer(new String(b.toByteArray(), cs), c.getURL()).convert();
      } catch (Exception e) { code = 502; body = ("Bad gateway: " + e).getBytes("UTF-8"); }
      ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/octet-stream" : "text/plain; charset=utf-8");
      ex.sendResponseHeaders(code, body.length);
      ex.getResponseBody().write(body);
      ex.close();
   }

   PageServer(String html, URL base) { h = html; n = html.length(); this.base = base; }

   byte[] convert() throws IOException {
      for (int i = 0; i < n; ) {
         int lt = h.indexOf('<', i);
         if (lt < 0) lt = n;
         text(dec(h.substring(i, lt)));
         if (lt == n) break;
         char c = lt + 1 < n ? h.charAt(lt + 1) : ' ';
         if (c == '!' || c == '?') {
            String e = h.startsWith("<!--", lt) ? "-->" : ">";
            int k = h.indexOf(e, lt + 2);
            i = k < 0 ? n : k + e.length();
         } else if (c == '/' || Character.isLetter(c)) i = tag(lt + 1);
         else { text("<"); i = lt + 1; }
      }
      endSelect(); flush(); put('Q');
      ByteArrayOutputStream r = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(r);
      d.writeByte(6); // version, then the header ResponseParser.readHeader reads:
      d.writeInt(bytes.size());
      d.write(new byte[22]); // ushort width, -, height, depth, -; int 0; ushort left, top, right, -
      d.writeShort(count); d.writeShort(0); d.writeByte(0); d.writeUTF(title); // count, extra, kind, title
      bytes.writeTo(d);
      return r.toByteArray();
   }

   int tag(int j) throws IOException {
      boolean close = h.charAt(j) == '/';
      if (close) j++;
      int s = j;
      while (j < n && Character.isLetterOrDigit(h.charAt(j))) j++;
      String name = h.substring(s, j).toLowerCase();
      at = new HashMap<>();
      while (j < n && h.charAt(j) != '>') {
         if (ws(j) || h.charAt(j) == '/') { j++; continue; }
         s = j;
         while (j < n && !ws(j) && h.charAt(j) != '=' && h.charAt(j) != '>') j++;
         String k = h.substring(s, j).toLowerCase(), v = "";
         while (ws(j)) j++;
         if (j < n && h.charAt(j) == '=') {
            for (j++; ws(j); ) j++;
            char q = j < n ? h.charAt(j) : ' ';
            if (q == '"' || q == '\'') {
               j = h.indexOf(q, s = j + 1);
               v = h.substring(s, j < 0 ? (j = n) : j++);
            } else {
               for (s = j; j < n && !ws(j) && h.charAt(j) != '>'; ) j++;
               v = h.substring(s, j);
            }
         }
         at.putIfAbsent(k, dec(v));
      }
      int i = j + 1;
      if (BLOCK.contains(" " + name + " ")) nl();
      switch (close ? "/" + name : name) {
      case "head": head = true; break;
      case "/head": case "body": head = false; break;
      case "script": case "style": i = raw(name, i); break;
      case "title":
         i = raw(name, i);
         if (title.isEmpty()) title = clean(dec(raw));
         break;
      case "a":
         flush();
         href = abs(at.get("href"));
         if (href != null) link = new StringBuilder();
         break;
      case "/a": endLink(); break;
      case "form":
         flush();
         String action = abs(at.get("action"));
         put('F');
         out.writeUTF(action == null ? base.toString() : action); out.writeByte(0); out.writeUTF(a("name"));
         break;
      case "/form": nl(); break;
      case "input":
         String type = a("type").toLowerCase();
         if (FIELD.contains(" " + type + " ")) field('x', a("name"), a("value"));
         else if (type.equals("hidden")) field('h', a("name"), a("value"));
         else if (type.equals("submit")) field('u', a("name"), a("value").isEmpty() ? SUBMIT : a("value"));
         break;
      case "button":
         i = raw(name, i);
         String label = clean(dec(raw.replaceAll("<[^>]*>", " ")));
         if (label.isEmpty()) label = a("value").isEmpty() ? SUBMIT : a("value");
         if (a("type").isEmpty() || a("type").equalsIgnoreCase("submit")) field('u', a("name"), label);
         break;
      case "select":
         endSelect(); flush();
         sel = at; opts = new ArrayList<>();
         break;
      case "option":
         if (opts != null) opts.add(new Object[] {at.get("value"), new StringBuilder(), at.containsKey("selected")});
         break;
      case "/select": endSelect(); break;
      }
      return i;
   }

   boolean ws(int j) { return j < n && Character.isWhitespace(h.charAt(j)); }

   String a(String k) { return at.getOrDefault(k, ""); }

   String abs(String u) { // null for no href/action or a scheme like javascript:
      try { return new URL(base, u).toString(); } catch (Exception e) { return null; }
   }

   int raw(String name, int i) {
      int e = i;
      while (e < n && !h.regionMatches(true, e, "</" + name, 0, name.length() + 2)) e++;
      raw = h.substring(i, e);
      e = h.indexOf('>', e);
      return e < 0 ? n : e + 1;
   }

   void text(String s) {
      if (opts != null) {
         if (!opts.isEmpty()) ((StringBuilder) opts.get(opts.size() - 1)[1]).append(s);
      } else if (link != null) link.append(s);
      else if (!head) {
         for (char c : s.toCharArray()) {
            if (Character.isWhitespace(c)) c = ' ';
            if (c == ' ' && (last == ' ' || last == '\n')) continue;
            run.append(last = c);
         }
      }
   }

   void nl() {
      if (link != null) link.append(' ');
      else if (opts == null && last != '\n') {
         if (last == ' ' && run.length() > 0) run.setLength(run.length() - 1);
         run.append(last = '\n');
      }
   }

   void put(int t) throws IOException { out.writeByte(t); count++; }

   void str(int t, String s) throws IOException {
      byte[] b = s.getBytes("UTF-8");
      put(t); out.writeShort(b.length); out.write(b);
   }

   void texts(String s) throws IOException {
      for (int k = 0; k < s.length(); k += 500) str('T', s.substring(k, Math.min(s.length(), k + 500)));
   }

   void flush() throws IOException { endLink(); texts(run.toString()); run.setLength(0); }

   void field(int t, String k, String v) throws IOException {
      flush(); put(t); out.writeUTF(k); out.writeUTF(v);
      if (t != 'h') last = 0;
   }

   void endLink() throws IOException {
      if (link == null) return;
      String s = clean(link.toString());
      link = null; str('L', "0/" + href);
      texts(s.isEmpty() ? href : s); // link text right after the link
      last = 0;
   }

   void endSelect() throws IOException {
      if (opts == null) return;
      if (!sel.containsKey("multiple") && !opts.isEmpty() && opts.stream().noneMatch(o -> (Boolean) o[2])) opts.get(0)[2] = true; // as HTML shows and sends
      put('s'); out.writeUTF(sel.getOrDefault("name", ""));
      out.writeByte(sel.containsKey("multiple") ? 1 : 0); out.writeShort(opts.size());
      for (Object[] o : opts) {
         String t = clean(o[1].toString());
         put('o'); out.writeUTF(o[0] == null ? t : (String) o[0]); out.writeUTF(t); out.writeByte((Boolean) o[2] ? 1 : 0);
      }
      opts = null; last = 0;
   }

   static String clean(String s) { return s.replaceAll("\\s+", " ").trim(); }

   static String dec(String s) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '&') {
            String w = s.substring(i + 1, Math.min(s.length(), i + 10)), r;
            int e = w.indexOf(';');
            if (e > 0 && (r = ent(w.substring(0, e).toLowerCase())) != null) { b.append(r); i += e + 1; continue; }
         }
         b.append(c);
      }
      return b.toString();
   }

   static String ent(String k) {
      switch (k) {
      case "amp": return "&"; case "lt": return "<"; case "gt": return ">";
      case "quot": return "\""; case "apos": return "'"; case "nbsp": return "\u00a0";
      }
      if (k.matches("#\\d{1,6}")) return new String(Character.toChars(Integer.parseInt(k.substring(1))));
      if (k.matches("#x[0-9a-f]{1,5}")) return new String(Character.toChars(Integer.parseInt(k.substring(2), 16)));
      return null;
   }
}
