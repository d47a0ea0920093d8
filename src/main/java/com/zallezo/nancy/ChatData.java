/*
 * Holds one chat row: a user or bot message, or a listening placeholder.
 */
package com.zallezo.nancy;

public class ChatData {
    public boolean isUser;
    public String message;
    public boolean isProgress;
}
