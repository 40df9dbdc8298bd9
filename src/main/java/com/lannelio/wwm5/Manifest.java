/*
 * Holds permission names for starting the Gmail and SMS services as constants.
 */
package com.lannelio.wwm5;

public final class Manifest {
    public static final class permission {
        public static final String START_GMAIL_SERVICE="goowi.permission.START_GMAIL_SERVICE";
        public static final String START_SMS_SERVICE="goowi.permission.START_SMS_SERVICE";
    }
}
