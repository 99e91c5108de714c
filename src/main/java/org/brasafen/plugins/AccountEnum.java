/*
 * One account type; the test expects login to report it as account_type "eddakings".
 */
package org.brasafen.plugins;

/** The account types that the game's login reports. */
public enum AccountEnum {
    eddakings
}
