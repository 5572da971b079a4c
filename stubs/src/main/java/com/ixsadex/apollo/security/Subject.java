package com.ixsadex.apollo.security;

/**
 * Stand-in for the connector framework's Subject: the user that the host asks a security filter
 * for.
 */
public class Subject {

  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
