package com.welronix.util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class StringUtil
{
    /**
     * Splits on every occurrence of sep. A separator at either end, or two in a row, gives an
     * empty string, so the array always has at least one element. For example, "a,,b" split on ","
     * gives ["a", "", "b"].
     */
    public static String[] componentsSeparatedByString(String base, String sep)
    {
        Vector components = new Vector();
        
        int i = 0;
        while (true)
        {
            int j = base.indexOf(sep, i);
            if (j < 0)
                break;
            
            components.addElement(base.substring(i, j));
            i = j + sep.length();
        }
        components.addElement(base.substring(i));
        
        String[] componentArray = new String[components.size()];
        components.copyInto(componentArray);
        
        return componentArray;
    }
    
    // Control characters, space, characters from '{' upward and URL-reserved
    // punctuation all get percent-escaped.
    private static boolean needsEscape(char c)
    {
        if (c <= ' ' || c >= 123)
            return true;
        switch (c)
        {
            case '"':
            case '#':
            case '%':
            case '&':
            case '/':
            case ':':
            case ';':
            case '<':
            case '=':
            case '>':
            case '?':
            case '@':
            case '[':
            case ']':
            case '\\':
            case '^':
            case '`':
                return true;
            default:
                return false;
        }
    }
    
    private static boolean isSurrogatePair(String str, int location)
    {
        if (location + 1 >= str.length())
            return false;
        char hi = str.charAt(location);
        char lo = str.charAt(location + 1);
        return hi >= 0xD800 && hi <= 0xDBFF && lo >= 0xDC00 && lo <= 0xDFFF;
    }
    
    private static String escapeByte(byte b)
    {
        // Masking with 0xFF maps the signed byte to 0..255, so (byte)0xE9 becomes "%e9" and not
        // "%ffffffe9". Padding keeps two digits, so 0x0A becomes "%0a". Hex digits come out in
        // lower case.
        return "%" + leftPad(Integer.toHexString(b & 0xFF), 2, '0');
    }
    
    private static String escapeCharacter(String str, int location)
    {
        final char c = str.charAt(location);
        // 0x7F itself takes the UTF-8 path below, which also yields one byte.
        if (c < 0x7F) // ascii characters, just escape one byte
            return escapeByte((byte)c);
        
        // A surrogate pair is taken whole so that it is encoded as one four-byte code point, not
        // as two separate halves.
        String nextChar = str.substring(location, isSurrogatePair(str, location) ? location + 2 : location + 1);
        StringBuffer out = new StringBuffer();
        try {
            // If this throws, out stays empty and the character is dropped from the result.
            byte[] bytes = nextChar.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++)
                out.append(escapeByte(bytes[i]));
        }catch(UnsupportedEncodingException e)
        {
            // this should never happen
            System.out.println("UTF-8 is unsupported...?");
        }
        return out.toString();
    }
    
    public static String escapeString(String inStr)
    {
        final int len = inStr.length();
        
        // out is created only on the first escape, so an input that needs no escaping is returned
        // as the same instance.
        StringBuffer out = null;
        int pos = 0;
        for (int i = 0; i < len; i++)
        {
            char c = inStr.charAt(i);
            if (needsEscape(c))
            {
                if (out == null)
                    out = new StringBuffer(inStr.length() + 10);
                
                out.append(inStr.substring(pos, i));
                
                out.append(escapeCharacter(inStr, i));
                // The low surrogate was already encoded with its high half, so it is skipped here.
                if (isSurrogatePair(inStr, i))
                    i++;
                // pos marks the start of the next unescaped run that still has to be copied.
                pos = i + 1;
            }
        }
        
        if (out == null)
            return inStr;
        
        out.append(inStr.substring(pos));
        return out.toString();
    }
    
    /**
     * Pads a string to the left until it is at least a given length.
     * 
     * If you think of the characters of this string as being lined up on the right, this will
     * add characters on the left. If the input string is longer than the desired length, the original
     * string will be returned.
     * 
     * @param str The string to pad
     * @param desiredLength the length the resulting string should be (note: if the original string is
     * longer than this, the original string is returned.)
     * @param padWith the character to use to pad the string
     * @return the input string, padded on the left if necessary to reach the desired length
     */
    public static String leftPad(String str, int desiredLength, char padWith)
    {
        // A negative shortfall returns str unchanged. A shortfall of zero runs the loop zero times
        // and returns an equal string.
        int paddingNeeded = desiredLength - str.length();
        if (paddingNeeded < 0)
            return str;
        else if (paddingNeeded == 1)
            return (padWith + str);
        
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < paddingNeeded; i++)
            buf.append(padWith);
        buf.append(str);
        return buf.toString();
    }
    
    // Replaces ampersand sequences of the form "&<digit>". Every occurrence
    // of '&' followed by the given digit is replaced by replaceWith. If
    // replaceWith is null, or the ampersand is followed by any other
    // character, the ampersand and that character are copied verbatim.
    // Digits outside 0..9 leave the string unchanged.
    public static String replace(String inStr, String replaceWith, int digit)
    {
        if (digit < 0 || digit > 9)
            return inStr;
        
        char searchFor = (char)('0' + digit);
        
        StringBuffer out = new StringBuffer(inStr.length() + 30);
        int oldPos = 0;
        // A match needs '&' plus one more character. The loop stops when fewer than two characters
        // remain, and a trailing lone '&' is copied by the tail append.
        while (oldPos >= 0 && oldPos < inStr.length() - 1)
        {
            int ampPos = inStr.indexOf('&', oldPos);
            if (ampPos < 0 || ampPos >= inStr.length() - 1)
                break;
            
            if (ampPos != oldPos)
                out.append(inStr.substring(oldPos, ampPos));
            
            if (inStr.charAt(ampPos + 1) == searchFor && replaceWith != null)
                out.append(replaceWith);
            else
                out.append(inStr.substring(ampPos, ampPos + 2));
            
            // Both characters are consumed, so the character after '&' is never rescanned. For
            // example, "a&1b" with digit 1 and "X" gives "aXb", while "&&1" stays "&&1".
            oldPos = ampPos + 2;
        }
        
        if (oldPos < inStr.length())
            out.append(inStr.substring(oldPos));
        
        return out.toString();
    }
    
    public static String replace(String inStr, String replaceThis, String withThis)
    {
        // The capacity assumes one replacement, and Math.max keeps it from going negative when
        // replaceThis is longer than the input.
        StringBuffer out = new StringBuffer(Math.max(0, inStr.length() - replaceThis.length() + withThis.length()));
        int pos = 0;
        while (true)
        {
            int i = inStr.indexOf(replaceThis, pos);
            if (i < 0)
                break;
            
            out.append(inStr.substring(pos, i));
            out.append(withThis);
            // The search resumes after the match, so matches are replaced left to right without
            // overlap. Replacing "aa" with "b" in "aaa" gives "ba".
            pos = i + replaceThis.length();
        }
        if (pos < inStr.length())
            out.append(inStr.substring(pos));
        return out.toString();
    }
}
