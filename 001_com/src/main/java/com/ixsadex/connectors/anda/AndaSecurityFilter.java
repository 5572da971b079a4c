package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.SecurityFilter;

import javax.cache.Cache;

/**
 * A security filter that the host calls, by its type name, to build a user's search filter.
 */
public interface AndaSecurityFilter {

  SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, Cache<String, SecurityFilter> cache);

  String getTypeName();
}
