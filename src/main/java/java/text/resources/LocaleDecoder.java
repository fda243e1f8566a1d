/*
 * The description is kept at construction and checked only when decode is called, so a refused
 * description surfaces then, not when the decoder is made.
 */
package java.text.resources;

/**
 * Builds the contents of a locale bundle (LocaleElements_*) from its encoded description
 * and its string table. The entries are only those the description gives: an empty
 * description gives no entries. No encoding of entries is defined here, so a description
 * that is not empty is refused rather than guessed at.
 */
final class LocaleDecoder {

    private final String encoded;

    LocaleDecoder(String encoded, String stringTable) {
        this.encoded = encoded;
    }

    Object decode() {
        if (encoded.length() != 0) {
            throw new IllegalArgumentException("locale contents in an unknown encoding");
        }
        // An Object[0][] has the same two-level shape as ListResourceBundle contents.
        return new Object[0][];
    }
}
