/*
 * Holds the name and URL of one policy web shortcut, filled from the policy's JSON entries.
 */
package com.zenroren.appmanager;

/**
 * One web shortcut of the policy: the title shown and the page it opens.
 */
public class WebShortcutBean {
    public String webName;
    public String webURL;

    public WebShortcutBean(String webName, String webURL) {
        this.webName = webName;
        this.webURL = webURL;
    }
}
