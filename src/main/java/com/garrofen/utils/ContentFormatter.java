package com.garrofen.utils;

/** Post content as submitted: trailing spaces dropped from each line, at most one blank line in a row, trimmed. */
public class ContentFormatter {

    public static String format(String content) {
        return content.replace("\r\n", "\n").replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }
}
