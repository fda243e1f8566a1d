/*
 * Reads text (the joined arguments, or a two-line default), counts the words of each line and
 * pushes every word onto a Stack. It then pops the words into a DataOutputStream as a count
 * followed by UTF strings, so the bytes hold the words last-first. Reading the bytes back fills a
 * Vector that prints the words in reverse. Last, it prints the URL at which each library class
 * used finds its own .class resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.LineNumberReader;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Example: reads numbered lines, splits them into words, reverses them with a
 * Stack, round-trips the result through Data streams, and reports where each
 * library class it used was loaded from.
 */
public class WordStack {
    public static void main(String[] args) throws Exception {
        // String.join puts spaces between the arguments, so command-line text is always a single
        // line, while the default text has two.
        String text = args.length > 0 ? String.join(" ", args) : "the quick brown fox\njumps over the lazy dog";
        LineNumberReader in = new LineNumberReader(new CharArrayReader(text.toCharArray()));
        Stack<String> stack = new Stack<String>();
        String line;
        while ((line = in.readLine()) != null) {
            StringTokenizer words = new StringTokenizer(line);
            System.out.println("line " + in.getLineNumber() + ": " + words.countTokens() + " words");
            while (words.hasMoreTokens()) {
                stack.push(words.nextToken());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count goes first so that the reader knows how many readUTF calls to make.
        out.writeInt(stack.size());
        while (!stack.isEmpty()) {
            out.writeUTF(stack.pop());
        }
        DataInputStream back = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Vector<String> reversed = new Vector<String>();
        for (int n = back.readInt(); n > 0; n--) {
            reversed.addElement(back.readUTF());
        }
        System.out.println("reversed: " + reversed);
        Class<?>[] used = { LineNumberReader.class, CharArrayReader.class, StringTokenizer.class, Stack.class,
                            Vector.class, DataOutputStream.class, DataInputStream.class, ByteArrayInputStream.class };
        for (Class<?> c : used) {
            // getResource resolves a relative name against the class's package, so for
            // java.util.Stack the name "Stack.class" finds the class file itself.
            String file = c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class";
            System.out.println(c.getName() + " from " + c.getResource(file));
        }
    }
}
