package com.ixsadex.connectors.security;

import com.ixsadex.connectors.models.SecurityFilter;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the connector framework's BasicAclProcessor: each principal becomes the term
 * PREFIX_ALLOW_TYPE_NAME plus the suffix of its type, and the filter is a Solr terms query on the
 * ACL field.
 */
public class BasicAclProcessor implements AclProcessor {

  private final String field;
  private final String prefix;
  private final Map<String, String> suffixByType;

  public BasicAclProcessor(String field, String prefix, Map<String, String> suffixByType) {
    this.field = field;
    this.prefix = prefix;
    this.suffixByType = suffixByType;
  }

  @Override
  public SecurityFilter buildSearchFilter(List<Principal> principals) {
    StringBuilder terms = new StringBuilder();
    for (Principal principal : principals) {
      String suffix = suffixByType.get(principal.type);
      terms.append(terms.length() == 0 ? "" : ",").append(prefix).append("_ALLOW_").append(principal.type)
          .append("_").append(principal.name).append(suffix == null ? "" : suffix);
    }
    return new SecurityFilter("{!terms f=" + field + "}" + terms);
  }
}
