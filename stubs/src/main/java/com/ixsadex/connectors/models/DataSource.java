package com.ixsadex.connectors.models;

import java.util.Map;

/**
 * Stand-in for the connector framework's DataSource: a datasource's settings, read from a map of
 * properties that holds its "id" and "collection" too.
 */
public class DataSource {

  private final Map<String, Object> properties;

  public DataSource(Map<String, Object> properties) {
    this.properties = properties;
  }

  public String getId() {
    return getString("id");
  }

  public String getCollection() {
    return getString("collection");
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public String getString(String key) {
    Object value = properties.get(key);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = properties.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  public long getLong(String key, long defaultValue) {
    Object value = properties.get(key);
    return value == null ? defaultValue : Long.parseLong(value.toString());
  }
}
