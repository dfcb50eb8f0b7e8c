/*
 * Sorts every character of JavaScript source into code or text in one forward scan, so the
 * transformer's passes can rewrite code without touching strings, comments, regular expressions or
 * template text. codeMask does the scan and tracks template nesting and the previous token to tell
 * a regular expression from a division. keywordAt, matching and splitTopLevel then read that mask,
 * while skipTrivia, identifierEnd and isIdentifier read raw characters. All positions are indices
 * into one source string, and a Range is half-open.
 */
package com.quanelix.kubeloader.scripts.modernjs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Lexical helpers for the transformer's passes. A "code" character is one outside string literals,
 * comments, regular-expression literals and the text of template literals.
 */
final class JsLexical {
    private static final Set<String> RESERVED = Set.of(
        "await", "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
        "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "implements",
        "import", "in", "instanceof", "interface", "let", "new", "null", "package", "private", "protected",
        "public", "return", "static", "super", "switch", "this", "throw", "true", "try", "typeof", "var",
        "void", "while", "with", "yield");
    /**
     * After these words a `/` starts a regular expression, as after an operator.
     */
    private static final Set<String> BEFORE_EXPRESSION = Set.of(
        "return", "typeof", "instanceof", "in", "of", "new", "delete", "void", "throw", "case", "do", "else", "yield", "await");

    private JsLexical() {
    }

    record Range(int start, int end) {
        String text(String source) {
            return source.substring(start, end);
        }
    }

    /**
     * Inside a template, `${` and its closing `}` are text, and the expression between them is
     * code. The line break that ends a `//` comment is code.
     */
    static boolean[] codeMask(String source) {
        int length = source.length();
        // Every slot starts false, so whatever a branch below skips over stays text; only the last
        // branch marks code.
        boolean[] code = new boolean[length];
        // The brace depth at which each open `${` was entered; the `}` that returns to it resumes
        // the template text.
        Deque<Integer> templates = new ArrayDeque<>();
        int braces = 0;
        // The last code character that is not whitespace, and whether a literal ended after it.
        // Together they tell a regular expression from a division.
        int previousToken = -1;
        boolean literal = false;
        int index = 0;
        while (index < length) {
            char character = source.charAt(index);
            int comment = commentEnd(source, index);
            if (comment > index) {
                index = comment;
            } else if (character == '\'' || character == '"') {
                index = stringEnd(source, index);
                literal = true;
            } else if (character == '`' || character == '}' && !templates.isEmpty() && templates.peek() == braces) {
                if (character == '}') templates.pop();
                index = templateText(source, index + 1, templates, braces);
                // literal is set only when the template closed. When it stopped at `${`,
                // previousToken is that `{`, which regexAllowed reads as an operator, so
                // `${/x/.source}` opens a regex.
                literal = source.charAt(index - 1) == '`';
                previousToken = index - 1;
            } else if (character == '/' && regexAllowed(source, previousToken, literal)) {
                index = regexEnd(source, index);
                literal = true;
            } else {
                code[index] = true;
                if (character == '{') braces++;
                else if (character == '}') braces--;
                if (!Character.isWhitespace(character)) {
                    previousToken = index;
                    literal = false;
                }
                index++;
            }
        }
        return code;
    }

    /**
     * An unterminated string stops before the line break, so only its own line is lost, or at the
     * end of input. A backslash skips the next character, including a quote or a line break.
     */
    private static int stringEnd(String source, int open) {
        char quote = source.charAt(open);
        int index = open + 1;
        while (index < source.length()) {
            char character = source.charAt(index);
            if (character == '\\') index += 2;
            else if (character == quote) return index + 1;
            else if (character == '\n' || character == '\r') return index;
            else index++;
        }
        return source.length();
    }

    /**
     * Returns the index after the closing backtick, or after a `${`, which it records as open.
     */
    private static int templateText(String source, int start, Deque<Integer> templates, int braces) {
        // A backslash skips one character, so an escaped backtick or `\${` stays text. The braces
        // value pushed here is what codeMask later compares a `}` against.
        int index = start;
        while (index < source.length()) {
            char character = source.charAt(index);
            if (character == '\\') index += 2;
            else if (character == '`') return index + 1;
            else if (source.startsWith("${", index)) {
                templates.push(braces);
                return index + 2;
            } else index++;
        }
        return source.length();
    }

    /**
     * After a literal, `)` or `]` a slash divides. After any other non-identifier character, or at
     * the start, it opens a regex. After a word it opens one only if the word is in
     * BEFORE_EXPRESSION. So `1 / 2` and `x / y` divide, while `(/a/` and `return /a/` are regexes.
     */
    private static boolean regexAllowed(String source, int previousToken, boolean literal) {
        if (literal) return false;
        if (previousToken < 0) return true;
        char character = source.charAt(previousToken);
        if (character == ')' || character == ']') return false;
        if (!isIdentifierPart(character)) return true;
        int wordStart = previousToken;
        while (wordStart > 0 && isIdentifierPart(source.charAt(wordStart - 1))) wordStart--;
        return BEFORE_EXPRESSION.contains(source.substring(wordStart, previousToken + 1));
    }

    /**
     * A `/` inside a `[...]` class does not close the literal, and a line break ends an
     * unterminated one just before it. The flags after the closing slash are consumed too, so all
     * of `/[/]/gi` is text.
     */
    private static int regexEnd(String source, int open) {
        int index = open + 1;
        boolean inClass = false;
        while (index < source.length()) {
            char character = source.charAt(index);
            if (character == '\\') {
                index += 2;
                continue;
            }
            if (character == '\n' || character == '\r') return index;
            index++;
            if (character == '[') inClass = true;
            else if (character == ']') inClass = false;
            else if (character == '/' && !inClass) return identifierEnd(source, index);
        }
        return source.length();
    }

    /**
     * The whole word must be code, with no identifier character around it and no `.` before it, so
     * `obj.super()` and `x.class` are not keywords.
     */
    static boolean keywordAt(String source, boolean[] code, int index, String word) {
        if (!source.startsWith(word, index)) return false;
        int end = index + word.length();
        for (int position = index; position < end; position++) {
            if (!code[position]) return false;
        }
        if (index > 0 && (isIdentifierPart(source.charAt(index - 1)) || source.charAt(index - 1) == '.')) return false;
        return end >= source.length() || !isIdentifierPart(source.charAt(end));
    }

    /**
     * Skips whitespace and comments. A start past the end is returned as it is.
     */
    static int skipTrivia(String source, int start) {
        int index = start;
        while (index < source.length()) {
            if (Character.isWhitespace(source.charAt(index))) {
                index++;
                continue;
            }
            int comment = commentEnd(source, index);
            if (comment == index) break;
            index = comment;
        }
        return index;
    }

    /**
     * Returns the end of the comment that starts at index, or index when none does. The line break
     * that ends a `//` comment is not part of it.
     */
    private static int commentEnd(String source, int index) {
        if (source.startsWith("//", index)) {
            int end = index;
            while (end < source.length() && source.charAt(end) != '\n' && source.charAt(end) != '\r') end++;
            return end;
        }
        if (source.startsWith("/*", index)) {
            int end = source.indexOf("*/", index + 2);
            return end < 0 ? source.length() : end + 2;
        }
        return index;
    }

    static int identifierEnd(String source, int start) {
        int index = start;
        while (index < source.length() && isIdentifierPart(source.charAt(index))) index++;
        return index;
    }

    /**
     * Returns the index of the bracket that closes the `(`, `[` or `{` at open, or -1.
     */
    static int matching(String source, boolean[] code, int open) {
        // Counts only code brackets of the opening's own kind. The bracket at open raises depth to
        // 1, so in `f(a(b))` from 1 it returns 6, and a `(` inside a string is ignored. open
        // should index a code bracket.
        char opening = source.charAt(open);
        char closing = opening == '(' ? ')' : opening == '[' ? ']' : '}';
        int depth = 0;
        for (int index = open; index < source.length(); index++) {
            if (!code[index]) continue;
            char character = source.charAt(index);
            if (character == opening) depth++;
            else if (character == closing && --depth == 0) return index;
        }
        return -1;
    }

    /**
     * Splits at separators that are code and outside any bracket. An empty input gives one empty
     * range.
     */
    static List<Range> splitTopLevel(String source, int start, int end, char separator) {
        // The mask covers the whole source, so a quote before start still decides what inside the
        // range is text, and each call rescans everything. Ranges are not trimmed: `a, f(b, c), d`
        // split on `,` gives `a`, ` f(b, c)` and ` d`, and a trailing comma adds an empty last
        // range.
        boolean[] code = codeMask(source);
        List<Range> ranges = new ArrayList<>();
        int depth = 0;
        int from = start;
        for (int index = start; index < end; index++) {
            if (!code[index]) continue;
            char character = source.charAt(index);
            if (character == '(' || character == '[' || character == '{') depth++;
            else if (character == ')' || character == ']' || character == '}') depth--;
            else if (character == separator && depth == 0) {
                ranges.add(new Range(from, index));
                from = index + 1;
            }
        }
        ranges.add(new Range(from, end));
        return ranges;
    }

    /**
     * A reserved word is no identifier, so a block such as `case 1: { break }` is never read as
     * shorthand.
     */
    static boolean isIdentifier(String text) {
        // The text must be exactly one identifier, so surrounding spaces, a leading digit or a
        // reserved word reject it, and the text must be trimmed first.
        return !text.isEmpty() && !Character.isDigit(text.charAt(0))
            && identifierEnd(text, 0) == text.length() && !RESERVED.contains(text);
    }

    private static boolean isIdentifierPart(char character) {
        return Character.isLetterOrDigit(character) || character == '_' || character == '$';
    }
}
