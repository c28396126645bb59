/*
 * Pins the behaviour of the TextWrap, Urls, TextClean, LinkRouter and HtmlParser helpers with
 * JUnit 4 assertions on literal inputs, comparing whole results. The HtmlParser tests read the
 * returned block list by position, so adding, dropping or reordering one block shifts every later
 * expectation in that test. TextWrap is driven through a measurer that counts one unit per UTF-16
 * char, so every width in the worked cases equals a string length.
 */
package com.lanmelia.app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Rules of the text, URL, link-routing and HTML helpers the chat, study, reader and file screens use. */
public class TextAndLinkRulesTest {

    /** One width unit per UTF-16 char. */
    private static final TextWrap.Measurer CHARS = (s, start, end) -> end - start;

    /**
     * wrap takes a measurer, the text, the line width and the line cap. The nine CJK chars at
     * width 4 give lines of 4, 4 and 1, since CJK text may break after any char.
     */
    @Test
    public void wrapBreaksChineseAnywhereMovesLatinWordsWholeAndEllipsizesTheLastLine() {
        assertEquals(Arrays.asList("高等数学", "与线性代", "数"), TextWrap.wrap(CHARS, "高等数学与线性代数", 4, 5));
        // "hello world" is 11 units, over 8, so "world" starts a new line whole; "world foo" is 9,
        // so "foo" moves down too.
        assertEquals(Arrays.asList("hello", "world", "foo"), TextWrap.wrap(CHARS, "hello world foo", 8, 5));
        // A word longer than the width, with no space to break at, is split.
        assertEquals(Arrays.asList("abcd", "efgh", "ij"), TextWrap.wrap(CHARS, "abcdefghij", 4, 5));
        // With only two lines allowed and text left over, the last line keeps three chars plus "…"
        // to stay within width 4.
        assertEquals(Arrays.asList("高等数学", "与线性…"), TextWrap.wrap(CHARS, "高等数学与线性代数", 4, 2));
        // Text that just fits the last line gets no ellipsis.
        assertEquals(Arrays.asList("高等数学", "与线性代"), TextWrap.wrap(CHARS, "高等数学与线性代", 4, 2));
        // A surrogate pair (width 2) is never split, even over the width.
        assertEquals(Arrays.asList("a", "😀", "😀…"), TextWrap.wrap(CHARS, "a 😀😀😀😀", 3, 3));
        // Blank and null text both give an empty list, not one empty line.
        assertEquals(Collections.emptyList(), TextWrap.wrap(CHARS, "   ", 4, 2));
        assertEquals(Collections.emptyList(), TextWrap.wrap(CHARS, null, 4, 2));
    }

    @Test
    public void urlsEncodeNameResolveAndClassifyLinks() {
        // encodePath keeps "/" and writes a space as %20 and 课 as its three UTF-8 bytes, while
        // encode is form-style, turning a space into "+".
        assertEquals("a%20b/%E8%AF%BE.json", Urls.encodePath("a b/课.json"));
        assertEquals("a+b%26c", Urls.encode("a b&c"));
        // Query and fragment are cut off before the last path segment is percent-decoded, so raw
        // and escaped chars both come out readable.
        assertEquals("课 件.pdf", Urls.fileName("https://x.example/a/%E8%AF%BE%20件.pdf?x=1#y"));
        // A "+" in a path stays literal rather than becoming a space, and a malformed escape is
        // kept as written instead of failing.
        assertEquals("c++.zip", Urls.fileName("https://x.example/c++.zip"));
        assertEquals("a%zz.txt", Urls.fileName("https://x.example/a%zz.txt"));
        // An empty last segment falls back to the name "download".
        assertEquals("download", Urls.fileName("https://x.example/dir/"));

        // The decision uses the path's extension after the query and fragment are dropped; the
        // double extension .tar.gz counts.
        assertTrue(Urls.isDownloadable("https://x/a.zip?dl=1"));
        assertTrue(Urls.isDownloadable("https://x/archive.tar.gz"));
        assertTrue(Urls.isDownloadable("https://x/file.pdf#p2"));
        // The extension must end the path: ".zip" followed by "/view", or found only in the query,
        // does not count.
        assertFalse(Urls.isDownloadable("https://x/a.zip/view"));
        assertFalse(Urls.isDownloadable("https://x/a?f=b.zip"));
        assertFalse(Urls.isDownloadable("https://x/a.html"));

        // origin drops userinfo, path and query, keeps the host's case and an explicit port, and
        // lowercases the scheme.
        assertEquals("https://Host.example:8443", Urls.origin("https://user:pw@Host.example:8443/p?q"));
        assertEquals("http://a.example", Urls.origin("HTTP://a.example"));
        assertEquals("https://a.example", Urls.origin("  https://a.example#f"));
        // Only http and https with a host give an origin; another scheme, an empty host or a
        // scheme-relative address give null.
        assertNull(Urls.origin("ftp://a"));
        assertNull(Urls.origin("https://"));
        assertNull(Urls.origin("//a.example/x"));

        String page = "https://s.example/pages/net/index.html?a=1";
        // "../" climbs from the page's directory pages/net to pages, while a leading "/" starts at
        // the host root.
        assertEquals("https://s.example/pages/img/a.png", Urls.resolve(page, "../img/a.png"));
        assertEquals("https://s.example/img/a.png", Urls.resolve(page, "/img/a.png"));
        // A query-only reference keeps the page's path and replaces its query; an absolute
        // reference is returned as is.
        assertEquals("https://s.example/pages/net/index.html?page=2", Urls.resolve(page, "?page=2"));
        assertEquals("https://o.example/x", Urls.resolve(page, "https://o.example/x"));
        // When the base cannot be parsed, the reference comes back unchanged.
        assertEquals("img/a.png", Urls.resolve("not a url", "img/a.png"));

        // md5 returns the digest as 32 lowercase hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Urls.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Urls.md5("abc"));
    }

    @Test
    public void stripEmojiDropsPictographsJoinersAndSelectorsButKeepsText() {
        // Emoji go together with their joiners and variation selectors, and the spaces left at
        // either end are trimmed.
        assertEquals("课程表", TextClean.stripEmoji("📅 课程表"));
        assertEquals("家庭 ok", TextClean.stripEmoji("👨‍👩‍👧 家庭 ok ⭐️"));
        // © survives while ☀, ⌚ and the regional-indicator flag are dropped; null gives "" rather
        // than null.
        assertEquals("A1 ©", TextClean.stripEmoji(" A1 © ☀ ⌚ 🇨🇳"));
        assertEquals("", TextClean.stripEmoji(null));
    }

    @Test
    public void linkRouterSendsEachKindOfLinkToItsScreen() {
        // route takes a label and a URL; a /pages/<code> path is a course page with the code
        // lowercased and the URL kept verbatim.
        LinkRouter.Target course = LinkRouter.route("课表", "https://Site.example/Pages/WCQ/index.html");
        assertEquals(LinkRouter.COURSE, course.kind);
        assertEquals("wcq", course.classCode);
        assertEquals("https://Site.example/Pages/WCQ/index.html", course.url);
        // A class page wins over every later rule, even a "comment" in its address.
        assertEquals(LinkRouter.COURSE, LinkRouter.route("", "https://site.example/pages/xy?from=comment").kind);
        // The trailing slash is optional, while "wcqx" and a nested path both give null.
        assertEquals("lst", LinkRouter.classCodeOf("https://site.example/pages/lst"));
        assertNull(LinkRouter.classCodeOf("https://site.example/pages/wcqx/"));
        assertNull(LinkRouter.classCodeOf("https://site.example/a/pages/x/pages/wcq/"));

        // Path and query words pick the screen: allclasses or classes.php list classes, "comment"
        // opens comments, wenjian files and ttools tools.
        assertEquals(LinkRouter.CLASS_LIST, LinkRouter.route("", "https://timetable.example/allclasses/").kind);
        assertEquals(LinkRouter.CLASS_LIST, LinkRouter.route("", "https://site.example/classes.php?g=1").kind);
        assertEquals(LinkRouter.COMMENTS, LinkRouter.route("", "https://site.example/x?tab=comment").kind);
        assertEquals(LinkRouter.FILES, LinkRouter.route("", "https://site.example/wenjian/a.zip").kind);
        assertEquals(LinkRouter.TOOLS, LinkRouter.route("", "https://site.example/ttools/kit.zip").kind);
        // A downloadable extension, matched regardless of case, goes to DOWNLOAD with the URL
        // untouched.
        LinkRouter.Target dl = LinkRouter.route("包", "https://downloads.example/NetKit.ZIP?v=2");
        assertEquals(LinkRouter.DOWNLOAD, dl.kind);
        assertEquals("https://downloads.example/NetKit.ZIP?v=2", dl.url);

        // Anything unmatched opens in READER; such a page is interactive, while a timetable class
        // page written in capitals and a relative path are not.
        LinkRouter.Target other = LinkRouter.route("", "https://home.example/");
        assertEquals(LinkRouter.READER, other.kind);
        assertTrue(other.interactive);
        assertFalse(LinkRouter.route("", "HTTPS://Timetable.Example/pages/abc/").interactive);
        assertFalse(LinkRouter.isInteractive("pages/network/"));
    }

    @Test
    public void htmlParserMakesOneBlockPerStructure() {
        // One document mixing every structure, so each block kind and the order of blocks are
        // checked in one pass.
        HtmlParser.Doc d = HtmlParser.parse("<title> T &amp; x </title><h1>One</h1><h5>Five</h5>"
                + "<ol><li>a</li><li>b <ul><li>c</li></ul></li></ol>"
                + "<pre>x  y\n  z</pre><div class='language-java'>int  a;</div><div class='card-title'>Hd</div>"
                + "<blockquote>q <b>bold</b></blockquote>"
                + "<table><tr><th>A</th><th>B</th></tr><tr><td></td><td> </td></tr><tr><td>1</td><td>2</td></tr></table>"
                + "<a href='/big.png'><img src='p.png'></a><img src='data:x'><hr><p>a <br>b</p>"
                + "<div>text1<p>inner</p>text2</div>");
        // The title is trimmed and its entity decoded, and it yields no block of its own.
        assertEquals("T & x", d.title);
        // h5 and a card-title div both fold into H4, a language- div joins pre as CODE, and the
        // nested item is flattened into the same run of LIST blocks.
        int[] types = {HtmlParser.H1, HtmlParser.H4, HtmlParser.LIST, HtmlParser.LIST, HtmlParser.LIST, HtmlParser.CODE,
                HtmlParser.CODE, HtmlParser.H4, HtmlParser.QUOTE, HtmlParser.TABLE, HtmlParser.IMAGE, HtmlParser.DIVIDER,
                HtmlParser.P, HtmlParser.P, HtmlParser.P, HtmlParser.P};
        // CODE keeps its spaces and newline, br becomes "\n", and text around an inner p splits
        // into three P blocks; table, image and divider carry no text.
        String[] texts = {"One", "Five", "a", "b", "c", "x  y\n  z", "int  a;", "Hd", "q bold", null, null, null,
                "a\nb", "text1", "inner", "text2"};
        // Checking the count first makes a missing block fail on the size, not on an index out of
        // range.
        assertEquals(types.length, d.blocks.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals("block " + i, types[i], d.blocks.get(i).type);
            assertEquals("block " + i, texts[i], d.blocks.get(i).text);
        }
        // Ordered items are numbered; a nested unordered item is not.
        assertEquals(1, d.blocks.get(2).index);
        assertEquals(2, d.blocks.get(3).index);
        assertEquals(0, d.blocks.get(4).index);
        // The all-blank row is dropped, and th and td cells are read alike.
        assertEquals(Arrays.asList(Arrays.asList("A", "B"), Arrays.asList("1", "2")), d.blocks.get(9).rows);
        // An img inside an anchor takes its src as url and the href as link; the data: image adds
        // no block, leaving one IMAGE.
        assertEquals("p.png", d.blocks.get(10).url);
        assertEquals("/big.png", d.blocks.get(10).link);
    }

    @Test
    public void htmlParserLinkRangesCoverTheAnchorTextOfTheFinishedBlock() {
        // The leading newline and spaces vanish and the href is trimmed; anchors to "#top" or
        // javascript: keep their text but get no range.
        HtmlParser.Doc d = HtmlParser.parse("<p>\n  Hello <a href=' /x '>world</a> and <a href='#top'>top</a>"
                + " <a href='javascript:void(0)'>js</a></p>"
                + "<p><a href='/o'>out <a href='/i'>in</a> after</a></p>"
                + "<p>a<br><br><br><br><a href='/y'>L</a> long tail</p><p>see <a href='/z'><img src='q.png'></a></p>");
        HtmlParser.Block p = d.blocks.get(0);
        assertEquals("Hello world and top js", p.text);
        assertEquals(1, p.links.size());
        assertLink(p, 0, "world", "/x");
        // The inner anchor closes first, so it is listed first; the outer range spans its own
        // text, the inner text and what follows.
        HtmlParser.Block nested = d.blocks.get(1);
        assertLink(nested, 0, "in", "/i");
        assertLink(nested, 1, "out in after", "/o");
        // Line breaks collapse to two, and the link after them still covers its own text.
        HtmlParser.Block br = d.blocks.get(2);
        assertEquals("a\n\nL long tail", br.text);
        assertLink(br, 0, "L", "/y");
        // an image in a link after some text keeps the link
        assertEquals("/z", d.blocks.get(4).link);
    }

    /**
     * start and end form a half-open range into the block text, so substring reads back exactly
     * the anchor text.
     */
    private static void assertLink(HtmlParser.Block b, int i, String text, String url) {
        HtmlParser.Link l = b.links.get(i);
        assertEquals(text, b.text.substring(l.start, l.end));
        assertEquals(url, l.url);
    }

    @Test
    public void htmlParserDropsPageChromeAndDecodesEntities() {
        // Script, comment, nav, role=navigation and the sidebar, share and ad-box classes vanish
        // with their content, while the back-to-top button div stays.
        HtmlParser.Doc d = HtmlParser.parse("<script>var x='<p>no</p>';</script><nav><p>nav</p></nav>"
                + "<div class='sidebar'><div><p>side</p></div><p>side2</p></div><div role='navigation'>r</div>"
                + "<span class='share'>s</span><div class='ad-box'>gone</div><div class='btn back-to-top'>kept</div>"
                + "<p>AT&T &#x4e2d;&#20013; &bogus; &#xD800; a < b</p><!-- <p>hidden</p> -->");
        List<String> texts = new ArrayList<>();
        for (HtmlParser.Block b : d.blocks) texts.add(b.text);
        // Hex and decimal references both decode to 中; a bare "&", an unknown name, a
        // lone-surrogate reference and a bare "<" stay literal.
        assertEquals(Arrays.asList("kept", "AT&T 中中 &bogus; &#xD800; a < b"), texts);
    }

    @Test
    public void htmlParserCapsBlocksTextRowsAndColumns() {
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 2100; i++) many.append("<p>x</p>");
        HtmlParser.Doc d = HtmlParser.parse(many.toString());
        // Of 2100 paragraphs only the first 2000 become blocks, and truncated is set.
        assertEquals(2000, d.blocks.size());
        assertTrue(d.truncated);

        StringBuilder big = new StringBuilder("<p>");
        for (int i = 0; i < 25000; i++) big.append('y');
        d = HtmlParser.parse(big.append("</p>").toString());
        // 25000 chars of text are cut to 20000, again marking truncated.
        assertEquals(20000, d.blocks.get(0).text.length());
        assertTrue(d.truncated);

        StringBuilder rows = new StringBuilder("<table>");
        for (int i = 0; i < 310; i++) rows.append("<tr><td>r").append(i).append("</td></tr>");
        d = HtmlParser.parse(rows.append("</table>").toString());
        // 310 rows are cut to 300.
        assertEquals(300, d.blocks.get(0).rows.size());
        assertTrue(d.truncated);

        StringBuilder cols = new StringBuilder("<table><tr>");
        for (int i = 0; i < 20; i++) cols.append("<td>c").append(i).append("</td>");
        d = HtmlParser.parse(cols.append("</tr></table>").toString());
        // 20 cells are cut to 16 without setting truncated, unlike the other caps.
        assertEquals(16, d.blocks.get(0).rows.get(0).size());
        assertFalse(d.truncated);
    }
}
