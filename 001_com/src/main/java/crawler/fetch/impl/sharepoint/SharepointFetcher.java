package crawler.fetch.impl.sharepoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start links that name a list or a library; group(1) + group(2) is the site URL.
 */
public class SharepointFetcher {

  /** A list, ".../Lists/NAME", with or without one of its pages. */
  public static final Pattern LIST_PATTERN = Pattern.compile("(https?://[^/]+)(/(?:[^/]+/)*)Lists/[^/]+(?:/[^/]+\\.aspx)?/?");
  /** A library's view page, ".../NAME/Forms/page.aspx". */
  public static final Pattern LIBRARY_PATTERN = Pattern.compile("(https?://[^/]+)(/(?:[^/]+/)*)[^/]+/Forms/[^/]+\\.aspx");

  /** The matcher when the link matches the pattern, else null. */
  public static Matcher validatePattern(Pattern pattern, String link) {
    Matcher matcher = pattern.matcher(link);
    return matcher.matches() ? matcher : null;
  }
}
