/*
 * Groups public image, index, flag and tile arrays with two int counters; construction assigns
 * none of them, so the arrays start null and the counters zero.
 */
import javax.microedition.lcdui.Image;

public final class TileSet
{
    public Image[] images;
    public int[] indices;
    public boolean[] flags;
    public Object[] tiles;
    public int count;
    public int size;
    
    private TileSet()
    {
    }
    
    public TileSet(final BrowserState configStore)
    {
        this();
    }
}
