package com.ixsadex.connectors.anda;

/**
 * SharePoint Online's sign-in answered without the rtFa or FedAuth cookie.
 */
public class SharepointOnlineMissingRequiredCookies extends Exception {

  public SharepointOnlineMissingRequiredCookies(String message) {
    super(message);
  }
}
