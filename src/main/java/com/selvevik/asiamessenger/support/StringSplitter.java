/*
 * Splits a string at every occurrence of a literal separator and keeps empty pieces.
 */
package com.selvevik.asiamessenger.support;

import java.util.Vector;

public class StringSplitter
{

    public static String[] split(String original,
                                 String separator)
    {
        Vector nodes = new Vector();

        // indexOf matches the separator as plain text, not as a pattern. Splitting "a,,b" on ","
        // gives a, empty, b, and "a," gives a and empty, so the result always has at least one
        // element.
        int index = original.indexOf(separator);
        while(index>=0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index+separator.length());
            index = original.indexOf(separator);
        }
        nodes.addElement(original);

        String[] result = new String[nodes.size()];

        if( nodes.size()>0 ) {
            for(int loop = 0; loop < nodes.size(); loop++)
                {
                    result[loop] = (String)nodes.elementAt(loop);
                }
        }

        return result;
    }

}
