/*
 * Shows the options of one group of a FormField as LCDUI list rows, rebuilding them from the model
 * and copying its selection flags.
 */
import javax.microedition.lcdui.List;

public final class ItemList extends List {

    public FormField model;

    public ItemList(String title, int listType, FormField model) {
        super(title, listType);
        this.model = model;
    }

    public final void refreshItems() {
        if (model == null || model.items == null) {
            return;
        }
        // Rows are deleted from the last index down, and null options are skipped, so a row's
        // index can differ from its option's index in the model.
        for (int i = size() - 1; i >= 0; i--) {
            delete(i);
        }
        int itemCount = model.selections[model.group].length;
        for (int i = 0; i < itemCount; i++) {
            String item = model.items[model.group][i];
            if (item != null) {
                int index = append(item, null);
                if (model.multiSelect || model.selections[model.group][i]) {
                    setSelectedIndex(index, model.selections[model.group][i]);
                }
            }
        }
        if (!model.multiSelect && model.limit > 50) {
            append(Messages.get(170) + "...", null);
        }
    }
}
