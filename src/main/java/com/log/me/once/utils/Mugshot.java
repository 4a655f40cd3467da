package com.log.me.once.utils;

/**
 * Mugshot.java
 * Enumerates possible flags to describe the success/failure of taking a "mugshot".
 */
public class Mugshot {
    
    /**
     * Each flag is a distinct power of two, so results combine with OR. For example,
     * SuccessFrontImage | FailedAudio = 16 | 4 = 20.
     */
    public static int FailedFrontImage = 1;
    public static int FailedRearImage = 2;
    public static int FailedAudio = 4;
    public static int FailedVideo = 8;
    
    public static int SuccessFrontImage = 16;
    public static int SuccessRearImage = 32;
    public static int SuccessAudio = 64;
    public static int SuccessVideo = 128;
}
