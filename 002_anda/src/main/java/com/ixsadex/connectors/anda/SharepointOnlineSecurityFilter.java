/*
 * Inherits all SharePoint security filtering, overriding only the reported type name.
 */
package com.ixsadex.connectors.anda;

public class SharepointOnlineSecurityFilter extends SharepointSecurityFilter {

    @Override
    public String getTypeName() {
        return "sharepoint-online";
    }
}
