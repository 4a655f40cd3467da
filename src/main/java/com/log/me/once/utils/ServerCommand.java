package com.log.me.once.utils;

/**
 * Server commands list
 */
public class ServerCommand {
    /**
     * Lock Device
     */
    public static String LOCK_DEVICE = "lock-screen";
    
    /**
     * Wipe Device
     */
    public static String WIPE_DEVICE = "wipe";
    
    /**
     * Wipe Personal
     */
    public static String WIPE_LMO_PERSONAL = "wipe-personal";
    
    /**
     * Wipe Business
     */
    public static String WIPE_LMO_BUSINESS = "wipe-business";
    
    /**
     * Send Msg to the device
     */
    public static String SEND_MSG_TO_DEVICE = "message";
    
    /**
     * Make Sound
     */
    public static String MAKE_SOUND = "sound";
    
    /**
     * Prompt for PIN/Password
     */
    public static String ASK_FOR_PIN_OR_PWD = "lock-password";
    
    /**
     * Clear passcode
     */
    public static String CLEAR_PASSCODE = "lock-reset";
    
    /**
     * Camera Use Policy
     */
    public static String CAMERA_USE = "camera";
    
    /**
     * Login Request
     */
    public static String LOGIN_REQUEST = "login-request";
    
    /**
     * 2fa Request
     */
    public static String TFA_REQUEST = "2fa-request";
    
    /**
     * Biometrics request
     */
    public static String BIO_REQUEST = "fingerprint-request";
    
    /**
     * PIN Request
     */
    public static String PIN_REQUEST = "pin-request";
    
    /**
     * Mobile connect request
     */
    public static String MOBILE_CONNECT_REQUEST = "mobile_connect-request";
    
    /**
     * Refresh app, attributes or location
     */
    public static String REFRESH_APP_OR_ATTRIBUTES_OR_LOCATION = "refresh";
    
    /**
     * Force Logout
     */
    public static String LOGOUT = "logout";
    
    /**
     * Data updated
     */
    public static String DATA_UPDATED = "data-updated";
    
    /**
     * Data deleted
     */
    public static String DATA_DELETED = "data-deleted";
    
    /**
     * Data created
     */
    public static String DATA_CREATED = "data-created";
}
