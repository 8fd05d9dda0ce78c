/*
 * Declares an empty response class with no fields or behavior.
 */
package top.telriro.util.sms.entity;

public class SmsCheckerResponse {
}
