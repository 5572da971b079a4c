package com.ixsadex.connectors.security;

/**
 * Stand-in for the connector framework's Principal: a user or group name with its type.
 */
public class Principal {

  public final String name;
  public final String type;

  public Principal(String name, String type) {
    this.name = name;
    this.type = type;
  }
}
