package java.text;

/**
 * Holds one table of canonical decompositions for chars in the Basic Multilingual Plane. Each
 * composed char maps to at most two chars.
 */
class CanonicalTable {
    /**
     * This count is a separate literal and is not computed from con_dec_table. The compiler never
     * checks the two against each other. If the count is used to size a search over the table, it
     * must be edited by hand whenever a record is added or removed.
     */
    static final int con_dec_table_length = 1311;
    /**
     * The table is one flat string of fixed-width records, each exactly three chars long. The
     * first char is the composed char, the second is the first char of its decomposition, and the
     * third is the second char.
     */
    static final String con_dec_table =
        "\u00c0A\u0300" +   //A grave
        "\u00c1A\u0301" +   //A acute
        "\u00c2A\u0302" +   //A circumflex
        "\u00c3A\u0303" +   //A tilde
        "\u00c4A\u0308" +   //A dieresis
        "\u00c5A\u030a" +   //A ring
        "\u00c7C\u0327" +   //C cedilla
        "\u00c8E\u0300" +   //E grave
        "\u00c9E\u0301" +   //E acute
        "\u00caE\u0302" +   //E circumflex
        "\u00cbE\u0308" +   //E dieresis
        "\u00ccI\u0300" +   //I grave
        "\u00cdI\u0301" +   //I acute
        "\u00ceI\u0302" +   //I circumflex
        "\u00cfI\u0308" +   //I dieresis
        "\u00d1N\u0303" +   //N tilde
        "\u00d2O\u0300" +   //O grave
        "\u00d3O\u0301" +   //O acute
        "\u00d4O\u0302" +   //O circumflex
        "\u00d5O\u0303" +   //O tilde
        "\u00d6O\u0308" +   //O dieresis
        "\u00d9U\u0300" +   //U grave
        "\u00daU\u0301" +   //U acute
        "\u00dbU\u0302" +   //U circumflex
        "\u00dcU\u0308" +   //U dieresis
        "\u00ddY\u0301" +   //Y acute
        "\u00e0a\u0300" +   //a grave
        "\u00e1a\u0301" +   //a acute
        "\u00e2a\u0302" +   //a circumflex
        "\u00e3a\u0303" +   //a tilde
        "\u00e4a\u0308" +   //a dieresis
        "\u00e5a\u030a" +   //a ring
        "\u00e7c\u0327" +   //c cedilla
        "\u00e8e\u0300" +   //e grave
        "\u00e9e\u0301" +   //e acute
        "\u00eae\u0302" +   //e circumflex
        "\u00ebe\u0308" +   //e dieresis
        "\u00eci\u0300" +   //i grave
        "\u00edi\u0301" +   //i acute
        "\u00eei\u0302" +   //i circumflex
        "\u00efi\u0308" +   //i dieresis
        "\u00f1n\u0303" +   //n tilde
        "\u00f2o\u0300" +   //o grave
        "\u00f3o\u0301" +   //o acute
        "\u00f4o\u0302" +   //o circumflex
        "\u00f5o\u0303" +   //o tilde
        "\u00f6o\u0308" +   //o dieresis
        "\u00f9u\u0300" +   //u grave
        "\u00fau\u0301" +   //u acute
        "\u00fbu\u0302" +   //u circumflex
        "\u00fcu\u0308" +   //u dieresis
        "\u00fdy\u0301" +   //y acute
        "\u00ffy\u0308" +   //y dieresis
        "\u0100A\u0304" +   //A macron
        "\u0101a\u0304" +   //a macron
        "\u0102A\u0306" +   //A breve
        "\u0103a\u0306" +   //a breve
        "\u0104A\u0328" +   //A ogonek
        "\u0105a\u0328" +   //a ogonek
        "\u0106C\u0301" +   //C acute
        "\u0107c\u0301" +   //c acute
        "\u0108C\u0302" +   //C circumflex
        "\u0109c\u0302" +   //c circumflex
        "\u010aC\u0307" +   //C dot above
        "\u010bc\u0307" +   //c dot above
        "\u010cC\u030c" +   //C caron
        "\u010dc\u030c" +   //c caron
        "\u010eD\u030c" +   //D caron
        "\u010fd\u030c" +   //d caron
        "\u0112E\u0304" +   //E macron
        "\u0113e\u0304" +   //e macron
        "\u0114E\u0306" +   //E breve
        "\u0115e\u0306" +   //e breve
        "\u0116E\u0307" +   //E dot above
        "\u0117e\u0307" +   //e dot above
        "\u0118E\u0328" +   //E ogonek
        "\u0119e\u0328" +   //e ogonek
        "\u011aE\u030c" +   //E caron
        "\u011be\u030c" +   //e caron
        "\u011cG\u0302" +   //G circumflex
        "\u011dg\u0302" +   //g circumflex
        "\u011eG\u0306" +   //G breve
        "\u011fg\u0306" +   //g breve
        "\u0120G\u0307" +   //G dot above
        "\u0121g\u0307" +   //g dot above
        "\u0122G\u0327" +   //G cedilla
        "\u0123g\u0327" +   //g cedilla
        "\u0124H\u0302" +   //H circumflex
        "\u0125h\u0302" +   //h circumflex
        "\u0128I\u0303" +   //I tilde
        "\u0129i\u0303" +   //i tilde
        "\u012aI\u0304" +   //I macron
        "\u012bi\u0304" +   //i macron
        "\u012cI\u0306" +   //I breve
        "\u012di\u0306" +   //i breve
        "\u012eI\u0328" +   //I ogonek
        "\u012fi\u0328" +   //i ogonek
        "\u0130I\u0307" +   //I dot above
        "\u0134J\u0302" +   //J circumflex
        "\u0135j\u0302" +   //j circumflex
        "\u0136K\u0327" +   //K cedilla
        "\u0137k\u0327" +   //k cedilla
        "\u0139L\u0301" +   //L acute
        "\u013al\u0301" +   //l acute
        "\u013bL\u0327" +   //L cedilla
        "\u013cl\u0327" +   //l cedilla
        "\u013dL\u030c" +   //L caron
        "\u013el\u030c" +   //l caron
        "\u0143N\u0301" +   //N acute
        "\u0144n\u0301" +   //n acute
        "\u0145N\u0327" +   //N cedilla
        "\u0146n\u0327" +   //n cedilla
        "\u0147N\u030c" +   //N caron
        "\u0148n\u030c" +   //n caron
        "\u014cO\u0304" +   //O macron
        "\u014do\u0304" +   //o macron
        "\u014eO\u0306" +   //O breve
        "\u014fo\u0306" +   //o breve
        "\u0150O\u030b" +   //O double acute
        "\u0151o\u030b" +   //o double acute
        "\u0154R\u0301" +   //R acute
        "\u0155r\u0301" +   //r acute
        "\u0156R\u0327" +   //R cedilla
        "\u0157r\u0327" +   //r cedilla
        "\u0158R\u030c" +   //R caron
        "\u0159r\u030c" +   //r caron
        "\u015aS\u0301" +   //S acute
        "\u015bs\u0301" +   //s acute
        "\u015cS\u0302" +   //S circumflex
        "\u015ds\u0302" +   //s circumflex
        "\u015eS\u0327" +   //S cedilla
        "\u015fs\u0327" +   //s cedilla
        "\u0160S\u030c" +   //S caron
        "\u0161s\u030c" +   //s caron
        "\u0162T\u0327" +   //T cedilla
        "\u0163t\u0327" +   //t cedilla
        "\u0164T\u030c" +   //T caron
        "\u0165t\u030c" +   //t caron
        "\u0168U\u0303" +   //U tilde
        "\u0169u\u0303" +   //u tilde
        "\u016aU\u0304" +   //U macron
        "\u016bu\u0304" +   //u macron
        "\u016cU\u0306" +   //U breve
        "\u016du\u0306" +   //u breve
        "\u016eU\u030a" +   //U ring
        "\u016fu\u030a" +   //u ring
        "\u0170U\u030b" +   //U double acute
        "\u0171u\u030b" +   //u double acute
        "\u0172U\u0328" +   //U ogonek
        "\u0173u\u0328" +   //u ogonek
        "\u0174W\u0302" +   //W circumflex
        "\u0175w\u0302" +   //w circumflex
        "\u0176Y\u0302" +   //Y circumflex
        "\u0177y\u0302" +   //y circumflex
        "\u0178Y\u0308" +   //Y dieresis
        "\u0179Z\u0301" +   //Z acute
        "\u017az\u0301" +   //z acute
        "\u017bZ\u0307" +   //Z dot above
        "\u017cz\u0307" +   //z dot above
        "\u017dZ\u030c" +   //Z caron
        "\u017ez\u030c" +   //z caron
        "\u01a0O\u031b" +   //O horn
        "\u01a1o\u031b" +   //o horn
        "\u01afU\u031b" +   //U horn
        "\u01b0u\u031b" +   //u horn
        "\u01cdA\u030c" +   //A caron
        "\u01cea\u030c" +   //a caron
        "\u01cfI\u030c" +   //I caron
        "\u01d0i\u030c" +   //i caron
        "\u01d1O\u030c" +   //O caron
        "\u01d2o\u030c" +   //o caron
        "\u01d3U\u030c" +   //U caron
        "\u01d4u\u030c" +   //u caron
        "\u01d5\u00dc\u0304" + //U dieresis macron
        "\u01d6\u00fc\u0304" + //u dieresis macron
        "\u01d7\u00dc\u0301" + //U dieresis acute
        "\u01d8\u00fc\u0301" + //u dieresis acute
        "\u01d9\u00dc\u030c" + //U dieresis caron
        "\u01da\u00fc\u030c" + //u dieresis caron
        "\u01db\u00dc\u0300" + //U dieresis grave
        "\u01dc\u00fc\u0300" + //u dieresis grave
        "\u01de\u00c4\u0304" + //A dieresis macron
        "\u01df\u00e4\u0304" + //a dieresis macron
        "\u01e0\u0226\u0304" + //A dot above macron
        "\u01e1\u0227\u0304" + //a dot above macron
        "\u01e2\u00c6\u0304" + //AE macron
        "\u01e3\u00e6\u0304" + //ae macron
        "\u01e6G\u030c" +   //G caron
        "\u01e7g\u030c" +   //g caron
        "\u01e8K\u030c" +   //K caron
        "\u01e9k\u030c" +   //k caron
        "\u01eaO\u0328" +   //O ogonek
        "\u01ebo\u0328" +   //o ogonek
        "\u01ec\u01ea\u0304" + //O ogonek macron
        "\u01ed\u01eb\u0304" + //o ogonek macron
        "\u01ee\u01b7\u030c" + //EZH caron
        "\u01ef\u0292\u030c" + //ezh caron
        "\u01f0j\u030c" +   //j caron
        "\u01f4G\u0301" +   //G acute
        "\u01f5g\u0301" +   //g acute
        "\u01f8N\u0300" +   //N grave
        "\u01f9n\u0300" +   //n grave
        "\u01fa\u00c5\u0301" + //A ring acute
        "\u01fb\u00e5\u0301" + //a ring acute
        "\u01fc\u00c6\u0301" + //AE acute
        "\u01fd\u00e6\u0301" + //ae acute
        "\u01fe\u00d8\u0301" + //O slash acute
        "\u01ff\u00f8\u0301" + //o slash acute
        "\u0200A\u030f" +   //A double grave
        "\u0201a\u030f" +   //a double grave
        "\u0202A\u0311" +   //A inverted breve
        "\u0203a\u0311" +   //a inverted breve
        "\u0204E\u030f" +   //E double grave
        "\u0205e\u030f" +   //e double grave
        "\u0206E\u0311" +   //E inverted breve
        "\u0207e\u0311" +   //e inverted breve
        "\u0208I\u030f" +   //I double grave
        "\u0209i\u030f" +   //i double grave
        "\u020aI\u0311" +   //I inverted breve
        "\u020bi\u0311" +   //i inverted breve
        "\u020cO\u030f" +   //O double grave
        "\u020do\u030f" +   //o double grave
        "\u020eO\u0311" +   //O inverted breve
        "\u020fo\u0311" +   //o inverted breve
        "\u0210R\u030f" +   //R double grave
        "\u0211r\u030f" +   //r double grave
        "\u0212R\u0311" +   //R inverted breve
        "\u0213r\u0311" +   //r inverted breve
        "\u0214U\u030f" +   //U double grave
        "\u0215u\u030f" +   //u double grave
        "\u0216U\u0311" +   //U inverted breve
        "\u0217u\u0311" +   //u inverted breve
        "\u0218S\u0326" +   //S comma
        "\u0219s\u0326" +   //s comma
        "\u021aT\u0326" +   //T comma
        "\u021bt\u0326" +   //t comma
        "\u021eH\u030c" +   //H caron
        "\u021fh\u030c" +   //h caron
        "\u0226A\u0307" +   //A dot above
        "\u0227a\u0307" +   //a dot above
        "\u0228E\u0327" +   //E cedilla
        "\u0229e\u0327" +   //e cedilla
        "\u022a\u00d6\u0304" + //O dieresis macron
        "\u022b\u00f6\u0304" + //o dieresis macron
        "\u022c\u00d5\u0304" + //O tilde macron
        "\u022d\u00f5\u0304" + //o tilde macron
        "\u022eO\u0307" +   //O dot above
        "\u022fo\u0307" +   //o dot above
        "\u0230\u022e\u0304" + //O dot above macron
        "\u0231\u022f\u0304" + //o dot above macron
        "\u0232Y\u0304" +   //Y macron
        "\u0233y\u0304" +   //y macron

        // Polytonic
        "\u0340\u0300\uffff" + //Greek varia
        "\u0341\u0301\uffff" + //Greek oxia
        "\u0343\u0313\uffff" + //Greek koronis
        "\u0344\u0308\u0301" + //Greek dialytika tonos
        "\u0374\u02b9\uffff" + //Greek numeral sign (keraia)
        "\u037e;\uffff" +      //Greek question mark
        "\u0385\u00a8\u0301" + //Greek dialytika tonos
        "\u0386\u0391\u0301" + //Alpha with tonos
        "\u0387\u00b7\uffff" + //Greek ano teleia
        "\u0388\u0395\u0301" + //Epsilon with tonos
        "\u0389\u0397\u0301" + //Eta with tonos
        "\u038a\u0399\u0301" + //Iota with tonos
        "\u038c\u039f\u0301" + //Omicron with tonos
        "\u038e\u03a5\u0301" + //Upsilon with tonos
        "\u038f\u03a9\u0301" + //Omega with tonos
        "\u0390\u03ca\u0301" + //Greek small letter iota with dialytika and tonos
        "\u03aa\u0399\u0308" + //Iota with dialytika
        "\u03ab\u03a5\u0308" + //Upsilon with dialytika
        "\u03ac\u03b1\u0301" + //Alpha with tonos
        "\u03ad\u03b5\u0301" + //Epsilon with tonos
        "\u03ae\u03b7\u0301" + //Eta with tonos
        "\u03af\u03b9\u0301" + //Iota with tonos
        "\u03b0\u03cb\u0301" + //Greek small letter upsilon with dialytika and tonos
        "\u03ca\u03b9\u0308" + //Iota with dialytika
        "\u03cb\u03c5\u0308" + //Upsilon with dialytika
        "\u03cc\u03bf\u0301" + //Omicron with tonos
        "\u03cd\u03c5\u0301" + //Upsilon with tonos
        "\u03ce\u03c9\u0301" + //Omega with tonos
        "\u03d3\u03d2\u0301" + //Greek upsilon with acute and hook symbol
        "\u03d4\u03d2\u0308" + //Greek upsilon with diaeresis and hook symbol

        // Cyrillic
        "\u0400\u0415\u0300" + //Cyrillic letter Ie with grave
        "\u0401\u0415\u0308" + //Cyrillic letter Io
        "\u0403\u0413\u0301" + //Cyrillic letter Gje
        "\u0407\u0406\u0308" + //Cyrillic letter Yi
        "\u040c\u041a\u0301" + //Cyrillic letter Kje
        "\u040d\u0418\u0300" + //Cyrillic letter I with grave
        "\u040e\u0423\u0306" + //Cyrillic letter Short U (Byelorussian)
        "\u0419\u0418\u0306" + //Cyrillic letter Short I
        "\u0439\u0438\u0306" + //Cyrillic letter Short i
        "\u0450\u0435\u0300" + //Cyrillic small letter ie with grave
        "\u0451\u0435\u0308" + //Cyrillic small letter io
        "\u0453\u0433\u0301" + //Cyrillic small letter gje
        "\u0457\u0456\u0308" + //Cyrillic small letter yi (Ukrainian)
        "\u045c\u043a\u0301" + //Cyrillic small letter kje
        "\u045d\u0438\u0300" + //Cyrillic small letter i with grave
        "\u045e\u0443\u0306" + //Cyrillic small letter short u (Byelorussian)
        "\u0476\u0474\u030f" + //Cyrillic capital letter izhitsa with double grave accent
        "\u0477\u0475\u030f" + //Cyrillic small letter izhitsa with double grave accent
        "\u04c1\u0416\u0306" + //Cyrillic capital letter zhe with breve
        "\u04c2\u0436\u0306" + //Cyrillic small letter zhe with breve
        "\u04d0\u0410\u0306" + //Cyrillic capital letter a with breve
        "\u04d1\u0430\u0306" + //Cyrillic small letter a with breve
        "\u04d2\u0410\u0308" + //Cyrillic capital letter a with diaeresis
        "\u04d3\u0430\u0308" + //Cyrillic small letter a with diaeresis
        "\u04d6\u0415\u0306" + //Cyrillic capital letter ie with breve
        "\u04d7\u0435\u0306" + //Cyrillic small letter ie with breve
        "\u04da\u04d8\u0308" + //Cyrillic capital letter schwa with diaeresis
        "\u04db\u04d9\u0308" + //Cyrillic small letter schwa with diaeresis
        "\u04dc\u0416\u0308" + //Cyrillic capital letter zhe with diaeresis
        "\u04dd\u0436\u0308" + //Cyrillic small letter zhe with diaeresis
        "\u04de\u0417\u0308" + //Cyrillic capital letter ze with diaeresis
        "\u04df\u0437\u0308" + //Cyrillic small letter ze with diaeresis
        "\u04e2\u0418\u0304" + //Cyrillic capital letter i with macron
        "\u04e3\u0438\u0304" + //Cyrillic small letter i with macron
        "\u04e4\u0418\u0308" + //Cyrillic capital letter i with diaeresis
        "\u04e5\u0438\u0308" + //Cyrillic small letter i with diaeresis
        "\u04e6\u041e\u0308" + //Cyrillic capital letter o with diaeresis
        "\u04e7\u043e\u0308" + //Cyrillic small letter o with diaeresis
        "\u04ea\u04e8\u0308" + //Cyrillic capital letter barred o with diaeresis
        "\u04eb\u04e9\u0308" + //Cyrillic small letter barred o with diaeresis
        "\u04ec\u042d\u0308" + //Cyrillic capital letter e with diaeresis
        "\u04ed\u044d\u0308" + //Cyrillic small letter e with diaeresis
        "\u04ee\u0423\u0304" + //Cyrillic capital letter u with macron
        "\u04ef\u0443\u0304" + //Cyrillic small letter u with macron
        "\u04f0\u0423\u0308" + //Cyrillic capital letter u with diaeresis
        "\u04f1\u0443\u0308" + //Cyrillic small letter u with diaeresis
        "\u04f2\u0423\u030b" + //Cyrillic capital letter u with double acute
        "\u04f3\u0443\u030b" + //Cyrillic small letter u with double acute
        "\u04f4\u0427\u0308" + //Cyrillic capital letter che with diaeresis
        "\u04f5\u0447\u0308" + //Cyrillic small letter che with diaeresis
        "\u04f8\u042b\u0308" + //Cyrillic capital letter yeru with diaeresis
        "\u04f9\u044b\u0308" + //Cyrillic small letter yeru with diaeresis

        // Arabic
        "\u0622\u0627\u0653" + //Alef with madda above
        "\u0623\u0627\u0654" + //Alef with hamza above
        "\u0624\u0648\u0654" + //Waw with hamza above
        "\u0625\u0627\u0655" + //Alef with hamza below
        "\u0626\u064a\u0654" + //Ya with hamza above
        "\u06c0\u06d5\u0654" + //Ae with hamza above
        "\u06c2\u06c1\u0654" + //Heh goal with hamza above
        "\u06d3\u06d2\u0654" + //Yeh barree with hamza above

        // Devanagari
        "\u0929\u0928\u093c" + //Dev. Nnna
        "\u0931\u0930\u093c" + //Dev. Rra
        "\u0934\u0933\u093c" + //Dev. Llla
        "\u0958\u0915\u093c" + //Dev. qa
        "\u0959\u0916\u093c" + //Dev. Khha
        "\u095a\u0917\u093c" + //Dev. Ghha
        "\u095b\u091c\u093c" + //Dev. Zha
        "\u095c\u0921\u093c" + //Dev. Dddha
        "\u095d\u0922\u093c" + //Dev. Rha
        "\u095e\u092b\u093c" + //Dev. Fa
        "\u095f\u092f\u093c" + //Dev. Yya

        // Bengali
        "\u09cb\u09c7\u09be" + //O-kar
        "\u09cc\u09c7\u09d7" + //OU-kar
        "\u09dc\u09a1\u09bc" + //Rra
        "\u09dd\u09a2\u09bc" + //Rha
        "\u09df\u09af\u09bc" + //Yya

        // Gurmukhi
        "\u0a33\u0a32\u0a3c" + //Lla
        "\u0a36\u0a38\u0a3c" + //Sha
        "\u0a59\u0a16\u0a3c" + //Khha
        "\u0a5a\u0a17\u0a3c" + //Ghha
        "\u0a5b\u0a1c\u0a3c" + //Zza
        "\u0a5e\u0a2b\u0a3c" + //Fa

        // Oriya
        "\u0b48\u0b47\u0b56" + // AI-matra
        "\u0b4b\u0b47\u0b3e" + // O-matra
        "\u0b4c\u0b47\u0b57" + // AU-matra
        "\u0b5c\u0b21\u0b3c" + // Rra
        "\u0b5d\u0b22\u0b3c" + // Rha

        // Tamil
        "\u0b94\u0b92\u0bd7" + // Letter AU
        "\u0bca\u0bc6\u0bbe" + // O-matra
        "\u0bcb\u0bc7\u0bbe" + // OO-matra
        "\u0bcc\u0bc6\u0bd7" + // AU-matra

        // Telugu
        "\u0c48\u0c46\u0c56" + // AI-matra

        // Kannada
        "\u0cc0\u0cbf\u0cd5" + // II-matra
        "\u0cc7\u0cc6\u0cd5" + // EE-matra
        "\u0cc8\u0cc6\u0cd6" + // AI-matra
        "\u0cca\u0cc6\u0cc2" + // O-matra
        "\u0ccb\u0cca\u0cd5" + // OO-matra

        // Malayalam
        "\u0d4a\u0d46\u0d3e" + // O-matra
        "\u0d4b\u0d47\u0d3e" + // OO-matra
        "\u0d4c\u0d46\u0d57" + // AU-matra

        // Sinhala
        "\u0dda\u0dd9\u0dca" + // E-matra
        "\u0ddc\u0dd9\u0dcf" + // O-matra
        "\u0ddd\u0ddc\u0dca" + // OO-matra
        "\u0dde\u0dd9\u0ddf" + // AU-matra

        // Tibetan
        "\u0f43\u0f42\u0fb7" + //Tibetan small letter ga with subjoined ha
        "\u0f4d\u0f4c\u0fb7" + //Tibetan small letter dda with subjoined ha
        "\u0f52\u0f51\u0fb7" + //Tibetan small letter dha with subjoined ha
        "\u0f57\u0f56\u0fb7" + //Tibetan small letter ba with subjoined ha
        "\u0f5c\u0f5b\u0fb7" + //Tibetan small letter dza with subjoined ha
        "\u0f69\u0f40\u0fb5" + //Tibetan small letter ka with subjoined ssa
        "\u0f73\u0f71\u0f72" + //Tibetan vowel sign II
        "\u0f75\u0f71\u0f74" + //Tibetan vowel sign UU
        "\u0f76\u0fb2\u0f80" + //Tibetan vowel sign vocalic r
        "\u0f78\u0fb3\u0f80" + //Tibetan vowel sign vocalic l
        "\u0f81\u0f71\u0f80" + //Tibetan vowel sign reversed II
        "\u0f93\u0f92\u0fb7" + //Tibetan small letter gya with subjoined ha
        "\u0f9d\u0f9c\u0fb7" + //Tibetan small letter ddya with subjoined ha
        "\u0fa2\u0fa1\u0fb7" + //Tibetan small letter dhya with subjoined ha
        "\u0fa7\u0fa6\u0fb7" + //Tibetan small letter bya with subjoined ha
        "\u0fac\u0fab\u0fb7" + //Tibetan small letter dza with subjoined ha
        "\u0fb9\u0f90\u0fb5" + //Tibetan subjoined letter ka with subjoined ssa

        // Myanmar
        "\u1026\u1025\u102e" + //Myanmar letter u with two dot above

        // Latin Extended Additional
        "\u1e00A\u0325" +  //A ring below
        "\u1e01a\u0325" +  //a ring below
        "\u1e02B\u0307" +  //B dot above
        "\u1e03b\u0307" +  //b dot above
        "\u1e04B\u0323" +  //B dot below
        "\u1e05b\u0323" +  //b dot below
        "\u1e06B\u0331" +  //B line below
        "\u1e07b\u0331" +  //b line below
        "\u1e08\u00c7\u0301" + //C cedilla acute
        "\u1e09\u00e7\u0301" + //c cedilla acute
        "\u1e0aD\u0307" +  //D dot above
        "\u1e0bd\u0307" +  //d dot above
        "\u1e0cD\u0323" +  //D dot below
        "\u1e0dd\u0323" +  //d dot below
        "\u1e0eD\u0331" +  //D line below
        "\u1e0fd\u0331" +  //d line below
        "\u1e10D\u0327" +  //D cedilla
        "\u1e11d\u0327" +  //d cedilla
        "\u1e12D\u032d" +  //D circumflex below
        "\u1e13d\u032d" +  //d circumflex below
        "\u1e14\u0112\u0300" + //E macron grave
        "\u1e15\u0113\u0300" + //e macron grave
        "\u1e16\u0112\u0301" + //E macron acute
        "\u1e17\u0113\u0301" + //e macron acute
        "\u1e18E\u032d" +  //E circumflex below
        "\u1e19e\u032d" +  //e circumflex below
        "\u1e1aE\u0330" +  //E tilde below
        "\u1e1be\u0330" +  //e tilde below
        "\u1e1c\u0228\u0306" + //E cedilla breve
        "\u1e1d\u0229\u0306" + //e cedilla breve
        "\u1e1eF\u0307" +  //F dot above
        "\u1e1ff\u0307" +  //f dot above
        "\u1e20G\u0304" +  //G macron
        "\u1e21g\u0304" +  //g macron
        "\u1e22H\u0307" +  //H dot above
        "\u1e23h\u0307" +  //h dot above
        "\u1e24H\u0323" +  //H dot below
        "\u1e25h\u0323" +  //h dot below
        "\u1e26H\u0308" +  //H diaeresis
        "\u1e27h\u0308" +  //h diaeresis
        "\u1e28H\u0327" +  //H cedilla
        "\u1e29h\u0327" +  //h cedilla
        "\u1e2aH\u032e" +  //H breve below
        "\u1e2bh\u032e" +  //h breve below
        "\u1e2cI\u0330" +  //I tilde below
        "\u1e2di\u0330" +  //i tilde below
        "\u1e2e\u00cf\u0301" + //I diaeresis acute
        "\u1e2f\u00ef\u0301" + //i diaeresis acute
        "\u1e30K\u0301" +  //K acute
        "\u1e31k\u0301" +  //k acute
        "\u1e32K\u0323" +  //K dot below
        "\u1e33k\u0323" +  //k dot below
        "\u1e34K\u0331" +  //K line below
        "\u1e35k\u0331" +  //k line below
        "\u1e36L\u0323" +  //L dot below
        "\u1e37l\u0323" +  //l dot below
        "\u1e38\u1e36\u0304" + //L dot below macron
        "\u1e39\u1e37\u0304" + //l dot below macron
        "\u1e3aL\u0331" +  //L line below
        "\u1e3bl\u0331" +  //l line below
        "\u1e3cL\u032d" +  //L circumflex below
        "\u1e3dl\u032d" +  //l circumflex below
        "\u1e3eM\u0301" +  //M acute
        "\u1e3fm\u0301" +  //m acute
        "\u1e40M\u0307" +  //M dot above
        "\u1e41m\u0307" +  //m dot above
        "\u1e42M\u0323" +  //M dot below
        "\u1e43m\u0323" +  //m dot below
        "\u1e44N\u0307" +  //N dot above
        "\u1e45n\u0307" +  //n dot above
        "\u1e46N\u0323" +  //N dot below
        "\u1e47n\u0323" +  //n dot below
        "\u1e48N\u0331" +  //N line below
        "\u1e49n\u0331" +  //n line below
        "\u1e4aN\u032d" +  //N circumflex below
        "\u1e4bn\u032d" +  //n circumflex below
        "\u1e4c\u00d5\u0301" + //O tilde acute
        "\u1e4d\u00f5\u0301" + //o tilde acute
        "\u1e4e\u00d5\u0308" + //O tilde diaeresis
        "\u1e4f\u00f5\u0308" + //o tilde diaeresis
        "\u1e50\u014c\u0300" + //O macron grave
        "\u1e51\u014d\u0300" + //o macron grave
        "\u1e52\u014c\u0301" + //O macron acute
        "\u1e53\u014d\u0301" + //o macron acute
        "\u1e54P\u0301" +  //P acute
        "\u1e55p\u0301" +  //p acute
        "\u1e56P\u0307" +  //P dot above
        "\u1e57p\u0307" +  //p dot above
        "\u1e58R\u0307" +  //R dot above
        "\u1e59r\u0307" +  //r dot above
        "\u1e5aR\u0323" +  //R dot below
        "\u1e5br\u0323" +  //r dot below
        "\u1e5c\u1e5a\u0304" + //R dot below macron
        "\u1e5d\u1e5b\u0304" + //r dot below macron
        "\u1e5eR\u0331" +  //R line below
        "\u1e5fr\u0331" +  //r line below
        "\u1e60S\u0307" +  //S dot above
        "\u1e61s\u0307" +  //s dot above
        "\u1e62S\u0323" +  //S dot below
        "\u1e63s\u0323" +  //s dot below
        "\u1e64\u015a\u0307" + //S acute dot above
        "\u1e65\u015b\u0307" + //s acute dot above
        "\u1e66\u0160\u0307" + //S caron dot above
        "\u1e67\u0161\u0307" + //s caron dot above
        "\u1e68\u1e62\u0307" + //S dot below dot above
        "\u1e69\u1e63\u0307" + //s dot below dot above
        "\u1e6aT\u0307" +  //T dot above
        "\u1e6bt\u0307" +  //t dot above
        "\u1e6cT\u0323" +  //T dot below
        "\u1e6dt\u0323" +  //t dot below
        "\u1e6eT\u0331" +  //T line below
        "\u1e6ft\u0331" +  //t line below
        "\u1e70T\u032d" +  //T circumflex below
        "\u1e71t\u032d" +  //t circumflex below
        "\u1e72U\u0324" +  //U diaeresis below
        "\u1e73u\u0324" +  //u diaeresis below
        "\u1e74U\u0330" +  //U tilde below
        "\u1e75u\u0330" +  //u tilde below
        "\u1e76U\u032d" +  //U circumflex below
        "\u1e77u\u032d" +  //u circumflex below
        "\u1e78\u0168\u0301" + //U tilde acute
        "\u1e79\u0169\u0301" + //u tilde acute
        "\u1e7a\u016a\u0308" + //U macron diaeresis
        "\u1e7b\u016b\u0308" + //u macron diaeresis
        "\u1e7cV\u0303" +  //V tilde
        "\u1e7dv\u0303" +  //v tilde
        "\u1e7eV\u0323" +  //V dot below
        "\u1e7fv\u0323" +  //v dot below
        "\u1e80W\u0300" +  //W grave
        "\u1e81w\u0300" +  //w grave
        "\u1e82W\u0301" +  //W acute
        "\u1e83w\u0301" +  //w acute
        "\u1e84W\u0308" +  //W diaeresis
        "\u1e85w\u0308" +  //w diaeresis
        "\u1e86W\u0307" +  //W dot above
        "\u1e87w\u0307" +  //w dot above
        "\u1e88W\u0323" +  //W dot below
        "\u1e89w\u0323" +  //w dot below
        "\u1e8aX\u0307" +  //X dot above
        "\u1e8bx\u0307" +  //x dot above
        "\u1e8cX\u0308" +  //X diaeresis
        "\u1e8dx\u0308" +  //x diaeresis
        "\u1e8eY\u0307" +  //Y dot above
        "\u1e8fy\u0307" +  //y dot above
        "\u1e90Z\u0302" +  //Z circumflex
        "\u1e91z\u0302" +  //z circumflex
        "\u1e92Z\u0323" +  //Z dot below
        "\u1e93z\u0323" +  //z dot below
        "\u1e94Z\u0331" +  //Z line below
        "\u1e95z\u0331" +  //z line below
        "\u1e96h\u0331" +  //h line below
        "\u1e97t\u0308" +  //t diaeresis
        "\u1e98w\u030a" +  //w ring
        "\u1e99y\u030a" +  //y ring
        "\u1e9b\u017f\u0307" + //long s dot above
        "\u1ea0A\u0323" +  //A dot below
        "\u1ea1a\u0323" +  //a dot below
        "\u1ea2A\u0309" +  //A hook above
        "\u1ea3a\u0309" +  //a hook above
        "\u1ea4\u00c2\u0301" + //A circumflex acute
        "\u1ea5\u00e2\u0301" + //a circumflex acute
        "\u1ea6\u00c2\u0300" + //A circumflex grave
        "\u1ea7\u00e2\u0300" + //a circumflex grave
        "\u1ea8\u00c2\u0309" + //A circumflex hook above
        "\u1ea9\u00e2\u0309" + //a circumflex hook above
        "\u1eaa\u00c2\u0303" + //A circumflex tilde
        "\u1eab\u00e2\u0303" + //a circumflex tilde
        "\u1eac\u1ea0\u0302" + //A dot below circumflex
        "\u1ead\u1ea1\u0302" + //a dot below circumflex
        "\u1eae\u0102\u0301" + //A breve acute
        "\u1eaf\u0103\u0301" + //a breve acute
        "\u1eb0\u0102\u0300" + //A breve grave
        "\u1eb1\u0103\u0300" + //a breve grave
        "\u1eb2\u0102\u0309" + //A breve hook above
        "\u1eb3\u0103\u0309" + //a breve hook above
        "\u1eb4\u0102\u0303" + //A breve tilde
        "\u1eb5\u0103\u0303" + //a breve tilde
        "\u1eb6\u1ea0\u0306" + //A dot below breve
        "\u1eb7\u1ea1\u0306" + //a dot below breve
        "\u1eb8E\u0323" +  //E dot below
        "\u1eb9e\u0323" +  //e dot below
        "\u1ebaE\u0309" +  //E hook above
        "\u1ebbe\u0309" +  //e hook above
        "\u1ebcE\u0303" +  //E tilde
        "\u1ebde\u0303" +  //e tilde
        "\u1ebe\u00ca\u0301" + //E circumflex acute
        "\u1ebf\u00ea\u0301" + //e circumflex acute
        "\u1ec0\u00ca\u0300" + //E circumflex grave
        "\u1ec1\u00ea\u0300" + //e circumflex grave
        "\u1ec2\u00ca\u0309" + //E circumflex hook above
        "\u1ec3\u00ea\u0309" + //e circumflex hook above
        "\u1ec4\u00ca\u0303" + //E circumflex tilde
        "\u1ec5\u00ea\u0303" + //e circumflex tilde
        "\u1ec6\u1eb8\u0302" + //E dot below circumflex
        "\u1ec7\u1eb9\u0302" + //e dot below circumflex
        "\u1ec8I\u0309" +  //I hook above
        "\u1ec9i\u0309" +  //i hook above
        "\u1ecaI\u0323" +  //I dot below
        "\u1ecbi\u0323" +  //i dot below
        "\u1eccO\u0323" +  //O dot below
        "\u1ecdo\u0323" +  //o dot below
        "\u1eceO\u0309" +  //O hook above
        "\u1ecfo\u0309" +  //o hook above
        "\u1ed0\u00d4\u0301" + //O circumflex acute
        "\u1ed1\u00f4\u0301" + //o circumflex acute
        "\u1ed2\u00d4\u0300" + //O circumflex grave
        "\u1ed3\u00f4\u0300" + //o circumflex grave
        "\u1ed4\u00d4\u0309" + //O circumflex hook above
        "\u1ed5\u00f4\u0309" + //o circumflex hook above
        "\u1ed6\u00d4\u0303" + //O circumflex tilde
        "\u1ed7\u00f4\u0303" + //o circumflex tilde
        "\u1ed8\u1ecc\u0302" + //O dot below circumflex
        "\u1ed9\u1ecd\u0302" + //o dot below circumflex
        "\u1eda\u01a0\u0301" + //O horn acute
        "\u1edb\u01a1\u0301" + //o horn acute
        "\u1edc\u01a0\u0300" + //O horn grave
        "\u1edd\u01a1\u0300" + //o horn grave
        "\u1ede\u01a0\u0309" + //O horn hook above
        "\u1edf\u01a1\u0309" + //o horn hook above
        "\u1ee0\u01a0\u0303" + //O horn tilde
        "\u1ee1\u01a1\u0303" + //o horn tilde
        "\u1ee2\u01a0\u0323" + //O horn dot below
        "\u1ee3\u01a1\u0323" + //o horn dot below
        "\u1ee4U\u0323" +  //U dot below
        "\u1ee5u\u0323" +  //u dot below
        "\u1ee6U\u0309" +  //U hook above
        "\u1ee7u\u0309" +  //u hook above
        "\u1ee8\u01af\u0301" + //U horn acute
        "\u1ee9\u01b0\u0301" + //u horn acute
        "\u1eea\u01af\u0300" + //U horn grave
        "\u1eeb\u01b0\u0300" + //u horn grave
        "\u1eec\u01af\u0309" + //U horn hook above
        "\u1eed\u01b0\u0309" + //u horn hook above
        "\u1eee\u01af\u0303" + //U horn tilde
        "\u1eef\u01b0\u0303" + //u horn tilde
        "\u1ef0\u01af\u0323" + //U horn dot below
        "\u1ef1\u01b0\u0323" + //u horn dot below
        "\u1ef2Y\u0300" +  //Y grave
        "\u1ef3y\u0300" +  //y grave
        "\u1ef4Y\u0323" +  //Y dot below
        "\u1ef5y\u0323" +  //y dot below
        "\u1ef6Y\u0309" +  //Y hook above
        "\u1ef7y\u0309" +  //y hook above
        "\u1ef8Y\u0303" +  //Y tilde
        "\u1ef9y\u0303" +  //y tilde

        // Greek Extended
        "\u1f00\u03b1\u0313" + //Alpha psili
        "\u1f01\u03b1\u0314" + //Alpha dasia
        "\u1f02\u1f00\u0300" + //Alpha psili varia
        "\u1f03\u1f01\u0300" + //Alpha dasia varia
        "\u1f04\u1f00\u0301" + //Alpha psili oxia
        "\u1f05\u1f01\u0301" + //Alpha dasia oxia
        "\u1f06\u1f00\u0342" + //Alpha psili perispomeni
        "\u1f07\u1f01\u0342" + //Alpha dasia perispomeni
        "\u1f08\u0391\u0313" + //Alpha psili uppercase
        "\u1f09\u0391\u0314" + //Alpha dasia uppercase
        "\u1f0a\u1f08\u0300" + //Alpha psili uppercase varia
        "\u1f0b\u1f09\u0300" + //Alpha dasia uppercase varia
        "\u1f0c\u1f08\u0301" + //Alpha psili uppercase oxia
        "\u1f0d\u1f09\u0301" + //Alpha dasia uppercase oxia
        "\u1f0e\u1f08\u0342" + //Alpha psili uppercase perispomeni
        "\u1f0f\u1f09\u0342" + //Alpha dasia uppercase perispomeni
        "\u1f10\u03b5\u0313" + //Epsilon psili
        "\u1f11\u03b5\u0314" + //Epsilon dasia
        "\u1f12\u1f10\u0300" + //Epsilon psili varia
        "\u1f13\u1f11\u0300" + //Epsilon dasia varia
        "\u1f14\u1f10\u0301" + //Epsilon psili oxia
        "\u1f15\u1f11\u0301" + //Epsilon dasia oxia
        "\u1f18\u0395\u0313" + //Epsilon psili uppercase
        "\u1f19\u0395\u0314" + //Epsilon dasia uppercase
        "\u1f1a\u1f18\u0300" + //Epsilon psili uppercase varia
        "\u1f1b\u1f19\u0300" + //Epsilon dasia uppercase varia
        "\u1f1c\u1f18\u0301" + //Epsilon psili uppercase oxia
        "\u1f1d\u1f19\u0301" + //Epsilon dasia uppercase oxia
        "\u1f20\u03b7\u0313" + //Eta psili
        "\u1f21\u03b7\u0314" + //Eta dasia
        "\u1f22\u1f20\u0300" + //Eta psili varia
        "\u1f23\u1f21\u0300" + //Eta dasia varia
        "\u1f24\u1f20\u0301" + //Eta psili oxia
        "\u1f25\u1f21\u0301" + //Eta dasia oxia
        "\u1f26\u1f20\u0342" + //Eta psili perispomeni
        "\u1f27\u1f21\u0342" + //Eta dasia perispomeni
        "\u1f28\u0397\u0313" + //Eta psili uppercase
        "\u1f29\u0397\u0314" + //Eta dasia uppercase
        "\u1f2a\u1f28\u0300" + //Eta psili uppercase varia
        "\u1f2b\u1f29\u0300" + //Eta dasia uppercase varia
        "\u1f2c\u1f28\u0301" + //Eta psili uppercase oxia
        "\u1f2d\u1f29\u0301" + //Eta dasia uppercase oxia
        "\u1f2e\u1f28\u0342" + //Eta psili uppercase perispomeni
        "\u1f2f\u1f29\u0342" + //Eta dasia uppercase perispomeni
        "\u1f30\u03b9\u0313" + //Iota psili
        "\u1f31\u03b9\u0314" + //Iota dasia
        "\u1f32\u1f30\u0300" + //Iota psili varia
        "\u1f33\u1f31\u0300" + //Iota dasia varia
        "\u1f34\u1f30\u0301" + //Iota psili oxia
        "\u1f35\u1f31\u0301" + //Iota dasia oxia
        "\u1f36\u1f30\u0342" + //Iota psili perispomeni
        "\u1f37\u1f31\u0342" + //Iota dasia perispomeni
        "\u1f38\u0399\u0313" + //Iota psili uppercase
        "\u1f39\u0399\u0314" + //Iota dasia uppercase
        "\u1f3a\u1f38\u0300" + //Iota psili uppercase varia
        "\u1f3b\u1f39\u0300" + //Iota dasia uppercase varia
        "\u1f3c\u1f38\u0301" + //Iota psili uppercase oxia
        "\u1f3d\u1f39\u0301" + //Iota dasia uppercase oxia
        "\u1f3e\u1f38\u0342" + //Iota psili uppercase perispomeni
        "\u1f3f\u1f39\u0342" + //Iota dasia uppercase perispomeni
        "\u1f40\u03bf\u0313" + //Omicron psili
        "\u1f41\u03bf\u0314" + //Omicron dasia
        "\u1f42\u1f40\u0300" + //Omicron psili varia
        "\u1f43\u1f41\u0300" + //Omicron dasia varia
        "\u1f44\u1f40\u0301" + //Omicron psili oxia
        "\u1f45\u1f41\u0301" + //Omicron dasia oxia
        "\u1f48\u039f\u0313" + //Omicron psili uppercase
        "\u1f49\u039f\u0314" + //Omicron dasia uppercase
        "\u1f4a\u1f48\u0300" + //Omicron psili uppercase varia
        "\u1f4b\u1f49\u0300" + //Omicron dasia uppercase varia
        "\u1f4c\u1f48\u0301" + //Omicron psili uppercase oxia
        "\u1f4d\u1f49\u0301" + //Omicron dasia uppercase oxia
        "\u1f50\u03c5\u0313" + //Upsilon psili
        "\u1f51\u03c5\u0314" + //Upsilon dasia
        "\u1f52\u1f50\u0300" + //Upsilon psili varia
        "\u1f53\u1f51\u0300" + //Upsilon dasia varia
        "\u1f54\u1f50\u0301" + //Upsilon psili oxia
        "\u1f55\u1f51\u0301" + //Upsilon dasia oxia
        "\u1f56\u1f50\u0342" + //Upsilon psili perispomeni
        "\u1f57\u1f51\u0342" + //Upsilon dasia perispomeni
        "\u1f59\u03a5\u0314" + //Upsilon dasia uppercase
        "\u1f5b\u1f59\u0300" + //Upsilon dasia uppercase varia
        "\u1f5d\u1f59\u0301" + //Upsilon dasia uppercase oxia
        "\u1f5f\u1f59\u0342" + //Upsilon dasia uppercase perispomeni
        "\u1f60\u03c9\u0313" + //Omega psili
        "\u1f61\u03c9\u0314" + //Omega dasia
        "\u1f62\u1f60\u0300" + //Omega psili varia
        "\u1f63\u1f61\u0300" + //Omega dasia varia
        "\u1f64\u1f60\u0301" + //Omega psili oxia
        "\u1f65\u1f61\u0301" + //Omega dasia oxia
        "\u1f66\u1f60\u0342" + //Omega psili perispomeni
        "\u1f67\u1f61\u0342" + //Omega dasia perispomeni
        "\u1f68\u03a9\u0313" + //Omega psili uppercase
        "\u1f69\u03a9\u0314" + //Omega dasia uppercase
        "\u1f6a\u1f68\u0300" + //Omega psili uppercase varia
        "\u1f6b\u1f69\u0300" + //Omega dasia uppercase varia
        "\u1f6c\u1f68\u0301" + //Omega psili uppercase oxia
        "\u1f6d\u1f69\u0301" + //Omega dasia uppercase oxia
        "\u1f6e\u1f68\u0342" + //Omega psili uppercase perispomeni
        "\u1f6f\u1f69\u0342" + //Omega dasia uppercase perispomeni
        "\u1f70\u03b1\u0300" + //Alpha varia
        "\u1f71\u03ac\uffff" + //Alpha oxia
        "\u1f72\u03b5\u0300" + //Epsilon varia
        "\u1f73\u03ad\uffff" + //Epsilon oxia
        "\u1f74\u03b7\u0300" + //Eta varia
        "\u1f75\u03ae\uffff" + //Eta oxia
        "\u1f76\u03b9\u0300" + //Iota varia
        "\u1f77\u03af\uffff" + //Iota oxia
        "\u1f78\u03bf\u0300" + //Omicron varia
        "\u1f79\u03cc\uffff" + //Omicron oxia
        "\u1f7a\u03c5\u0300" + //Upsilon varia
        "\u1f7b\u03cd\uffff" + //Upsilon oxia
        "\u1f7c\u03c9\u0300" + //Omega varia
        "\u1f7d\u03ce\uffff" + //Omega oxia
        "\u1f80\u1f00\u0345" + //Alpha psili hypogegrammeni
        "\u1f81\u1f01\u0345" + //Alpha dasia hypogegrammeni
        "\u1f82\u1f02\u0345" + //Alpha psili varia hypogegrammeni
        "\u1f83\u1f03\u0345" + //Alpha dasia varia hypogegrammeni
        "\u1f84\u1f04\u0345" + //Alpha psili oxia hypogegrammeni
        "\u1f85\u1f05\u0345" + //Alpha dasia oxia hypogegrammeni
        "\u1f86\u1f06\u0345" + //Alpha psili perispomeni hypogegrammeni
        "\u1f87\u1f07\u0345" + //Alpha dasia perispomeni hypogegrammeni
        "\u1f88\u1f08\u0345" + //Alpha psili hypogegrammeni uppercase
        "\u1f89\u1f09\u0345" + //Alpha dasia hypogegrammeni uppercase
        "\u1f8a\u1f0a\u0345" + //Alpha psili varia hypogegrammeni uppercase
        "\u1f8b\u1f0b\u0345" + //Alpha dasia varia hypogegrammeni uppercase
        "\u1f8c\u1f0c\u0345" + //Alpha psili oxia hypogegrammeni uppercase
        "\u1f8d\u1f0d\u0345" + //Alpha dasia oxia hypogegrammeni uppercase
        "\u1f8e\u1f0e\u0345" + //Alpha psili perispomeni hypogegrammeni uppercase
        "\u1f8f\u1f0f\u0345" + //Alpha dasia perispomeni hypogegrammeni uppercase
        "\u1f90\u1f20\u0345" + //Eta psili hypogegrammeni
        "\u1f91\u1f21\u0345" + //Eta dasia hypogegrammeni
        "\u1f92\u1f22\u0345" + //Eta psili varia hypogegrammeni
        "\u1f93\u1f23\u0345" + //Eta dasia varia hypogegrammeni
        "\u1f94\u1f24\u0345" + //Eta psili oxia hypogegrammeni
        "\u1f95\u1f25\u0345" + //Eta dasia oxia hypogegrammeni
        "\u1f96\u1f26\u0345" + //Eta psili perispomeni hypogegrammeni
        "\u1f97\u1f27\u0345" + //Eta dasia perispomeni hypogegrammeni
        "\u1f98\u1f28\u0345" + //Eta psili hypogegrammeni uppercase
        "\u1f99\u1f29\u0345" + //Eta dasia hypogegrammeni uppercase
        "\u1f9a\u1f2a\u0345" + //Eta psili varia hypogegrammeni uppercase
        "\u1f9b\u1f2b\u0345" + //Eta dasia varia hypogegrammeni uppercase
        "\u1f9c\u1f2c\u0345" + //Eta psili oxia hypogegrammeni uppercase
        "\u1f9d\u1f2d\u0345" + //Eta dasia oxia hypogegrammeni uppercase
        "\u1f9e\u1f2e\u0345" + //Eta psili perispomeni hypogegrammeni uppercase
        "\u1f9f\u1f2f\u0345" + //Eta dasia perispomeni hypogegrammeni uppercase
        "\u1fa0\u1f60\u0345" + //Omega psili hypogegrammeni
        "\u1fa1\u1f61\u0345" + //Omega dasia hypogegrammeni
        "\u1fa2\u1f62\u0345" + //Omega psili varia hypogegrammeni
        "\u1fa3\u1f63\u0345" + //Omega dasia varia hypogegrammeni
        "\u1fa4\u1f64\u0345" + //Omega psili oxia hypogegrammeni
        "\u1fa5\u1f65\u0345" + //Omega dasia oxia hypogegrammeni
        "\u1fa6\u1f66\u0345" + //Omega psili perispomeni hypogegrammeni
        "\u1fa7\u1f67\u0345" + //Omega dasia perispomeni hypogegrammeni
        "\u1fa8\u1f68\u0345" + //Omega psili hypogegrammeni uppercase
        "\u1fa9\u1f69\u0345" + //Omega dasia hypogegrammeni uppercase
        "\u1faa\u1f6a\u0345" + //Omega psili varia hypogegrammeni uppercase
        "\u1fab\u1f6b\u0345" + //Omega dasia varia hypogegrammeni uppercase
        "\u1fac\u1f6c\u0345" + //Omega psili oxia hypogegrammeni uppercase
        "\u1fad\u1f6d\u0345" + //Omega dasia oxia hypogegrammeni uppercase
        "\u1fae\u1f6e\u0345" + //Omega psili perispomeni hypogegrammeni uppercase
        "\u1faf\u1f6f\u0345" + //Omega dasia perispomeni hypogegrammeni uppercase
        "\u1fb0\u03b1\u0306" + //Alpha breve
        "\u1fb1\u03b1\u0304" + //Alpha macron
        "\u1fb2\u1f70\u0345" + //Alpha varia hypogegrammeni
        "\u1fb3\u03b1\u0345" + //Alpha hypogegrammeni
        "\u1fb4\u03ac\u0345" + //Alpha oxia hypogegrammeni
        "\u1fb6\u03b1\u0342" + //Alpha perispomeni
        "\u1fb7\u1fb6\u0345" + //Alpha perispomeni hypogegrammeni
        "\u1fb8\u0391\u0306" + //Alpha breve uppercase
        "\u1fb9\u0391\u0304" + //Alpha macron uppercase
        "\u1fba\u0391\u0300" + //Alpha varia uppercase
        "\u1fbb\u0386\uffff" + //Alpha tonos uppercase
        "\u1fbc\u0391\u0345" + //Alpha hypogegrammeni uppercase
        "\u1fbe\u03b9\uffff" + //Greek prosgegrammeni
        "\u1fc1\u00a8\u0342" + //Greek dialytika and perispomeni
        "\u1fc2\u1f74\u0345" + //Eta varia hypogegrammeni
        "\u1fc3\u03b7\u0345" + //Eta hypogegrammeni
        "\u1fc4\u03ae\u0345" + //Eta oxia hypogegrammeni
        "\u1fc6\u03b7\u0342" + //Eta perispomeni
        "\u1fc7\u1fc6\u0345" + //Eta perispomeni hypogegrammeni
        "\u1fc8\u0395\u0300" + //Epsilon varia uppercase
        "\u1fc9\u0388\uffff" + //Epsilon tonos uppercase
        "\u1fca\u0397\u0300" + //Eta varia uppercase
        "\u1fcb\u0389\uffff" + //Eta tonos uppercase
        "\u1fcc\u0397\u0345" + //Eta hypogegrammeni uppercase
        "\u1fcd\u1fbf\u0300" + //Greek psili and varia
        "\u1fce\u1fbf\u0301" + //Greek psili and oxia
        "\u1fcf\u1fbf\u0342" + //Greek psili and perispomeni
        "\u1fd0\u03b9\u0306" + //Iota breve
        "\u1fd1\u03b9\u0304" + //Iota macron
        "\u1fd2\u03ca\u0300" + //Iota dialytika and varia
        "\u1fd3\u0390\uffff" + //Iota dialytika and oxia
        "\u1fd6\u03b9\u0342" + //Iota perispomeni
        "\u1fd7\u03ca\u0342" + //Iota dialytika and perispomeni
        "\u1fd8\u0399\u0306" + //Iota breve uppercase
        "\u1fd9\u0399\u0304" + //Iota macron uppercase
        "\u1fda\u0399\u0300" + //Iota varia uppercase
        "\u1fdb\u038a\uffff" + //Iota tonos uppercase
        "\u1fdd\u1ffe\u0300" + //Greek dasia and varia
        "\u1fde\u1ffe\u0301" + //Greek dasia and oxia
        "\u1fdf\u1ffe\u0342" + //Greek dasia and perispomeni
        "\u1fe0\u03c5\u0306" + //Upsilon breve
        "\u1fe1\u03c5\u0304" + //Upsilon macron
        "\u1fe2\u03cb\u0300" + //Upsilon dialytika and varia
        "\u1fe3\u03b0\uffff" + //Upsilon dialytika and oxia
        "\u1fe4\u03c1\u0313" + //Rho with psili
        "\u1fe5\u03c1\u0314" + //Rho with dasia
        "\u1fe6\u03c5\u0342" + //Upsilon perispomeni
        "\u1fe7\u03cb\u0342" + //Upsilon dialytika and perispomeni
        "\u1fe8\u03a5\u0306" + //Upsilon breve uppercase
        "\u1fe9\u03a5\u0304" + //Upsilon macron uppercase
        "\u1fea\u03a5\u0300" + //Upsilon varia uppercase
        "\u1feb\u038e\uffff" + //Upsilon tonos uppercase
        "\u1fec\u03a1\u0314" + //Rho with dasia uppercase
        "\u1fed\u00a8\u0300" + //Greek diaeresis and varia
        "\u1fee\u0385\uffff" + //Greek dialytika tonos
        "\u1fef`\uffff" +      //Greek varia
        "\u1ff2\u1f7c\u0345" + //Omega varia hypogegrammeni
        "\u1ff3\u03c9\u0345" + //Omega hypogegrammeni
        "\u1ff4\u03ce\u0345" + //Omega oxia hypogegrammeni
        "\u1ff6\u03c9\u0342" + //Omega perispomeni
        "\u1ff7\u1ff6\u0345" + //Omega perispomeni hypogegrammeni
        "\u1ff8\u039f\u0300" + //Omicron varia uppercase
        "\u1ff9\u038c\uffff" + //Omicron tonos uppercase
        "\u1ffa\u03a9\u0300" + //Omega varia uppercase
        "\u1ffb\u038f\uffff" + //Omega tonos uppercase
        "\u1ffc\u03a9\u0345" + //Omega hypogegrammeni uppercase
        "\u1ffd\u00b4\uffff" + //Greek acute accent
        "\u2000\u2002\uffff" + //En quad
        "\u2001\u2003\uffff" + //Em quad
        "\u2126\u03a9\uffff" + //Ohm sign
        "\u212aK\uffff" +      //Kelvin sign
        "\u212b\u00c5\uffff" + //Angstrom sign

        // Arrows and mathematical operators
        "\u219a\u2190\u0338" + //leftwards arrow with stroke
        "\u219b\u2192\u0338" + //rightwards arrow with stroke
        "\u21ae\u2194\u0338" + //left right arrow with stroke
        "\u21cd\u21d0\u0338" + //leftwards double arrow with stroke
        "\u21ce\u21d4\u0338" + //left right double arrow with stroke
        "\u21cf\u21d2\u0338" + //rightwards double arrow with stroke
        "\u2204\u2203\u0338" + //there does not exist
        "\u2209\u2208\u0338" + //not an element of
        "\u220c\u220b\u0338" + //does not contain as member
        "\u2224\u2223\u0338" + //does not divide
        "\u2226\u2225\u0338" + //not parallel to
        "\u2241\u223c\u0338" + //not tilde
        "\u2244\u2243\u0338" + //not asymptotically equal to
        "\u2247\u2245\u0338" + //neither approximately nor actually equal to
        "\u2249\u2248\u0338" + //not almost equal to
        "\u2260=\u0338" +      //not equal
        "\u2262\u2261\u0338" + //not identical to
        "\u226d\u224d\u0338" + //not equivalent to
        "\u226e<\u0338" +      //not less
        "\u226f>\u0338" +      //not greater
        "\u2270\u2264\u0338" + //neither less-than nor equal to
        "\u2271\u2265\u0338" + //neither greater-than nor equal to
        "\u2274\u2272\u0338" + //neither less-than nor equivalent to
        "\u2275\u2273\u0338" + //neither greater-than nor equivalent to
        "\u2278\u2276\u0338" + //neither less-than nor greater-than
        "\u2279\u2277\u0338" + //neither greater-than nor less-than
        "\u2280\u227a\u0338" + //does not precede
        "\u2281\u227b\u0338" + //does not succeed
        "\u2284\u2282\u0338" + //not a subset of
        "\u2285\u2283\u0338" + //not a superset of
        "\u2288\u2286\u0338" + //neither a subset of nor equal to
        "\u2289\u2287\u0338" + //neither a superset of nor equal to
        "\u22ac\u22a2\u0338" + //does not prove
        "\u22ad\u22a8\u0338" + //not true
        "\u22ae\u22a9\u0338" + //does not force
        "\u22af\u22ab\u0338" + //negated double vertical bar double right turnstile
        "\u22e0\u227c\u0338" + //does not precede or equal
        "\u22e1\u227d\u0338" + //does not succeed or equal
        "\u22e2\u2291\u0338" + //not square image of or equal to
        "\u22e3\u2292\u0338" + //not square original of or equal to
        "\u22ea\u22b2\u0338" + //not normal subgroup of
        "\u22eb\u22b3\u0338" + //does not contain as normal subgroup
        "\u22ec\u22b4\u0338" + //not normal subgroup of or equal to
        "\u22ed\u22b5\u0338" + //does not contain as normal subgroup or equal
        "\u2329\u3008\uffff" + //left angle bracket
        "\u232a\u3009\uffff" + //right angle bracket

        // Hiragana
        "\u304c\u304b\u3099" + //ga
        "\u304e\u304d\u3099" + //gi
        "\u3050\u304f\u3099" + //gu
        "\u3052\u3051\u3099" + //ge
        "\u3054\u3053\u3099" + //go
        "\u3056\u3055\u3099" + //za
        "\u3058\u3057\u3099" + //zi
        "\u305a\u3059\u3099" + //zu
        "\u305c\u305b\u3099" + //ze
        "\u305e\u305d\u3099" + //zo
        "\u3060\u305f\u3099" + //da
        "\u3062\u3061\u3099" + //di
        "\u3065\u3064\u3099" + //du
        "\u3067\u3066\u3099" + //de
        "\u3069\u3068\u3099" + //do
        "\u3070\u306f\u3099" + //ba
        "\u3071\u306f\u309a" + //pa
        "\u3073\u3072\u3099" + //bi
        "\u3074\u3072\u309a" + //pi
        "\u3076\u3075\u3099" + //bu
        "\u3077\u3075\u309a" + //pu
        "\u3079\u3078\u3099" + //be
        "\u307a\u3078\u309a" + //pe
        "\u307c\u307b\u3099" + //bo
        "\u307d\u307b\u309a" + //po
        "\u3094\u3046\u3099" + //vu
        "\u309e\u309d\u3099" + //voiced iteration mark

        // Katakana
        "\u30ac\u30ab\u3099" + //ga
        "\u30ae\u30ad\u3099" + //gi
        "\u30b0\u30af\u3099" + //gu
        "\u30b2\u30b1\u3099" + //ge
        "\u30b4\u30b3\u3099" + //go
        "\u30b6\u30b5\u3099" + //za
        "\u30b8\u30b7\u3099" + //zi
        "\u30ba\u30b9\u3099" + //zu
        "\u30bc\u30bb\u3099" + //ze
        "\u30be\u30bd\u3099" + //zo
        "\u30c0\u30bf\u3099" + //da
        "\u30c2\u30c1\u3099" + //di
        "\u30c5\u30c4\u3099" + //du
        "\u30c7\u30c6\u3099" + //de
        "\u30c9\u30c8\u3099" + //do
        "\u30d0\u30cf\u3099" + //ba
        "\u30d1\u30cf\u309a" + //pa
        "\u30d3\u30d2\u3099" + //bi
        "\u30d4\u30d2\u309a" + //pi
        "\u30d6\u30d5\u3099" + //bu
        "\u30d7\u30d5\u309a" + //pu
        "\u30d9\u30d8\u3099" + //be
        "\u30da\u30d8\u309a" + //pe
        "\u30dc\u30db\u3099" + //bo
        "\u30dd\u30db\u309a" + //po
        "\u30f4\u30a6\u3099" + //vu
        "\u30f7\u30ef\u3099" + //va
        "\u30f8\u30f0\u3099" + //vi
        "\u30f9\u30f1\u3099" + //ve
        "\u30fa\u30f2\u3099" + //vo
        "\u30fe\u30fd\u3099" + //voiced iteration mark

        // CJK compatibility ideographs
        "\uf900\u8c48\uffff" +
        "\uf901\u66f4\uffff" +
        "\uf902\u8eca\uffff" +
        "\uf903\u8cc8\uffff" +
        "\uf904\u6ed1\uffff" +
        "\uf905\u4e32\uffff" +
        "\uf906\u53e5\uffff" +
        "\uf907\u9f9c\uffff" +
        "\uf908\u9f9c\uffff" +
        "\uf909\u5951\uffff" +
        "\uf90a\u91d1\uffff" +
        "\uf90b\u5587\uffff" +
        "\uf90c\u5948\uffff" +
        "\uf90d\u61f6\uffff" +
        "\uf90e\u7669\uffff" +
        "\uf90f\u7f85\uffff" +
        "\uf910\u863f\uffff" +
        "\uf911\u87ba\uffff" +
        "\uf912\u88f8\uffff" +
        "\uf913\u908f\uffff" +
        "\uf914\u6a02\uffff" +
        "\uf915\u6d1b\uffff" +
        "\uf916\u70d9\uffff" +
        "\uf917\u73de\uffff" +
        "\uf918\u843d\uffff" +
        "\uf919\u916a\uffff" +
        "\uf91a\u99f1\uffff" +
        "\uf91b\u4e82\uffff" +
        "\uf91c\u5375\uffff" +
        "\uf91d\u6b04\uffff" +
        "\uf91e\u721b\uffff" +
        "\uf91f\u862d\uffff" +
        "\uf920\u9e1e\uffff" +
        "\uf921\u5d50\uffff" +
        "\uf922\u6feb\uffff" +
        "\uf923\u85cd\uffff" +
        "\uf924\u8964\uffff" +
        "\uf925\u62c9\uffff" +
        "\uf926\u81d8\uffff" +
        "\uf927\u881f\uffff" +
        "\uf928\u5eca\uffff" +
        "\uf929\u6717\uffff" +
        "\uf92a\u6d6a\uffff" +
        "\uf92b\u72fc\uffff" +
        "\uf92c\u90ce\uffff" +
        "\uf92d\u4f86\uffff" +
        "\uf92e\u51b7\uffff" +
        "\uf92f\u52de\uffff" +
        "\uf930\u64c4\uffff" +
        "\uf931\u6ad3\uffff" +
        "\uf932\u7210\uffff" +
        "\uf933\u76e7\uffff" +
        "\uf934\u8001\uffff" +
        "\uf935\u8606\uffff" +
        "\uf936\u865c\uffff" +
        "\uf937\u8def\uffff" +
        "\uf938\u9732\uffff" +
        "\uf939\u9b6f\uffff" +
        "\uf93a\u9dfa\uffff" +
        "\uf93b\u788c\uffff" +
        "\uf93c\u797f\uffff" +
        "\uf93d\u7da0\uffff" +
        "\uf93e\u83c9\uffff" +
        "\uf93f\u9304\uffff" +
        "\uf940\u9e7f\uffff" +
        "\uf941\u8ad6\uffff" +
        "\uf942\u58df\uffff" +
        "\uf943\u5f04\uffff" +
        "\uf944\u7c60\uffff" +
        "\uf945\u807e\uffff" +
        "\uf946\u7262\uffff" +
        "\uf947\u78ca\uffff" +
        "\uf948\u8cc2\uffff" +
        "\uf949\u96f7\uffff" +
        "\uf94a\u58d8\uffff" +
        "\uf94b\u5c62\uffff" +
        "\uf94c\u6a13\uffff" +
        "\uf94d\u6dda\uffff" +
        "\uf94e\u6f0f\uffff" +
        "\uf94f\u7d2f\uffff" +
        "\uf950\u7e37\uffff" +
        "\uf951\u96fb\uffff" +
        "\uf952\u52d2\uffff" +
        "\uf953\u808b\uffff" +
        "\uf954\u51dc\uffff" +
        "\uf955\u51cc\uffff" +
        "\uf956\u7a1c\uffff" +
        "\uf957\u7dbe\uffff" +
        "\uf958\u83f1\uffff" +
        "\uf959\u9675\uffff" +
        "\uf95a\u8b80\uffff" +
        "\uf95b\u62cf\uffff" +
        "\uf95c\u6a02\uffff" +
        "\uf95d\u8afe\uffff" +
        "\uf95e\u4e39\uffff" +
        "\uf95f\u5be7\uffff" +
        "\uf960\u6012\uffff" +
        "\uf961\u7387\uffff" +
        "\uf962\u7570\uffff" +
        "\uf963\u5317\uffff" +
        "\uf964\u78fb\uffff" +
        "\uf965\u4fbf\uffff" +
        "\uf966\u5fa9\uffff" +
        "\uf967\u4e0d\uffff" +
        "\uf968\u6ccc\uffff" +
        "\uf969\u6578\uffff" +
        "\uf96a\u7d22\uffff" +
        "\uf96b\u53c3\uffff" +
        "\uf96c\u585e\uffff" +
        "\uf96d\u7701\uffff" +
        "\uf96e\u8449\uffff" +
        "\uf96f\u8aaa\uffff" +
        "\uf970\u6bba\uffff" +
        "\uf971\u8fb0\uffff" +
        "\uf972\u6c88\uffff" +
        "\uf973\u62fe\uffff" +
        "\uf974\u82e5\uffff" +
        "\uf975\u63a0\uffff" +
        "\uf976\u7565\uffff" +
        "\uf977\u4eae\uffff" +
        "\uf978\u5169\uffff" +
        "\uf979\u51c9\uffff" +
        "\uf97a\u6881\uffff" +
        "\uf97b\u7ce7\uffff" +
        "\uf97c\u826f\uffff" +
        "\uf97d\u8ad2\uffff" +
        "\uf97e\u91cf\uffff" +
        "\uf97f\u52f5\uffff" +
        "\uf980\u5442\uffff" +
        "\uf981\u5973\uffff" +
        "\uf982\u5eec\uffff" +
        "\uf983\u65c5\uffff" +
        "\uf984\u6ffe\uffff" +
        "\uf985\u792a\uffff" +
        "\uf986\u95ad\uffff" +
        "\uf987\u9a6a\uffff" +
        "\uf988\u9e97\uffff" +
        "\uf989\u9ece\uffff" +
        "\uf98a\u529b\uffff" +
        "\uf98b\u66c6\uffff" +
        "\uf98c\u6b77\uffff" +
        "\uf98d\u8f62\uffff" +
        "\uf98e\u5e74\uffff" +
        "\uf98f\u6190\uffff" +
        "\uf990\u6200\uffff" +
        "\uf991\u649a\uffff" +
        "\uf992\u6f23\uffff" +
        "\uf993\u7149\uffff" +
        "\uf994\u7489\uffff" +
        "\uf995\u79ca\uffff" +
        "\uf996\u7df4\uffff" +
        "\uf997\u806f\uffff" +
        "\uf998\u8f26\uffff" +
        "\uf999\u84ee\uffff" +
        "\uf99a\u9023\uffff" +
        "\uf99b\u934a\uffff" +
        "\uf99c\u5217\uffff" +
        "\uf99d\u52a3\uffff" +
        "\uf99e\u54bd\uffff" +
        "\uf99f\u70c8\uffff" +
        "\uf9a0\u88c2\uffff" +
        "\uf9a1\u8aaa\uffff" +
        "\uf9a2\u5ec9\uffff" +
        "\uf9a3\u5ff5\uffff" +
        "\uf9a4\u637b\uffff" +
        "\uf9a5\u6bae\uffff" +
        "\uf9a6\u7c3e\uffff" +
        "\uf9a7\u7375\uffff" +
        "\uf9a8\u4ee4\uffff" +
        "\uf9a9\u56f9\uffff" +
        "\uf9aa\u5be7\uffff" +
        "\uf9ab\u5dba\uffff" +
        "\uf9ac\u601c\uffff" +
        "\uf9ad\u73b2\uffff" +
        "\uf9ae\u7469\uffff" +
        "\uf9af\u7f9a\uffff" +
        "\uf9b0\u8046\uffff" +
        "\uf9b1\u9234\uffff" +
        "\uf9b2\u96f6\uffff" +
        "\uf9b3\u9748\uffff" +
        "\uf9b4\u9818\uffff" +
        "\uf9b5\u4f8b\uffff" +
        "\uf9b6\u79ae\uffff" +
        "\uf9b7\u91b4\uffff" +
        "\uf9b8\u96b8\uffff" +
        "\uf9b9\u60e1\uffff" +
        "\uf9ba\u4e86\uffff" +
        "\uf9bb\u50da\uffff" +
        "\uf9bc\u5bee\uffff" +
        "\uf9bd\u5c3f\uffff" +
        "\uf9be\u6599\uffff" +
        "\uf9bf\u6a02\uffff" +
        "\uf9c0\u71ce\uffff" +
        "\uf9c1\u7642\uffff" +
        "\uf9c2\u84fc\uffff" +
        "\uf9c3\u907c\uffff" +
        "\uf9c4\u9f8d\uffff" +
        "\uf9c5\u6688\uffff" +
        "\uf9c6\u962e\uffff" +
        "\uf9c7\u5289\uffff" +
        "\uf9c8\u677b\uffff" +
        "\uf9c9\u67f3\uffff" +
        "\uf9ca\u6d41\uffff" +
        "\uf9cb\u6e9c\uffff" +
        "\uf9cc\u7409\uffff" +
        "\uf9cd\u7559\uffff" +
        "\uf9ce\u786b\uffff" +
        "\uf9cf\u7d10\uffff" +
        "\uf9d0\u985e\uffff" +
        "\uf9d1\u516d\uffff" +
        "\uf9d2\u622e\uffff" +
        "\uf9d3\u9678\uffff" +
        "\uf9d4\u502b\uffff" +
        "\uf9d5\u5d19\uffff" +
        "\uf9d6\u6dea\uffff" +
        "\uf9d7\u8f2a\uffff" +
        "\uf9d8\u5f8b\uffff" +
        "\uf9d9\u6144\uffff" +
        "\uf9da\u6817\uffff" +
        "\uf9db\u7387\uffff" +
        "\uf9dc\u9686\uffff" +
        "\uf9dd\u5229\uffff" +
        "\uf9de\u540f\uffff" +
        "\uf9df\u5c65\uffff" +
        "\uf9e0\u6613\uffff" +
        "\uf9e1\u674e\uffff" +
        "\uf9e2\u68a8\uffff" +
        "\uf9e3\u6ce5\uffff" +
        "\uf9e4\u7406\uffff" +
        "\uf9e5\u75e2\uffff" +
        "\uf9e6\u7f79\uffff" +
        "\uf9e7\u88cf\uffff" +
        "\uf9e8\u88e1\uffff" +
        "\uf9e9\u91cc\uffff" +
        "\uf9ea\u96e2\uffff" +
        "\uf9eb\u533f\uffff" +
        "\uf9ec\u6eba\uffff" +
        "\uf9ed\u541d\uffff" +
        "\uf9ee\u71d0\uffff" +
        "\uf9ef\u7498\uffff" +
        "\uf9f0\u85fa\uffff" +
        "\uf9f1\u96a3\uffff" +
        "\uf9f2\u9c57\uffff" +
        "\uf9f3\u9e9f\uffff" +
        "\uf9f4\u6797\uffff" +
        "\uf9f5\u6dcb\uffff" +
        "\uf9f6\u81e8\uffff" +
        "\uf9f7\u7acb\uffff" +
        "\uf9f8\u7b20\uffff" +
        "\uf9f9\u7c92\uffff" +
        "\uf9fa\u72c0\uffff" +
        "\uf9fb\u7099\uffff" +
        "\uf9fc\u8b58\uffff" +
        "\uf9fd\u4ec0\uffff" +
        "\uf9fe\u8336\uffff" +
        "\uf9ff\u523a\uffff" +
        "\ufa00\u5207\uffff" +
        "\ufa01\u5ea6\uffff" +
        "\ufa02\u62d3\uffff" +
        "\ufa03\u7cd6\uffff" +
        "\ufa04\u5b85\uffff" +
        "\ufa05\u6d1e\uffff" +
        "\ufa06\u66b4\uffff" +
        "\ufa07\u8f3b\uffff" +
        "\ufa08\u884c\uffff" +
        "\ufa09\u964d\uffff" +
        "\ufa0a\u898b\uffff" +
        "\ufa0b\u5ed3\uffff" +
        "\ufa0c\u5140\uffff" +
        "\ufa0d\u55c0\uffff" +
        "\ufa10\u585a\uffff" +
        "\ufa12\u6674\uffff" +
        "\ufa15\u51de\uffff" +
        "\ufa16\u732a\uffff" +
        "\ufa17\u76ca\uffff" +
        "\ufa18\u793c\uffff" +
        "\ufa19\u795e\uffff" +
        "\ufa1a\u7965\uffff" +
        "\ufa1b\u798f\uffff" +
        "\ufa1c\u9756\uffff" +
        "\ufa1d\u7cbe\uffff" +
        "\ufa1e\u7fbd\uffff" +
        "\ufa20\u8612\uffff" +
        "\ufa22\u8af8\uffff" +
        "\ufa25\u9038\uffff" +
        "\ufa26\u90fd\uffff" +
        "\ufa2a\u98ef\uffff" +
        "\ufa2b\u98fc\uffff" +
        "\ufa2c\u9928\uffff" +
        "\ufa2d\u9db4\uffff" +

        // Hebrew presentation forms
        "\ufb1d\u05d9\u05b4" +
        "\ufb1f\u05f2\u05b7" +
        "\ufb2a\u05e9\u05c1" +
        "\ufb2b\u05e9\u05c2" +
        "\ufb2c\ufb49\u05c1" +
        "\ufb2d\ufb49\u05c2" +
        "\ufb2e\u05d0\u05b7" +
        "\ufb2f\u05d0\u05b8" +
        "\ufb30\u05d0\u05bc" +
        "\ufb31\u05d1\u05bc" +
        "\ufb32\u05d2\u05bc" +
        "\ufb33\u05d3\u05bc" +
        "\ufb34\u05d4\u05bc" +
        "\ufb35\u05d5\u05bc" +
        "\ufb36\u05d6\u05bc" +
        "\ufb38\u05d8\u05bc" +
        "\ufb39\u05d9\u05bc" +
        "\ufb3a\u05da\u05bc" +
        "\ufb3b\u05db\u05bc" +
        "\ufb3c\u05dc\u05bc" +
        "\ufb3e\u05de\u05bc" +
        "\ufb40\u05e0\u05bc" +
        "\ufb41\u05e1\u05bc" +
        "\ufb43\u05e3\u05bc" +
        "\ufb44\u05e4\u05bc" +
        "\ufb46\u05e6\u05bc" +
        "\ufb47\u05e7\u05bc" +
        "\ufb48\u05e8\u05bc" +
        "\ufb49\u05e9\u05bc" +
        "\ufb4a\u05ea\u05bc" +
        "\ufb4b\u05d5\u05b9" +
        "\ufb4c\u05d1\u05bf" +
        "\ufb4d\u05db\u05bf" +
        "\ufb4e\u05e4\u05bf";
}
