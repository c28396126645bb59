/*
 * Turns an HTML string into a flat list of typed blocks (headings, paragraphs, list items, code,
 * quotes, tables, images and dividers) plus the page title, dropping scripts, forms and
 * navigation-like chrome. Parser.run scans the input once: runs of text go through addText into
 * the buffer of the top Frame, and tags go through stepTag to onOpen and onClose, which push and
 * pop Frames on a stack whose bottom is a root frame. Popping a frame turns its buffer into a
 * Block through emitText (finish plus fixLinks), or hands a cell to the enclosing row and a row to
 * the enclosing table. Link ranges are recorded as offsets into the raw buffer while an anchor is
 * open and are remapped onto the trimmed text when the block is emitted. Caps on input length,
 * block count, text length and table rows set the Doc's truncated flag, while the stack-depth and
 * column caps drop content without setting it.
 */
package com.lanmelia.app.logic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 极小的 HTML 解析器。
 *
 * <p>作用：把 HTML 拆成"块级元素 + 段内纯文本 + 内联链接区间"的结构。
 *
 * <p>只识别少数结构，其余标签一律丢掉、只保留文本。代码块（如 <code>.command-example</code>）
 * 依靠 class / id 里的 {@link #CODE_HINTS 提示词} 判定。
 */
public final class HtmlParser {

    /**
     * Block type codes; the heading codes equal the heading level, so kindOf can return a frame's
     * heading level directly as the block type.
     */
    public static final int H1 = 1;
    public static final int H2 = 2;
    public static final int H3 = 3;
    public static final int H4 = 4;
    public static final int LIST = 11;
    public static final int QUOTE = 13;
    public static final int DIVIDER = 16;
    public static final int P = 10;
    public static final int CODE = 12;
    public static final int TABLE = 14;
    public static final int IMAGE = 15;

    /**
     * Deepest frame stack tracked; push ignores frames past it, so text inside deeper elements is
     * gathered by the deepest frame that was pushed.
     */
    private static final int MAX_STACK = 120;
    /**
     * Block count after which addBlock drops new blocks and sets truncated.
     */
    private static final int MAX_BLOCKS = 2000;
    /**
     * Per-block character cap: addText stops appending once a buffer has reached it, but checks
     * before appending, so one chunk can carry the buffer past it; finish then cuts the result
     * back to this length.
     */
    private static final int MAX_TEXT = 20000;
    /**
     * Rows kept per table; attachRow drops further rows and sets truncated.
     */
    private static final int MAX_TABLE_ROWS = 300;
    /**
     * Cells kept per row; attachCell drops further cells without setting truncated.
     */
    private static final int MAX_TABLE_COLS = 16;
    /**
     * Input length in chars (4,194,304); the Parser constructor cuts longer input to this length
     * and sets truncated.
     */
    private static final int MAX_INPUT = 4 * 1024 * 1024;

    // skip a subtree that is almost certainly page chrome instead of body text:
    // scripts, navigation, forms and embedded media
    private static final Set<String> SKIP_TAGS = new HashSet<>(Arrays.asList(
            "script", "style", "noscript", "template", "svg", "iframe", "frame",
            "frameset", "nav", "header", "footer", "aside", "form", "button",
            "select", "option", "textarea", "input", "label", "fieldset",
            "object", "embed", "audio", "video", "canvas", "map", "dialog",
            "menu", "menuitem"));

    // tags whose content is raw text up to the matching close tag (not html)
    private static final Set<String> RAW_TEXT_TAGS = new HashSet<>(Arrays.asList(
            "script", "style", "textarea", "title"));

    // block-level elements that start a new paragraph
    private static final Set<String> BLOCK_TAGS = new HashSet<>(Arrays.asList(
            "p", "div", "section", "article", "main", "center", "address",
            "details", "summary", "h1", "h2", "h3", "h4", "h5", "h6",
            "ul", "ol", "li", "dl", "dt", "dd", "pre", "blockquote",
            "figure", "figcaption", "table", "thead", "tbody", "tfoot",
            "tr", "td", "th", "caption"));

    /**
     * Words that mark a class or id as page chrome. hasSkipWord compares them against ASCII
     * letter-and-digit runs, so hyphenated entries such as "side-bar" or "back-to-top" only match
     * when they are the entire trimmed attribute value.
     */
    private static final Set<String> SKIP_WORDS = new HashSet<>(Arrays.asList(
            "sidebar", "side-bar", "nav", "navbar", "navigation", "navi",
            "menu", "menubar", "footer", "foot", "comment", "comments",
            "commentlist", "ad", "ads", "advert", "advertisement", "adsense",
            "banner", "breadcrumb", "breadcrumbs", "pagination", "pager",
            "share", "social", "copyright", "backtop", "back-to-top", "gotop",
            "particle-network-animation", "cursorribbon"));

    // class or id substrings that mark a block element as code (command
    // examples, highlight.js / prism output, terminal transcripts)
    private static final String[] CODE_HINTS = {
            "command-example", "code-block", "codeblock", "highlight",
            "prettyprint", "hljs", "language-", "line-numbers", "linenums",
            "console-out", "terminal"
    };

    // class or id substrings that mark a block element as a heading
    private static final String[] HEADING_HINTS = {
            "command-title", "card-title", "section-title", "block-title",
            "sub-title"
    };

    // void elements never need a close tag
    private static final Set<String> VOID_TAGS = new HashSet<>(Arrays.asList(
            "area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "param", "source", "track", "wbr"));

    /**
     * Named character references for resolveEntity; keys are lowercase because the lookup
     * lowercases the name first.
     */
    private static final Map<String, String> ENTITIES = new HashMap<>();
    static {
        ENTITIES.put("nbsp", "\u00a0");
        ENTITIES.put("amp", "&");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("quot", "\"");
        ENTITIES.put("apos", "'");
        ENTITIES.put("copy", "©");
        ENTITIES.put("reg", "®");
        ENTITIES.put("trade", "™");
        ENTITIES.put("hellip", "…");
        ENTITIES.put("mdash", "—");
        ENTITIES.put("ndash", "–");
        ENTITIES.put("lsquo", "‘");
        ENTITIES.put("rsquo", "’");
        ENTITIES.put("ldquo", "“");
        ENTITIES.put("rdquo", "”");
        ENTITIES.put("laquo", "«");
        ENTITIES.put("raquo", "»");
        ENTITIES.put("middot", "·");
        ENTITIES.put("bull", "•");
        ENTITIES.put("dagger", "†");
        ENTITIES.put("deg", "°");
        ENTITIES.put("plusmn", "±");
        ENTITIES.put("times", "×");
        ENTITIES.put("divide", "÷");
        ENTITIES.put("ne", "≠");
        ENTITIES.put("le", "≤");
        ENTITIES.put("ge", "≥");
        ENTITIES.put("larr", "←");
        ENTITIES.put("rarr", "→");
        ENTITIES.put("uarr", "↑");
        ENTITIES.put("darr", "↓");
        ENTITIES.put("harr", "↔");
        ENTITIES.put("infin", "∞");
        ENTITIES.put("sect", "§");
        ENTITIES.put("para", "¶");
        ENTITIES.put("permil", "‰");
        ENTITIES.put("euro", "€");
        ENTITIES.put("pound", "£");
        ENTITIES.put("yen", "¥");
        ENTITIES.put("cent", "¢");
        ENTITIES.put("micro", "µ");
        ENTITIES.put("alpha", "α");
        ENTITIES.put("beta", "β");
        ENTITIES.put("gamma", "γ");
        ENTITIES.put("delta", "δ");
        ENTITIES.put("lambda", "λ");
        ENTITIES.put("mu", "μ");
        ENTITIES.put("pi", "π");
        ENTITIES.put("sigma", "σ");
        ENTITIES.put("omega", "ω");
        ENTITIES.put("radic", "√");
        ENTITIES.put("prime", "′");
        ENTITIES.put("ensp", " ");
        ENTITIES.put("emsp", " ");
        ENTITIES.put("thinsp", " ");
        ENTITIES.put("zwj", "\u200D");
        ENTITIES.put("zwnj", "\u200C");
        ENTITIES.put("shy", "\u00ad");
    }

    /**
     * Holds only static helpers and nested types, so no instances are made.
     */
    private HtmlParser() {
    }

    /**
     * Null-tolerant lookup: a null map and an absent key both give null.
     */
    private static String attributeValue(Map<String, String> attrs, String key) {
        if (attrs == null) {
            return null;
        }
        return attrs.get(key);
    }

    /**
     * Replaces named and numeric character references. An '&' with no ';' within 32 chars, or
     * whose name does not resolve, is copied literally and the scan resumes at the next char, so
     * "a &amp; b &foo; c" becomes "a & b &foo; c". Null input yields an empty string; input
     * without '&' is returned as is.
     */
    public static String decode(String text) {
        if (text == null || text.isEmpty() || text.indexOf('&') < 0) {
            return text == null ? "" : text;
        }

        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }

            int end = text.indexOf(';', i + 1);
            // In "&amp;" the ';' sits 4 chars after the '&'; the distance check keeps a lone '&'
            // followed much later by some ';' literal instead of treating everything between as a
            // reference name.
            if (end < 0 || end - i > 32) {
                out.append(c);
                i++;
                continue;
            }

            String entity = resolveEntity(text.substring(i + 1, end));
            if (entity != null) {
                out.append(entity);
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Finds the '>' that ends a tag, ignoring any '>' inside single or double quotes, so in <a
     * title="x>y"> the tag ends after the closing quote. Returns -1 when no such '>' exists,
     * including when a quote opened in the tag is never closed.
     */
    private static int findTagEnd(String html, int from) {
        int length = html.length();
        char quote = 0;
        for (int i = from; i < length; i++) {
            char c = html.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits the value into runs of ASCII letters and digits and checks each run, lowercased,
     * against SKIP_WORDS; "main-nav widget" yields main, nav and widget and matches on nav. The
     * final check then tests the whole trimmed value, which is the only way a hyphenated entry can
     * match.
     */
    private static boolean hasSkipWord(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        if (value.length() > 400) {
            return false; // overly long values are not checked
        }

        int i = 0;
        int length = value.length();
        while (i < length) {
            while (i < length && !isWordChar(value.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < length && isWordChar(value.charAt(i))) {
                i++;
            }
            if (i > start
                    && SKIP_WORDS.contains(value.substring(start, i).toLowerCase(Locale.US))) {
                return true;
            }
        }
        String lower = value.trim().toLowerCase(Locale.US);
        return SKIP_WORDS.contains(lower);
    }

    /**
     * Plain O(n·m) substring search that folds only ASCII A–Z, used to find a raw-text element's
     * close marker regardless of case; a negative start is clamped to 0, and -1 means not found.
     */
    private static int indexOfIgnoreCase(String s, String needle, int from) {
        int limit = s.length() - needle.length();
        for (int i = Math.max(0, from); i <= limit; i++) {
            int j = 0;
            while (j < needle.length() && eqIgnoreCase(s.charAt(i + j), needle.charAt(j))) {
                j++;
            }
            if (j == needle.length()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isVoid(String tag) {
        return VOID_TAGS.contains(tag);
    }

    /**
     * Treats an element as chrome when its role is one of the landmark roles navigation, banner,
     * contentinfo, complementary or search, or when its class or id holds a skip word; the role
     * check runs first and needs no class or id.
     */
    private static boolean looksLikeChrome(Map<String, String> attrs) {
        if (attrs == null || attrs.isEmpty()) {
            return false;
        }
        String classes = attrs.get("class");
        String id = attrs.get("id");
        String role = attrs.get("role");
        if (role != null) {
            String r = role.trim().toLowerCase(Locale.US);
            if (r.equals("navigation") || r.equals("banner") || r.equals("contentinfo")
                    || r.equals("complementary") || r.equals("search")) {
                return true;
            }
        }
        if (classes == null && id == null) {
            return false;
        }
        return hasSkipWord(classes) || hasSkipWord(id);
    }

    /**
     * Substring match, not word match, against the lowercased class and id joined by a space:
     * class="language-java" hits "language-" and class="highlighted" hits "highlight". The hint
     * arrays are lowercase so they compare against the lowercased text.
     */
    private static boolean matchesAny(Map<String, String> attrs, String[] hints) {
        if (attrs == null || attrs.isEmpty()) {
            return false;
        }
        String cls = attrs.get("class");
        String id = attrs.get("id");
        if (cls == null) {
            cls = "";
        }
        if (id == null) {
            id = "";
        }
        String combined = (cls + " " + id).toLowerCase(Locale.US);
        if (combined.trim().isEmpty()) {
            return false;
        }
        for (String hint : hints) {
            if (combined.contains(hint)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Each call builds a fresh Parser, so no parsing state carries over between documents.
     */
    public static Doc parse(String html) {
        return new Parser(html).run();
    }

    /**
     * Parses the attribute text between the tag name and '>'. Names are lowercased, values are
     * kept raw without entity decoding, a bare name maps to "", and an unquoted value runs to the
     * next whitespace. Slashes between attributes are skipped, so ` class="a b" hidden data-x=1 /`
     * gives class "a b", hidden "" and data-x "1".
     */
    private static Map<String, String> parseAttrs(String s) {
        Map<String, String> attrs = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return attrs;
        }
        int i = 0;
        int length = s.length();
        while (i < length) {
            // name
            while (i < length && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) {
                i++;
            }
            int nameStart = i;
            while (i < length && !Character.isWhitespace(s.charAt(i))
                    && s.charAt(i) != '=' && s.charAt(i) != '/') {
                i++;
            }
            // No name chars at this point (for example a stray '=' as in `="x"`) stops parsing,
            // and the rest of the attribute text is dropped.
            if (i <= nameStart) {
                break;
            }
            String name = s.substring(nameStart, i).toLowerCase(Locale.US);
            // value
            while (i < length && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < length && s.charAt(i) == '=') {
                i++;
                while (i < length && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                if (i < length && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char q = s.charAt(i++);
                    int vs = i;
                    while (i < length && s.charAt(i) != q) {
                        i++;
                    }
                    value = s.substring(vs, Math.min(i, length));
                    // Steps past the closing quote; an unclosed quote makes the value run to the
                    // end of the text.
                    if (i < length) {
                        i++;
                    }
                } else {
                    int vs = i;
                    while (i < length && !Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                    value = s.substring(vs, i);
                }
            }
            // Keeps the first value when a name repeats, so class="a" class="b" yields class "a".
            if (!name.isEmpty() && !attrs.containsKey(name)) {
                attrs.put(name, value);
            }
        }
        return attrs;
    }

    /**
     * Resolves a reference name given without '&' and ';'. "#65" and "#x41" both give "A"; zero,
     * negatives, values above the highest code point, surrogate values and unparsable digits such
     * as "#x" or "#1a" give null, which makes decode keep the '&' literally.
     */
    private static String resolveEntity(String name) {
        if (name.isEmpty()) {
            return null;
        }

        if (name.charAt(0) == '#') {
            try {
                int code;
                if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
                    code = Integer.parseInt(name.substring(2), 16);
                } else {
                    code = Integer.parseInt(name.substring(1));
                }
                if (code <= 0 || code > Character.MAX_CODE_POINT
                        || (code >= Character.MIN_SURROGATE && code <= Character.MAX_SURROGATE)) {
                    return null;
                }
                return new String(Character.toChars(code));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        // The lookup lowercases the name, so "&AMP;" resolves like "&amp;".
        return ENTITIES.get(name.toLowerCase(Locale.US));
    }

    // ---------------- plain-text extraction ----------------

    /** every visible text run (with block separators) */
    public static String toPlainText(String html) {
        // Flattens the full parse through Doc.plainText, so tables come out as tab-separated rows
        // and images and dividers leave no text.
        return parse(html).plainText();
    }

    // ASCII-only case-insensitive char comparison
    private static boolean eqIgnoreCase(char a, char b) {
        // Only A–Z are folded, by adding 32 to reach a–z; all other chars compare exactly.
        if (a == b) {
            return true;
        }
        if (a >= 'A' && a <= 'Z') {
            a = (char) (a + 32);
        }
        if (b >= 'A' && b <= 'Z') {
            b = (char) (b + 32);
        }
        return a == b;
    }

    /**
     * Chars allowed after the first in a tag name; stepTag stops the name at the first other char,
     * so "<h1>" and "<o:p>" read as "h1" and "o:p".
     */
    private static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == ':' || c == '_';
    }

    /**
     * A tag must start with an ASCII letter; otherwise stepTag reports no tag and the '<' in text
     * such as "a < b" or "<3" stays literal.
     */
    private static boolean isNameStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Word chars for hasSkipWord; hyphens, underscores and spaces all split words.
     */
    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    // ================= result types =================

    /** one rendered block. text + link ranges are measured on the finished string */
    public static final class Block {
        /**
         * One of the type constants above; TABLE, IMAGE and DIVIDER blocks carry a null text.
         */
        public final int type;
        public final String text; // may contain '\n' for code / pre, tables use rows
        public final List<Link> links; // ranges inside `text`
        public final List<List<String>> rows; // TABLE only

        public final int index; // number of an ordered list item, 0 otherwise
        public final String url; // IMAGE: image source
        public final String link; // IMAGE: enclosing link url if any

        /**
         * Null link or row lists are replaced by empty lists, so readers can iterate both fields
         * without checking for null.
         */
        public Block(int type, String text, String url, String link, int index,
                List<Link> links, List<List<String>> rows) {
            this.type = type;
            this.text = text;
            this.url = url;
            this.link = link;
            this.index = index;
            this.links = links == null ? Collections.emptyList() : links;
            this.rows = rows == null ? Collections.emptyList() : rows;
        }
    }

    /**
     * Half-open range [start, end) into Block.text, remapped by fixLinks from the raw buffer
     * offsets recorded while parsing.
     */
    public static final class Link {
        public final int start;
        public final int end; // exclusive
        public final String url;

        public Link(int start, int end, String url) {
            this.start = start;
            this.end = end;
            this.url = url;
        }
    }

    /**
     * Parse result: title holds the cleaned <title> text or an empty string, and truncated reports
     * that the input, block, text or row cap cut content.
     */
    public static final class Doc {
        public final String title;
        public final List<Block> blocks;
        public final boolean truncated;

        public Doc(String title, List<Block> blocks, boolean truncated) {
            this.title = title;
            // Read-only view over the parser's list, so callers cannot add or remove blocks.
            this.blocks = Collections.unmodifiableList(blocks);
            this.truncated = truncated;
        }

        public boolean isEmpty() {
            return blocks.isEmpty();
        }

        /**
         * Writes each block on its own line; a table writes one line per row with every cell
         * followed by a tab, including the last. Blocks with null text, such as images and
         * dividers, add nothing.
         */
        public String plainText() {
            StringBuilder sb = new StringBuilder();
            for (Block b : blocks) {
                if (b.type == TABLE) {
                    for (List<String> row : b.rows) {
                        for (String cell : row) {
                            sb.append(cell).append('\t');
                        }
                        sb.append('\n');
                    }
                } else if (b.text != null) {
                    sb.append(b.text).append('\n');
                }
            }
            return sb.toString();
        }
    }

    /**
     * State of one open block element, or of the root. text collects flowed text, links holds
     * finished ranges in text's own offsets, and pendingStart and pendingHref are parallel stacks
     * for anchors opened while this frame was on top; startLink adds to both and closeLink and
     * flushTopText remove from both, so their sizes stay equal. rows fills only on table frames
     * and cells only on tr frames.
     */
    public static final class Frame {
        final String tag;
        final boolean skip; // inside a skipped subtree
        final StringBuilder text = new StringBuilder(64);
        final List<Link> links = new ArrayList<>(2);
        final List<Integer> pendingStart = new ArrayList<>(1);
        final List<String> pendingHref = new ArrayList<>(1);
        final List<List<String>> rows = new ArrayList<>();
        final List<String> cells = new ArrayList<>();
        /**
         * Flags set by onOpen from the tag and its class or id; closeFrame and kindOf read them to
         * route the frame and pick its block type.
         */
        boolean cell;
        boolean code;
        boolean quote;
        boolean ordered;
        /**
         * On an ol frame, the number of items seen so far; on an li frame, that item's number,
         * copied from the list when the item opened.
         */
        int index;
        int heading; // 0 none, 1..4 heading level (h5/h6 collapse to 4)

        public Frame(String tag, boolean skip) {
            this.tag = tag;
            this.skip = skip;
        }
    }

    // ================= the parser =================

    public static final class Parser {
        private final String html;
        private final int length;
        /**
         * Scan index into html; run and stepTag only ever move it forward.
         */
        private int pos;

        private final List<Block> blocks = new ArrayList<>();
        /**
         * Top is the innermost open element. ArrayDeque iterates from top to bottom, which
         * nearest, inSkip, closeLink, innermostHref and onClose rely on to find the innermost
         * match first.
         */
        private final Deque<Frame> stack = new ArrayDeque<>();
        private int blockCount;
        private String title = "";
        private boolean truncated;

        /**
         * Null input parses as empty. The root frame pushed here collects text outside any block
         * element and keeps stack.peek non-null during the scan; no close tag can name "#root", so
         * it is popped only at the end of run.
         */
        public Parser(String html) {
            String input = html == null ? "" : html;
            if (input.length() > HtmlParser.MAX_INPUT) {
                input = input.substring(0, HtmlParser.MAX_INPUT);
                truncated = true;
            }
            this.html = input;
            length = input.length();
            stack.push(new Frame("#root", false));
        }

        // ---------------- block emission ----------------

        private void addBlock(int type, String text, String url, String link, int index,
                List<Link> links, List<List<String>> rows) {
            if (blockCount >= HtmlParser.MAX_BLOCKS) {
                truncated = true;
                return;
            }
            blockCount++;
            blocks.add(new Block(type, text, url, link, index, links, rows));
        }

        // ---------------- content sinks (operate on top frame) ----------------

        private void addHardBreak() {
            // Handles <br>. Outside code it reuses the trailing space left by whitespace
            // collapsing, so "a b " becomes "a b\n" without changing the buffer length and so
            // without moving any recorded link offset.
            Frame f = stack.peek();
            if (f == null || f.skip) {
                return;
            }
            // Code keeps every break literally, with no cap on repeats.
            if (f.code) {
                f.text.append('\n');
                return;
            }
            // turn the trailing space into a newline
            int len = f.text.length();
            if (len > 0 && f.text.charAt(len - 1) == ' ') {
                f.text.setCharAt(len - 1, '\n');
            } else if (len < 2 || f.text.charAt(len - 1) != '\n' || f.text.charAt(len - 2) != '\n') {
                // A third newline in a row is not kept: finish() would drop it and shift the link
                // ranges that follow.
                f.text.append('\n');
            }
        }

        /**
         * Appends a text run to the top frame unless it lies in a skipped subtree. Inside code the
         * decoded text is kept verbatim; elsewhere "Hello" followed by "  world\n" gives "Hello
         * world ", and the trailing space is left for addHardBreak to reuse or for finish to trim.
         */
        private void addText(String raw) {
            Frame f = stack.peek();
            if (f == null || f.skip) {
                return;
            }
            if (f.text.length() >= HtmlParser.MAX_TEXT) {
                truncated = true;
                return;
            }
            String decoded = decode(raw);
            if (f.code) {
                f.text.append(decoded);
                return;
            }
            // normalize whitespace to single spaces, no leading/duplicate space
            for (int i = 0; i < decoded.length(); i++) {
                char c = decoded.charAt(i);
                // Non-breaking spaces and the byte-order mark count as whitespace here, so
                // "&nbsp;" decodes to U+00A0 and then collapses into a single space outside code.
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f'
                        || c == (char) 0xA0 || c == (char) 0xFEFF) {
                    int len = f.text.length();
                    if (len > 0) {
                        char last = f.text.charAt(len - 1);
                        if (last != ' ' && last != '\n') {
                            f.text.append(' ');
                        }
                    }
                } else {
                    f.text.append(c);
                }
            }
        }

        // ---------------- structure ----------------

        private void attachCell(Frame cell) {
            // The cell frame has already been popped, so nearest finds the enclosing row. Cell
            // text is stored plain, so links recorded inside a cell do not reach the table; empty
            // cells are kept so column positions stay aligned within a row.
            String text = finish(cell);
            Frame row = nearest("tr");
            // A cell with no enclosing tr emits its text, links included, as a paragraph.
            if (row == null) {
                emitText(cell, P);
                return;
            }
            if (row.cells.size() < HtmlParser.MAX_TABLE_COLS) {
                row.cells.add(text);
            }
        }

        /**
         * The row is copied into the nearest table unless every cell is empty; rows past
         * MAX_TABLE_ROWS are dropped and set truncated.
         */
        private void attachRow(Frame tr) {
            Frame table = nearest("table");
            if (table != null) {
                if (table.rows.size() >= HtmlParser.MAX_TABLE_ROWS) {
                    truncated = true;
                    return;
                }
                List<String> cells = new ArrayList<>(tr.cells);
                boolean empty = true;
                for (String c : cells) {
                    if (!c.isEmpty()) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) {
                    table.rows.add(cells);
                }
                return;
            }
            // orphan rows (no enclosing <table>) degrade to plain paragraphs
            for (String c : tr.cells) {
                if (!c.isEmpty()) {
                    addBlock(P, c, null, null, 0, null, null);
                }
            }
        }

        /**
         * Used for the title: decodes references, then collapses whitespace runs to single spaces
         * with none at either end; null gives "".
         */
        private String clean(String raw) {
            if (raw == null) {
                return "";
            }
            return finishText(decode(raw));
        }

        // ---------------- block / frame lifecycle ----------------

        private void closeFrame(Frame f) {
            // Skipped frames emit nothing, and their buffers stay empty because addText ignores a
            // skipped top frame.
            if (f.skip) {
                return;
            }
            // The checks run in this order so structural frames never fall through to text
            // emission: a table emits its rows, a row hands its cells to the table, and a cell
            // hands its text to the row.
            if (f.tag.equals("table")) {
                emitTable(f);
                return;
            }
            if (f.tag.equals("tr")) {
                attachRow(f);
                return;
            }
            if (f.cell) {
                attachCell(f);
                return;
            }
            // Text directly inside a list is typed P regardless of any heading or code flag the
            // list frame carries.
            if (f.tag.equals("ul") || f.tag.equals("ol")) {
                emitText(f, P); // loose text directly inside a list becomes a paragraph
                return;
            }
            emitText(f, kindOf(f));
        }

        /**
         * Closes the innermost open anchor, taken from the first frame from the top that has a
         * pending start. The range ends at that frame's current buffer length; an empty range or
         * an empty href records no link. When no anchor is pending, such as after a "#" or
         * "javascript:" href that startLink ignored, nothing happens.
         */
        private void closeLink() {
            Iterator<Frame> it = stack.iterator();
            while (it.hasNext()) {
                Frame f = it.next();
                if (!f.pendingStart.isEmpty()) {
                    int start = f.pendingStart.remove(f.pendingStart.size() - 1);
                    String url = f.pendingHref.remove(f.pendingHref.size() - 1);
                    int end = f.text.length();
                    if (end > start && !url.isEmpty()) {
                        f.links.add(new Link(start, end, url));
                    }
                    return;
                }
            }
        }

        /**
         * A table with no kept rows emits nothing; otherwise one TABLE block with null text
         * carries the rows.
         */
        private void emitTable(Frame table) {
            if (table.rows.isEmpty()) {
                return;
            }
            addBlock(TABLE, null, null, null, 0, null, table.rows);
        }

        /**
         * Text that trims to empty emits nothing, so whitespace-only elements leave no block.
         * index carries the li number for ordered items and is 0 for other frames.
         */
        private void emitText(Frame f, int type) {
            String text = finish(f);
            if (text.isEmpty()) {
                return;
            }
            List<Link> links = fixLinks(f, text);
            addBlock(type, text, null, null, f.index, links, null);
        }

        /**
         * Produces the block text. Outside code, runs of newlines are cut to two before trimming
         * and capping at MAX_TEXT: "\n\n\nA\n\n\n\nB  " becomes "A\n\nB". Code keeps all its
         * newlines and is only trimmed and capped.
         */
        private String finish(Frame f) {
            if (f.text.length() == 0) {
                return "";
            }
            String raw = f.text.toString();
            if (!f.code) {
                StringBuilder sb = new StringBuilder(raw.length());
                int newlines = 0;
                // at most two consecutive newlines inside flowed text
                for (int i = 0; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == '\n') {
                        newlines++;
                        if (newlines <= 2) {
                            sb.append(c);
                        }
                    } else {
                        newlines = 0;
                        sb.append(c);
                    }
                }
                raw = sb.toString();
            }
            String result = raw.trim();
            if (result.length() > HtmlParser.MAX_TEXT) {
                result = result.substring(0, HtmlParser.MAX_TEXT);
                truncated = true;
            }
            return result;
        }

        /**
         * Collapses each whitespace run to one space, dropping leading runs and, since a pending
         * space is written only before a later char, trailing ones: "  My \n Title  " becomes "My
         * Title".
         */
        private String finishText(String raw) {
            StringBuilder sb = new StringBuilder(raw.length());
            boolean pendingSpace = false;
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == (char) 0xA0
                        || c == '\f' || c == (char) 0xFEFF) {
                    pendingSpace = sb.length() > 0;
                    continue;
                }
                if (pendingSpace) {
                    sb.append(' ');
                    pendingSpace = false;
                }
                sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Remaps link ranges from raw buffer offsets to the trimmed text by subtracting the
         * leading whitespace count and clamping the end to the last non-whitespace char and to the
         * finished length. With raw "  see docs  " and a link over "docs" at [6, 10), lead is 2
         * and trail 10, giving [4, 8) in "see docs". Ranges that shrink to nothing are dropped;
         * null means no links.
         */
        private List<Link> fixLinks(Frame f, String finished) {
            if (f.links.isEmpty()) {
                return null;
            }
            // map ranges recorded on the raw buffer onto the finished string
            String raw = f.text.toString();
            int lead = 0;
            while (lead < raw.length() && Character.isWhitespace(raw.charAt(lead))) {
                lead++;
            }
            int trail = raw.length();
            while (trail > lead && Character.isWhitespace(raw.charAt(trail - 1))) {
                trail--;
            }
            List<Link> out = new ArrayList<>(f.links.size());
            for (Link l : f.links) {
                int s = Math.max(0, l.start - lead);
                int e = Math.min(finished.length(), Math.max(0, Math.min(l.end, trail) - lead));
                if (e > s) {
                    out.add(new Link(s, e, l.url));
                }
            }
            return out.isEmpty() ? null : out;
        }

        /**
         * Emits the text already gathered in the top frame before a child block, image or divider
         * begins, so output keeps document order: "<div>intro<p>x</p>outro</div>" gives three
         * paragraphs, intro, x and outro. Containers (tables, rows, cells and lists) keep their
         * text until they close.
         */
        private void flushTopText() {
            Frame top = stack.peek();
            if (top == null || top.skip) {
                return;
            }
            if (top.cell || top.tag.equals("table") || top.tag.equals("tr")
                    || top.tag.equals("ul") || top.tag.equals("ol")) {
                return;
            }
            if (top.text.length() == 0) {
                return;
            }
            emitText(top, kindOf(top));
            // Resets the buffer and link state so the frame can collect the text that follows the
            // child; an anchor still open at this point is discarded, so its remaining text stays
            // plain.
            top.text.setLength(0);
            top.links.clear();
            top.pendingStart.clear();
            top.pendingHref.clear();
        }

        private void handleImage(Map<String, String> attrs) {
            String src = attributeValue(attrs, "src");
            // Images without src, with an empty src or with an inline data: URI are dropped.
            if (src == null || src.isEmpty() || src.startsWith("data:")) {
                return;
            }
            // The enclosing anchor's href, if any, becomes the image link. It is read before the
            // pending text is flushed (so the image block follows the text before it), because
            // the flush drops the open links.
            String enclosing = innermostHref();
            flushTopText();
            addBlock(IMAGE, null, src.trim(), enclosing, 0, null, null);
        }

        /**
         * Any skipped ancestor makes the current position skipped; onOpen uses this to give nested
         * tags their own skipped frames.
         */
        private boolean inSkip() {
            for (Frame f : stack) {
                if (f.skip) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the href of the innermost open anchor, searching frames from the top; an anchor
         * with no href attribute yields "", and no open anchor yields null.
         */
        private String innermostHref() {
            for (Frame f : stack) {
                if (!f.pendingHref.isEmpty()) {
                    return f.pendingHref.get(f.pendingHref.size() - 1);
                }
            }
            return null;
        }

        /**
         * Picks the block type in priority order heading, code, quote, list item, paragraph, so
         * <li class="hljs"> emits CODE and <pre class="card-title"> emits H4. Only text held
         * directly by a blockquote frame is QUOTE; a <p> inside it is its own frame and emits P.
         */
        private int kindOf(Frame f) {
            if (f.heading > 0) {
                return f.heading;
            }
            if (f.code) {
                return CODE;
            }
            if (f.quote) {
                return QUOTE;
            }
            if (f.tag.equals("li")) {
                return LIST;
            }
            return P;
        }

        /**
         * Returns the innermost frame whose tag is any of the given names, or null.
         */
        private Frame nearest(String... tags) {
            for (Frame f : stack) {
                for (String t : tags) {
                    if (f.tag.equals(t)) {
                        return f;
                    }
                }
            }
            return null;
        }

        /**
         * Anchors have no frame, so </a> only ends the pending link range. Any other close tag
         * pops the nearest frame with that tag together with every frame above it, innermost
         * first, so cells attach to rows before rows attach to tables. With stack li, ul, root and
         * "</ul>", depth reaches 1 at ul and the loop pops li then ul. Close tags of inline
         * elements find no frame.
         */
        private void onClose(String tag) {
            if (tag.equals("a")) {
                closeLink();
                return;
            }
            // pop through the matching frame even when inner tags were left unclosed
            Iterator<Frame> it = stack.iterator();
            int depth = 0;
            while (it.hasNext()) {
                Frame f = it.next();
                if (f.tag.equals(tag)) {
                    while (depth-- >= 0 && !stack.isEmpty()) {
                        closeFrame(stack.pop());
                    }
                    return;
                }
                depth++;
            }
            // unmatched close tag → ignore
        }

        /**
         * Dispatches an opening tag. Inside a skipped subtree each tag that will later close gets
         * a skipped frame, so its close tag pops that frame instead of an enclosing real one; void
         * and self-closing tags get none since no close tag follows. br, hr, img, a and wbr are
         * handled without frames, skip tags and chrome start a skipped frame, and any other
         * non-block tag, such as span or inline code, is ignored so its text flows into the
         * current frame.
         */
        private void onOpen(String tag, Map<String, String> attrs, boolean selfClosing) {
            if (inSkip()) {
                if (!selfClosing && !isVoid(tag)) {
                    push(new Frame(tag, true));
                }
                return;
            }
            if (tag.equals("br")) {
                addHardBreak();
                return;
            }
            if (tag.equals("hr")) {
                flushTopText();
                addBlock(DIVIDER, null, null, null, 0, null, null);
                return;
            }
            if (tag.equals("img")) {
                handleImage(attrs);
                return;
            }
            if (tag.equals("a")) {
                startLink(attrs);
                return;
            }
            if (tag.equals("wbr")) {
                return; // content continues naturally
            }
            if (SKIP_TAGS.contains(tag)
                    || looksLikeChrome(attrs)) {
                push(new Frame(tag, true));
                return;
            }
            if (!BLOCK_TAGS.contains(tag)) {
                return;
            }
            // Opening a block first flushes the parent's text so that text precedes this block.
            flushTopText();
            Frame f = new Frame(tag, false);
            // h1 to h6 set the level, capped at H4, so "h6" gives min(4, 6) = 4.
            if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
                f.heading = Math.min(H4, tag.charAt(1) - '0');
            }
            if (tag.equals("pre")) {
                f.code = true;
            }
            if (tag.equals("blockquote")) {
                f.quote = true;
            }
            if (tag.equals("ol")) {
                f.ordered = true;
            }
            if (tag.equals("td") || tag.equals("th")) {
                f.cell = true;
            }
            // Class or id hints can mark any block element as code; heading hints give level 4
            // only when the tag did not already set a heading.
            if (!f.code && matchesAny(attrs, CODE_HINTS)) {
                f.code = true;
            }
            if (f.heading == 0 && matchesAny(attrs, HEADING_HINTS)) {
                f.heading = H4;
            }
            // Only items of the innermost list, when it is ordered, are numbered; the counter
            // stops at 9999, after which items keep index 0, and unordered items always have 0.
            if (tag.equals("li")) {
                Frame list = nearest("ul", "ol");
                if (list != null && list.ordered && list.index < 9999) {
                    list.index++;
                    f.index = list.index;
                }
            }
            push(f);
            if (selfClosing) {
                // "<p ... />" closes immediately
                closeFrame(stack.pop());
            }
        }

        private void push(Frame f) {
            if (stack.size() >= HtmlParser.MAX_STACK) {
                return; // frames beyond the depth limit are not tracked
            }
            stack.push(f);
        }

        /**
         * Records where an anchor's text starts in the top frame's buffer. Anchors whose trimmed
         * href starts with "#" or, in any case, "javascript:" are not tracked, so their text stays
         * plain; a missing href is stored as "" and later yields no link.
         */
        private void startLink(Map<String, String> attrs) {
            String href = attributeValue(attrs, "href");
            if (href == null) {
                href = "";
            }
            href = href.trim();
            if (href.startsWith("#") || href.toLowerCase(Locale.US).startsWith("javascript:")) {
                return;
            }
            Frame top = stack.peek();
            if (top == null || top.skip) {
                return;
            }
            top.pendingStart.add(top.text.length());
            top.pendingHref.add(href);
        }

        // ---------------- tag scanning ----------------

        private boolean stepTag() {
            // comments
            if (html.startsWith("<!--", pos)) {
                // An unterminated comment consumes the rest of the input.
                int end = html.indexOf("-->", pos + 4);
                pos = end < 0 ? length : end + 3;
                return true;
            }
            // doctype / cdata / processing instructions
            if (html.startsWith("<!", pos) || html.startsWith("<?", pos)) {
                int end = html.indexOf('>', pos);
                pos = end < 0 ? length : end + 1;
                return true;
            }
            // From here a real tag must follow: an optional '/' and then a name starting with a
            // letter; returning false lets run treat the '<' as text.
            int i = pos + 1;
            boolean closing = false;
            if (i < length && html.charAt(i) == '/') {
                closing = true;
                i++;
            }
            if (i >= length || !isNameStart(html.charAt(i))) {
                return false;
            }
            int nameStart = i;
            while (i < length && isNameChar(html.charAt(i))) {
                i++;
            }
            String tag = html.substring(nameStart, i).toLowerCase(Locale.US);
            // A tag with no closing '>' ends the scan, and the rest of the input is dropped.
            int close = findTagEnd(html, i);
            if (close < 0) {
                pos = length;
                return true;
            }
            String attrSource = i < close ? html.substring(i, close) : "";
            // A trailing '/' in the attribute text marks the tag self-closing, as in <br/> or <p
            // class="x"/>.
            boolean selfClosing = attrSource.endsWith("/");
            pos = close + 1;
            if (closing) {
                // Attributes on close tags are ignored.
                onClose(tag);
                return true;
            }
            // Content of script, style, textarea and title is not scanned for tags; the text up to
            // the next "</tag", in any case, is read in one piece. title becomes the document
            // title ("<title>A &amp; B</title>" gives "A & B"), textarea text goes to the current
            // frame through addText, and script and style text is dropped. pos stops at the close
            // tag so the next step handles it as a close tag.
            if (!selfClosing && RAW_TEXT_TAGS.contains(tag)) {
                String closeMarker = "</" + tag;
                int closeAt = indexOfIgnoreCase(html, closeMarker, pos);
                String raw = closeAt < 0 ? html.substring(Math.min(pos, length)) : html.substring(pos, closeAt);
                if (tag.equals("title")) {
                    title = clean(raw);
                } else if (tag.equals("textarea")) {
                    addText(raw);
                }
                pos = closeAt < 0 ? length : closeAt;
                return true;
            }
            onOpen(tag, parseAttrs(attrSource), selfClosing);
            return true;
        }

        /**
         * Scans the input once: a '<' is handed to stepTag, anything else is read as text up to
         * the next '<'. At the end every open frame, the root last, is closed, so unclosed
         * elements still emit their text and loose text outside any block becomes a final
         * paragraph.
         */
        public Doc run() {
            while (pos < length) {
                if (html.charAt(pos) == '<') {
                    if (!stepTag()) {
                        // A '<' that starts no tag is literal text; pos moves one char so the scan
                        // always advances.
                        addText("<");
                        pos++;
                    }
                    continue;
                }
                // accumulate text until the next tag
                int next = html.indexOf('<', pos);
                if (next < 0) {
                    next = length;
                }
                addText(html.substring(pos, next));
                pos = next;
            }
            while (!stack.isEmpty()) {
                closeFrame(stack.pop());
            }
            return new Doc(title, blocks, truncated);
        }
    }

}
