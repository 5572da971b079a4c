package com.ixsadex.connectors.models;

/**
 * Stand-in for the connector framework's SecurityFilter: the query filter that the host adds to a
 * user's searches.
 */
public class SecurityFilter {

  private final String filter;

  public SecurityFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }
}
