package text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.text.BreakIterator;
import java.text.StringCharacterIterator;

import org.junit.jupiter.api.Test;

/**
 * The library's character and line break iterators on text that starts past index 0. Their break
 * tables are empty in this library, so only the steps that read no table run.
 */
class BreakIteratorTest {

    @Test
    void positionsInATextStartingPastZeroAreAbsolute() throws Exception {
        for (String name : new String[] {"java.text.CharacterBreakIterator", "java.text.LineBreakIterator"}) {
            Constructor<?> make = Class.forName(name).getDeclaredConstructor();
            make.setAccessible(true);
            BreakIterator breaks = (BreakIterator) make.newInstance();
            breaks.setText(new StringCharacterIterator("xa", 1, 2, 2));
            assertEquals(BreakIterator.DONE, breaks.next(), name);
            assertEquals(1, breaks.previous(), name);
            assertEquals(BreakIterator.DONE, breaks.previous(), name);
        }
    }
}
