/*
 * Holds string constants naming player account kinds, with NONE meaning no type.
 */
package com.briberia.mobile;

public interface PlayerType {

    String NONE = "NONE";

    String PLAIN = "PLAIN";
    String APPLE = "APPLE";
    String FACEBOOK = "FACEBOOK";
    String GOOGLE = "GOOGLE";
    String BOT = "BOT";
    String ADMIN = "ADMIN";
}
