/*
 * Maps characters to class numbers in a hashtable filled by addCharClass calls, then turns a
 * CharacterIterator's whole text into an array of those numbers.
 */
package java.text;

import java.util.Hashtable;

final class CharacterClassifier {

    private Hashtable break_class_hash = new Hashtable();

    /**
     * seqs must be ascending, since seq_index only advances.
     */
    public void addCharClass(char char_list[], int class_number, int seqs[]) {
	int length = char_list.length;
	Integer temp_int = new Integer(class_number);
	if (seqs == null)
	    for (int i = 0; i < length; i++)
		break_class_hash.put(new Character(char_list[i]), temp_int);
	else {
	    int seq_index = 0;
	    int seq_length = seqs.length;
	    for (int i = 0; i < length; i++) {
		if (seq_index < seq_length && seqs[seq_index] == i) {
		    // The range stops before char_list[i+1], but that char is added singly on the next
		    // pass, so the range ends up inclusive.
		    for (char k = char_list[i]; k < char_list[i + 1]; k++)
			break_class_hash.put(new Character(k), temp_int);
		    seq_index++;
		} else
		    break_class_hash.put(new Character(char_list[i]),temp_int);
	    }
	}
    }

    public int[] computeClassForm(CharacterIterator char_iter,
				  int                        others_number) {
	int begin_pos = char_iter.getBeginIndex();
	int end_pos = char_iter.getEndIndex();
	int curr_pos = char_iter.getIndex();
	// One slot more than the text length; the extra slot keeps its default 0.
	int class_form[] = new int[end_pos - begin_pos + 1];
 	int pos = 0;
	char curr_char = char_iter.first();
	while (curr_char != CharacterIterator.DONE) {
	    Integer temp_int = (Integer) break_class_hash.get(new Character(curr_char));
	    class_form[pos] = temp_int == null ? others_number : temp_int.intValue();
	    curr_char = char_iter.next();
	    pos += 1;
	}
	// Restores the caller's index after the full pass from first(); an index at or past the end is
	// restored by last() then next().
	if (curr_pos >= end_pos) {
	    char_iter.last();
	    char_iter.next();
	} else
	    char_iter.setIndex(curr_pos);
	return class_form;
    }

}
