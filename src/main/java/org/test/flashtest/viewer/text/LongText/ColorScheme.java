package org.test.flashtest.viewer.text.LongText;

import java.util.HashMap;

/**
 * Collection of mapping between color and token type. Abstraction of a scheme
 * which defines different color for different object.
 * <p>
 * See {@link TokenType} for available type.
 * 
 */
public class ColorScheme {

    /**
     * Different object that can be colored.
     * <p>
     * All defined type except {@link #BACKGROUND} mean the color of text.
     */
    public static enum TokenType {
        // @off
        /** Type of line comment. It mean any "// ..." between your code. */
        LINE_COMMENT,
        /** Type of block comment. It mean any "/* ... * /" between your code. */
        BLOCK_COMMENT,
        /** Type of javadoc. It mean any "/** ... * /" between your code. */
        DOC,
        /** Type of javadoc keywords. It mean any "@..." commonly in javadoc. */
        DOC_KEYWORD,
        /** Type of annotations. It mean any "@..." between your code. */
        ANNOTATION,
        /** Type of keywords. It mean "void\keyword\key\...". */
        KEYWORD,
        /** Type of number. It mean "46\9.325\...". */
        NUMBER,
        /** Type of string. It mean "&quot;...&quot;". */
        STRING,
        /** Type of character. It mean "'...'". */
        CHARACTER,
        /** Type for uncommon character. It mean "{\}\[\(\).\,\?\@\ ...". */
        CODE,
        /** Type for background. */
        BACKGROUND,
        /** Type for text line number. It mean 0, 1, 2, ... */
        LINE_NUMBER
        // @on
    }

    /**
     * Enumeration of available color scheme id.
     */
    public static enum ColorSchemeId {
        /** Default color scheme id. */
        Default( 0 ),

        /** Eclipse color scheme id. */
        Eclipse( 1 ),

        /** Kawa color scheme id. */
        Kawa( 2 ),

        /** Color scheme id for black&white mono view. */
        Monochrome( 3 );

        /**
         * Scans every id and returns the first whose value matches. Returns null when no id has
         * that value, so callers must check before use.
         */
        public static ColorSchemeId fromValue( final int value) {
            for ( final ColorSchemeId v : values()) {
                if ( v.x == value) {
                    return v;
                }
            }
            return null;
        }

        int x;

        ColorSchemeId( final int x) {
            this.x = x;
        }

        /**
         * This is the int that fromValue matches. Kawa gives 2, and fromValue(2) gives Kawa.
         */
        public int getValue() {
            return x;
        }
    };

    /**
     * Keys are TokenType and values are boxed Integer colors. The getters cast to Integer, so
     * storing any other value type fails with ClassCastException on read.
     */
    public HashMap colors = new HashMap();

    /**
     * 
     * Default constructor
     */
    public ColorScheme() {

    }

    /**
     * 
     * Create default color scheme.
     * 
     * @return a new instance of default color scheme
     */
    public static ColorScheme createDefaultScheme() {
        // Only the nine text token types are set. BACKGROUND, CODE and LINE_NUMBER stay unset, so
        // their getters throw on this scheme.
        final ColorScheme scheme = new ColorScheme();
        // Colors are 0xAARRGGBB ints. For example, 0xFF808080 has alpha 0xFF and red, green and
        // blue each 0x80.
        scheme.colors.put( TokenType.LINE_COMMENT, 0xFF808080 );
        scheme.colors.put( TokenType.BLOCK_COMMENT, 0xFF808080 );
        scheme.colors.put( TokenType.DOC, 0xFF629755 );
        scheme.colors.put( TokenType.DOC_KEYWORD, 0xFFCCCCCC );
        scheme.colors.put( TokenType.ANNOTATION, 0xFF808000 );
        scheme.colors.put( TokenType.KEYWORD, 0xFFCC7832 );
        scheme.colors.put( TokenType.NUMBER, 0xFF6897BB );
        scheme.colors.put( TokenType.STRING, 0xFF6A8759 );
        scheme.colors.put( TokenType.CHARACTER, 0xFF6A8759 );
        return scheme;
    }

    /**
     * 
     * Create dark color scheme.
     * 
     * @return a new instance of dark color scheme
     */
    public static ColorScheme createDarkScheme() {
        // Unlike the default and Eclipse schemes, this one sets all twelve token types, so every
        // getter returns a value.
        final ColorScheme scheme = new ColorScheme();
        scheme.colors.put( TokenType.LINE_COMMENT, 0xFF3F7F5F );
        scheme.colors.put( TokenType.BLOCK_COMMENT, 0xFF3F7F5F );
        scheme.colors.put( TokenType.DOC, 0xFF3F5FBF );
        scheme.colors.put( TokenType.DOC_KEYWORD, 0xFF7F9FBF );
        scheme.colors.put( TokenType.ANNOTATION, 0xFF646464 );
        scheme.colors.put( TokenType.KEYWORD, 0xFF7F0055 );
        scheme.colors.put( TokenType.NUMBER, 0xFF990000 );
        scheme.colors.put( TokenType.STRING, 0xFF2A00FF );
        scheme.colors.put( TokenType.CHARACTER, 0xFF990000 );

        scheme.colors.put( TokenType.BACKGROUND, 0xFFFFFFFF );
        scheme.colors.put( TokenType.CODE, 0xFF000000 );
        scheme.colors.put( TokenType.LINE_NUMBER, 0xFF808080 );
        return scheme;
    }

    /**
     * 
     * Create Kawa color scheme.
     * 
     * @return a new instance of Kawa color scheme
     */
    public static ColorScheme createKawaScheme() {
        final ColorScheme scheme = new ColorScheme();
        scheme.colors.put( TokenType.LINE_COMMENT, 0xFF008000 );
        scheme.colors.put( TokenType.BLOCK_COMMENT, 0xFF008000 );
        scheme.colors.put( TokenType.DOC, 0xFF008000 );
        scheme.colors.put( TokenType.DOC_KEYWORD, 0xFF005500 );
        scheme.colors.put( TokenType.ANNOTATION, 0xFF646464 );
        scheme.colors.put( TokenType.KEYWORD, 0xFF0000C0 );
        scheme.colors.put( TokenType.NUMBER, 0xFF990000 );
        scheme.colors.put( TokenType.STRING, 0xFF990000 );
        scheme.colors.put( TokenType.CHARACTER, 0xFF990000 );

        scheme.colors.put( TokenType.BACKGROUND, 0xFFFFFFFF );
        scheme.colors.put( TokenType.CODE, 0xFF000000 );
        scheme.colors.put( TokenType.LINE_NUMBER, 0xFF808080 );
        return scheme;
    }

    /**
     * 
     * Create Eclipse color scheme.
     * 
     * @return a new instance of Eclipse color scheme
     */
    public static ColorScheme createEclipseScheme() {
        // Like the default scheme, this leaves BACKGROUND, CODE and LINE_NUMBER unset, so check
        // hasColor before reading them.
        final ColorScheme scheme = new ColorScheme();
        scheme.colors.put( TokenType.LINE_COMMENT, 0xFF808080 );
        scheme.colors.put( TokenType.BLOCK_COMMENT, 0xFF808080 );
        scheme.colors.put( TokenType.DOC, 0xFF808080 );
        scheme.colors.put( TokenType.DOC_KEYWORD, 0xFFCCCCCC );
        scheme.colors.put( TokenType.ANNOTATION, 0xFF808000 );
        scheme.colors.put( TokenType.KEYWORD, 0xFF000080 );
        scheme.colors.put( TokenType.NUMBER, 0xFF0000FF );
        scheme.colors.put( TokenType.STRING, 0xFF008000 );
        scheme.colors.put( TokenType.CHARACTER, 0xFF008000 );
        return scheme;
    }

    /**
     * 
     * Create Monochrome color scheme.
     * 
     * @return a new instance of Monochrome color scheme
     */
    public static ColorScheme createMonochromeScheme() {
        final ColorScheme scheme = new ColorScheme();
        scheme.colors.put( TokenType.LINE_COMMENT, 0xFF000000 );
        scheme.colors.put( TokenType.BLOCK_COMMENT, 0xFF000000 );
        scheme.colors.put( TokenType.DOC, 0xFF000000 );
        scheme.colors.put( TokenType.DOC_KEYWORD, 0xFF000000 );
        scheme.colors.put( TokenType.ANNOTATION, 0xFF000000 );
        scheme.colors.put( TokenType.KEYWORD, 0xFF000000 );
        scheme.colors.put( TokenType.NUMBER, 0xFF000000 );
        scheme.colors.put( TokenType.STRING, 0xFF000000 );
        scheme.colors.put( TokenType.CHARACTER, 0xFF000000 );

        scheme.colors.put( TokenType.BACKGROUND, 0xFFFFFFFF );
        scheme.colors.put( TokenType.CODE, 0xFF000000 );
        scheme.colors.put( TokenType.LINE_NUMBER, 0xFF000000 );
        return scheme;
    }

    /**
     * After this, every getter throws until colors are put back.
     */
    public void clear() {
        colors.clear();
    }

    /**
     * Each getter unboxes the stored Integer. A token type with no entry throws
     * NullPointerException rather than returning a fallback color.
     */
    public int getAnnotationColor() {
        return (Integer)colors.get( TokenType.ANNOTATION );
    }

    public int getBackgroundColor() {
        return (Integer)colors.get( TokenType.BACKGROUND );
    }

    public int getBlockCommentColor() {
        return (Integer)colors.get( TokenType.BLOCK_COMMENT );
    }

    public int getCharacterColor() {
        return (Integer)colors.get( TokenType.CHARACTER );
    }

    public int getCodeColor() {
        return (Integer)colors.get( TokenType.CODE );
    }

    public int getDocColor() {
        return (Integer)colors.get( TokenType.DOC );
    }

    public int getDocKeywordColor() {
        return (Integer)colors.get( TokenType.DOC_KEYWORD );
    }

    public int getKeywordColor() {
        return (Integer)colors.get( TokenType.KEYWORD );
    }

    public int getLineCommentColor() {
        return (Integer)colors.get( TokenType.LINE_COMMENT );
    }

    public int getLineNumberColor() {
        return (Integer)colors.get( TokenType.LINE_NUMBER );
    }

    public int getNumberColor() {
        return (Integer)colors.get( TokenType.NUMBER );
    }

    public int getStringColor() {
        return (Integer)colors.get( TokenType.STRING );
    }

    /**
     * Returns true whenever the key is present. A key mapped to null still counts, though its
     * getter would then throw.
     */
    public boolean hasColor( final TokenType tokenType) {
        if ( colors.containsKey( tokenType)) {
            return true;
        } else {
            return false;
        }
    }

}
