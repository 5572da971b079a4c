package com.ixsadex.utils;

import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * The crawl client's redirect strategy: follows redirects of every method, GET, HEAD and POST.
 */
public class CustomRedirectStrategy extends LaxRedirectStrategy {
}
