package feed.reader.app.parser;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

/**
 * Helpers for FeedParser (podcasts, images, content) and for the entry detail page.
 */
public class FeedParserHelper {

    private static final String SHARE_LABEL = "Share";
    private static final String VISIT_WEB_LABEL = "Visit website";

    /**
     * Base style of the detail page. EntryDetailFragment's override, placed after it, sets the
     * theme colours and the font size.
     */
    private static final String BASE_CSS = "body{margin:0;padding:12px 16px;font-family:sans-serif;line-height:1.5;word-wrap:break-word;}"
            + "img,video,iframe{max-width:100%;height:auto;}"
            + ".header_x{margin:0 0 4px 0;font-size:1.4em;line-height:1.3;}"
            + ".header_x a{text-decoration:none;}"
            + ".subheader_x{font-size:0.85em;margin-bottom:16px;}"
            + ".podCast_x{border:1px solid;border-radius:4px;padding:8px;margin:12px 0;}"
            + ".podCast_x audio,.podCast_x video{width:100%;}"
            + ".buttons_x{margin:24px 0 8px 0;text-align:center;}"
            + ".buttonShare,.buttonVisitWeb{display:inline-block;border:1px solid;border-radius:4px;padding:8px 16px;margin:4px;text-decoration:none;}";

    private static final Pattern YOUTUBE_ID_PATTERN = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

    /**
     * Audio and video enclosures of one item (RSS enclosure, Atom link rel=enclosure) as player
     * markup in a podCast_x block. Returns an empty string when there is none.
     */
    public static String getPodCasts(Document doc) {
        StringBuilder sb = new StringBuilder();
        List<String> urls = new ArrayList<>();

        for (Element e : doc.select("enclosure, link[rel=enclosure]")) {
            String url = e.hasAttr("url") ? e.attr("url") : e.attr("href");
            String type = e.attr("type").toLowerCase();
            boolean isAudio = type.startsWith("audio/");

            if (TextUtils.isEmpty(url) || urls.contains(url) || !(isAudio || type.startsWith("video/"))) {
                continue;
            }
            urls.add(url);

            String src = TextUtils.htmlEncode(url);
            String player = isAudio ? "audio" : "video";
            String label = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(label)) {
                label = url;
            }
            sb.append("<div class=\"podCast_x\">")
                    .append("<").append(player).append(" controls preload=\"none\" src=\"").append(src).append("\"></").append(player).append(">")
                    .append("<br/><a href=\"").append(src).append("\">")
                    .append(TextUtils.htmlEncode(label))
                    .append("</a></div>");
        }

        return sb.toString();
    }

    /**
     * Parses entry content as an HTML body fragment.
     */
    public static Document parseDocHTML(String html) {
        return Jsoup.parseBodyFragment(html == null ? "" : html);
    }

    /**
     * First img whose src is usable: not empty, not inline data and not a 1x1 tracking pixel. A
     * relative src is resolved against the entry link. Returns an empty string when none fits.
     */
    public static String imageParser(Elements images, String link) {
        for (Element img : images) {
            String src = img.attr("src").trim();

            if (TextUtils.isEmpty(src) || src.startsWith("data:")
                    || "1".equals(img.attr("width")) || "1".equals(img.attr("height"))) {
                continue;
            }

            if (!src.startsWith("http://") && !src.startsWith("https://")) {
                try {
                    src = new URL(new URL(link), src).toString();
                } catch (Exception e) {
                    Timber.e("imageParser() error= %s", e.getMessage());
                    continue;
                }
            }

            if (src.startsWith("http://") || src.startsWith("https://")) {
                return src;
            }
        }

        return "";
    }

    /**
     * Image given by the feed markup of one item: media:content (medium image or an image type),
     * then media:thumbnail, then an image enclosure. Returns an empty string when there is none.
     */
    public static String getImageFromRssAtomXml(Document doc) {
        for (Element e : doc.select("media|content")) {
            String url = e.attr("url");
            if (!TextUtils.isEmpty(url)
                    && ("image".equals(e.attr("medium")) || e.attr("type").toLowerCase().startsWith("image/")
                    || (!e.hasAttr("medium") && !e.hasAttr("type") && url.toLowerCase().matches(".*\\.(jpe?g|png|gif|webp)(\\?.*)?$")))) {
                return url;
            }
        }

        for (Element e : doc.select("media|thumbnail")) {
            if (!TextUtils.isEmpty(e.attr("url"))) {
                return e.attr("url");
            }
        }

        for (Element e : doc.select("enclosure, link[rel=enclosure]")) {
            String url = e.hasAttr("url") ? e.attr("url") : e.attr("href");
            if (!TextUtils.isEmpty(url) && e.attr("type").toLowerCase().startsWith("image/")) {
                return url;
            }
        }

        return "";
    }

    public static String imageTag(String src) {
        return "<p><img src=\"" + TextUtils.htmlEncode(src) + "\" /></p>";
    }

    /**
     * Whole detail page: the title linking to the entry, the sub-header (author and date markup),
     * the content, then a share button (a mailto link with the title and url) and a visit-web
     * button (the entry url). css is appended after the base style.
     */
    public static String createDocHtml(String title, String subHeader, String url, String content, String css) {
        String safeTitle = TextUtils.isEmpty(title) ? "" : TextUtils.htmlEncode(title);
        String safeUrl = TextUtils.isEmpty(url) ? "" : TextUtils.htmlEncode(url);

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head>")
                .append("<meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(safeTitle).append("</title>")
                .append("<style>").append(BASE_CSS).append(css == null ? "" : css).append("</style>")
                .append("</head><body>");

        sb.append("<h1 class=\"header_x\">");
        if (!TextUtils.isEmpty(url)) {
            sb.append("<a href=\"").append(safeUrl).append("\">").append(safeTitle).append("</a>");
        } else {
            sb.append(safeTitle);
        }
        sb.append("</h1>");

        sb.append("<div class=\"subheader_x\">").append(subHeader == null ? "" : subHeader).append("</div>");
        sb.append("<div class=\"content_x\">").append(content == null ? "" : content).append("</div>");

        if (!TextUtils.isEmpty(url)) {
            String shareHref = "mailto:?subject=" + Uri.encode(title == null ? "" : title) + "&body=" + Uri.encode(url);
            sb.append("<div class=\"buttons_x\">")
                    .append("<a class=\"buttonShare\" href=\"").append(TextUtils.htmlEncode(shareHref)).append("\">")
                    .append(SHARE_LABEL).append("</a>")
                    .append("<a class=\"buttonVisitWeb\" href=\"").append(safeUrl).append("\">")
                    .append(VISIT_WEB_LABEL).append("</a>")
                    .append("</div>");
        }

        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * The 11-character video id of a youtube.com/watch?v=, youtu.be/ or /embed/ url, or an empty
     * string when there is none.
     */
    public static String getYoutubeVideoId(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        Matcher m = YOUTUBE_ID_PATTERN.matcher(url);
        return m.find() ? m.group(1) : "";
    }
}
