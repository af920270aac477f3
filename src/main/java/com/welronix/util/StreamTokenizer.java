/*
 * Splits a character stream into words separated by spaces, tabs and carriage returns, reporting
 * each newline as TT_EOL and the stream's end as TT_EOF. The constructor reads one character ahead
 * into next, and each nextToken call skips whitespace, classifies that character, then either
 * collects a word into sval or consumes it.
 */
package com.welronix.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Minimal version of StreamTokenizer that only supports word tokens.
 */
public class StreamTokenizer {

    public static final int TT_EOF = 0;
    public static final int TT_EOL = 1;
    public static final int TT_WORD = 2;

    private Reader reader;
    /**
     * The character read ahead but not yet consumed, or -1 once the reader is exhausted.
     */
    private int next;

    public int ttype = -1;
    /**
     * Set only by word tokens, so after TT_EOL or TT_EOF it still holds the previous word.
     */
    public String sval;

    public StreamTokenizer(Reader reader) throws IOException {
        this.reader = reader;
        next = this.reader.read();
    }

    private boolean isWhitespace(int c) {
        return (c == ' ') || (c == '\t') || (c == '\r');
    }

    private boolean isEndOfLine(int c) {
        return c == '\n';
    }

    private boolean isEndOfFile(int c) {
        return c == -1;
    }

    private int typeForCharacter(int c) {
        if (isEndOfLine(c)) {
            return TT_EOL;
        } else if (isEndOfFile(c)) {
            return TT_EOF;
        }

        return TT_WORD;
    }

    private void eatWhitespace() throws IOException {
        while (isWhitespace(next)) {
            if (isEndOfFile(next) || isEndOfLine(next)) {
                return;
            } else {
                next = reader.read();
            }
        }
    }

    public int nextToken() throws IOException {
        eatWhitespace();

        ttype = typeForCharacter(next);

        if (ttype == TT_WORD) {
            StringBuffer word = new StringBuffer();

            // For "ab cd\n", successive calls give "ab", "cd", then TT_EOL; the space or newline
            // ending a word stays in next for the following call.
            while (!isWhitespace(next)) {
                if (isEndOfFile(next) || isEndOfLine(next)) {
                    break;
                } else {
                    word.append((char) next);
                    next = reader.read();
                }
            }

            sval = word.toString();
        } else {
            // Consumes the newline; at end of file the reader normally keeps returning -1, so
            // TT_EOF repeats.
            next = reader.read();
        }

        return ttype;
    }
}
