/**
 * One page request of the browser: its URL, the connection it holds while it loads, the page it
 * gave and the worker that runs it.
 */
public final class PageRequest {
   public final String url;
   public final PageLoader loader;
   /**
    * This is set only while PageLoader.fetch is running. Otherwise it is null.
    */
   public Object connection;
   public Page page;

   public PageRequest(String url, PageLoader loader) {
      this.url = url;
      this.loader = loader;
   }
}
