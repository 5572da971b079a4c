package com.ixsadex.connectors.security;

import com.ixsadex.connectors.models.SecurityFilter;

import java.util.List;

/**
 * Stand-in for the connector framework's AclProcessor: turns principals into a search filter.
 */
public interface AclProcessor {

  SecurityFilter buildSearchFilter(List<Principal> principals);
}
