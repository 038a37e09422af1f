/*
 * A TextBox that keeps a FormField reference. When its constraints equal PHONENUMBER, it removes
 * every character except digits, parentheses, hyphen, plus and space from the text it returns.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneTextBox extends TextBox{
    public FormField field;
    public PhoneTextBox(String title,String text,int maxSize,int constraints,FormField model){super(title,text,maxSize,constraints);field=model;}
    public final String getString() {
        String s;
        if((s=super.getString())==null||s.length()==0) return s;
        // a phone number: keep only digits and ( ) - + and spaces
        if(getConstraints()==TextField.PHONENUMBER) {
            StringBuffer stringbuffer=new StringBuffer(s);
            int i=0;
            // i advances only when a character is kept, because deleteCharAt shifts the next
            // character into slot i. For example, "+7 (12)x3" becomes "+7 (12)3".
            while(i<stringbuffer.length()) {
                char ch;
                if(!Character.isDigit(ch=stringbuffer.charAt(i))&&ch!='('&&ch!=')'&&ch!='-'&&ch!='+'&&ch!=' ') {
                    stringbuffer.deleteCharAt(i);
                    continue;
                }
                i++;
            }
            s=new String(stringbuffer);
        }
        return s;
    }
}
