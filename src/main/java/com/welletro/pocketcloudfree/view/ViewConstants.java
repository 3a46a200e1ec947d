/*
 * Groups integer codes for View server requests, their error results and the RSA SecurID
 * authentication steps.
 */
package com.welletro.pocketcloudfree.view;

/**
 * VMWare View services
 *
 */
public interface ViewConstants {
  /**
   * Values repeat across groups. VIEW_GET_DESKTOP and VIEW_GET_CONNECTION are both 0,
   * VIEW_ERR_DOMAIN_AUTH is also 0, and every OTHER code is -1. A code therefore only has meaning
   * together with the request it answers.
   */
  public static final int VIEW_GET_DESKTOP = 0;
  public static final int VIEW_GET_DOMAIN = 1;
  public static final int VIEW_GET_CONNECTION = 0;

  public static final int VIEW_ERR_DESKTOP_LOGIN = 1;
  public static final int VIEW_ERR_DESKTOP_PASS_EXPIRED = 2;
  public static final int VIEW_ERR_DESKTOP_RESTART = 3;
  public static final int VIEW_ERR_DESKTOP_OTHER = -1;

  public static final int VIEW_ERR_DOMAIN_AUTH = 0;
  public static final int VIEW_ERR_DOMAIN_LICENSE = 6;
  public static final int VIEW_ERR_DOMAIN_OTHER = -1;

  public static final int VIEW_ERR_CONNECTION = 7;
  public static final int VIEW_ERR_DATA_MISSING = 8;

  public static final int VIEW_SECURID_METHOD = 2;
  public static final int VIEW_MISSING_CREDENTIALS = 9;
  
  // RSA SecurID constants
  public static final int RSA_LOGIN_SUCCESS = 0;
  public static final int RSA_NEXT_WINDOWS_LOGIN = 1;
  public static final int RSA_NEXT_TOKEN = 2;
  public static final int RSA_NEXT_CHANGE_PIN = 3;
  public static final int RSA_PASSCODE_ERROR = 6;
  public static final int RSA_RESTART = 7;
  public static final int RSA_DISCLAIMER = 8;
  public static final int RSA_OTHER_ERROR = -1;
}
