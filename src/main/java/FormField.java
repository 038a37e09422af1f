/**
 * One form field of a page: a text input, a hidden value, a select or a submit button.
 */
public final class FormField {
   /** option labels, in groups of 50 */
   public String[][] items;
   /** option values, in the groups of items */
   public String[][] values;
   /**
    * This matches items group by group, one flag for each option.
    */
   public boolean[][] selections;
   /** the group shown */
   public int group;
   public boolean multiSelect;
   /** number of options */
   public int limit;
   /** the tag of the field: 'x' text, 'h' hidden, 's' select, 'u' submit */
   public char type;
   public String name;
   /** text of a text field or hidden value, label of a submit */
   public String value;
   /** action of the field's form */
   public String action;

   public FormField(char type, String name, String value, String action) {
      this.type = type;
      this.name = name;
      this.value = value;
      this.action = action;
   }

   /** Makes room for the options of a select, 50 a group. */
   public final void setOptions(int count, boolean multiple) {
      limit = count;
      multiSelect = multiple;
      // There is always at least one group, even for zero options. 120 options give groups of 50,
      // 50 and 20.
      int groups = Math.max(1, (count + 49) / 50);
      items = new String[groups][];
      values = new String[groups][];
      selections = new boolean[groups][];
      for(int g = 0; g < groups; g++) {
         int n = Math.min(50, count - g * 50);
         items[g] = new String[n];
         values[g] = new String[n];
         selections[g] = new boolean[n];
      }
   }
}
